/*
 * Reads and writes the program's saved window location and three folder paths in a per-user
 * java.util.prefs node, picked by integer key constants that index pref_key. getPref falls back to
 * the user's home folder for an unset path and to null for an unset location. setPref marks a
 * change, so flush forces a write to the backing store only after some set succeeded. Setting the
 * load or save path also fills in the other one while it is still unset.
 */
import java.awt.Point;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public class CB6000Prefs {
	
	public static final int APP_LOC_key = 0;
	public static final int LOAD_PATH_key = 1;
	public static final int SAVE_PATH_key = 2;
	public static final int IMAGE_PATH_key = 3;

	private static final String prefName = "/com/evvemex/cb6000util";

	/**
	 * The order must match the *_key constants, which are used as indexes into this array.
	 */
	private static final String pref_key[] = {"APP_LOC","LOAD_PATH","SAVE_PATH","IMAGE_PATH"};

	private static final byte[] default_APP_LOC = null;
	private static final String default_LOAD_PATH = null;
	private static final String default_SAVE_PATH = null;
	private static final String default_IMAGE_PATH = null;

	
	private Preferences prefs;
	
	private boolean prefsChanged = false;

	public CB6000Prefs()
	{
		prefs = Preferences.userRoot().node(prefName); 
	}

	public Object getPref(int key) {
		Object rObj = null;
		switch (key)
		{
		case APP_LOC_key:
			{
				byte[] bArr = prefs.getByteArray(pref_key[key],default_APP_LOC);
				if (bArr!=null) {
					// The location is stored as two big-endian signed 16-bit values, so it reads
					// back in the range -32768 to 32767.
					int rX = (short)(bArr[0]<<8|bArr[1]&0xff);
					// For example, bytes FF F6 01 2C give x = -10 and y = 300.
					int rY = (short)(bArr[2]<<8|bArr[3]&0xff);
					rObj = new Point(rX,rY);
				}
			}
			break;

		case LOAD_PATH_key:
			rObj = prefs.get(pref_key[key],default_LOAD_PATH);
			if (rObj==null) 
				rObj = System.getProperty("user.home");
			break;

		case SAVE_PATH_key:
			rObj = prefs.get(pref_key[key],default_SAVE_PATH);
			if (rObj==null)
				rObj = System.getProperty("user.home");
			break;

		case IMAGE_PATH_key:
			rObj = prefs.get(pref_key[key],default_IMAGE_PATH);
			if (rObj==null)
				rObj = System.getProperty("user.home");
			break;
			
		default:
			break;
		}
		return rObj;
	}

	/**
	 * Returns false and stores nothing for a null value, a value of the wrong type or an unknown
	 * key.
	 */
	public boolean setPref(int key,Object value) {
		boolean rB = false;
		switch (key)
		{
		case APP_LOC_key:
			if (null!=value && value instanceof Point) {
				Point pValue = (Point)value;
				byte[] bArr = new byte[4];
				// Only the low 16 bits of each coordinate are kept, big-endian, so x = 40000 reads
				// back as -25536.
				bArr[0] = (byte)((pValue.x>>8)&0xff);
				bArr[1] = (byte)(pValue.x&0xff);
				bArr[2] = (byte)((pValue.y>>8)&0xff);
				bArr[3] = (byte)(pValue.y&0xff);
				prefs.putByteArray(pref_key[key], bArr);
				rB = true;
			}
			break;

		case LOAD_PATH_key:
			if (null!=value && value instanceof String) {
				String sValue = (String)value;
				prefs.put(pref_key[key], sValue);
				rB = true;
				// The save path is copied from the load path only while no save path is stored, so
				// the first folder chosen seeds both.
				if (prefs.get(pref_key[SAVE_PATH_key],default_SAVE_PATH)==null)
						prefs.put(pref_key[SAVE_PATH_key], sValue);
			}
			break;

		case SAVE_PATH_key:
			if (null!=value && value instanceof String) {
				String sValue = (String)value;
				prefs.put(pref_key[key], sValue);
				rB = true;
				if (prefs.get(pref_key[LOAD_PATH_key],default_LOAD_PATH)==null)
						prefs.put(pref_key[LOAD_PATH_key], sValue);
			}
			break;

		case IMAGE_PATH_key:
			if (null!=value && value instanceof String) {
				String sValue = (String)value;
				prefs.put(pref_key[key], sValue);
				rB = true;
			}
			break;

			
		default:
			break;
		}
		
		if (rB) prefsChanged = true;
		return rB;
	}
	
	/**
	 * Preferences.flush forces pending changes to the backing store; a failure only prints a
	 * message.
	 */
	public void flush() {
		if (prefsChanged)
			try {
				prefs.flush();
				
			} catch (BackingStoreException e) {
				System.err.println("Error saving pref");
			}
	}
	
}
