/*
 * Holds a version-2 data set, whose config block matches version 1 except for two extra bytes at
 * CHUNK_1_OFFSET. Conversion from version 1 copies the block in two pieces around two inserted
 * zero bytes, and convertDown drops those bytes again and wraps the result as version 1. The
 * accessors decode fields of configData at fixed offsets: clock mode, keypad mode, event
 * parameters, trigger strings and link chains.
 */
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Vector;

public class CB6000DataV2 extends CB6000Data {

	public static final String VERSION_STR			    = "ver 2  (FW 1.0.2.0)";

	/**
	 * 77298 is the version-1 length 77296 plus the two bytes inserted at CHUNK_1_OFFSET.
	 */
	public static final int    CONFIG_LEN		        = 77298;
	public static final int    CHUNK_1_OFFSET	        = 194;
	public static final int    KEYPAD_MODE_OFFSET		= 258;
	public static final int    EVT_PTBL_OFFSET		    = 1306;
	public static final int    TRIGGER_TBL_OFFSET		= 2306;
	public static final int    LINK_TBL_OFFSET			= 71890;
	public static final int    BTTN_TBL_OFFSET			= 72402;

	public static final int    EVT_PARAM_LEN			= 20;
	public static final int    TRIGGER_LEN			    = 40;

        public static final String GPI_OPEN_TRIGGER         = "#GPI1[\"OPEN\"];";
        public static final String GPI_CLOSE_TRIGGER        = "#GPI1[\"CLOSE\"];";

	/**
	 * Bit in the keypad-mode word; the low nibble holds the screen mode and the high byte the
	 * screen fallback.
	 */
	private static final int   KEYPAD_LOCK_FLAG			= 0x0010;

	@Override	public int version()	{ return 2;	}
	@Override	public int configLength()	{ return CONFIG_LEN;	}

	public CB6000DataV2(FileInputStream inStream) throws Exception {

		readConfigData(inStream);
		readGraphics(inStream);
	}

	public CB6000DataV2(byte[] configData, CB6000Image[] images) throws Exception {
		int maxImages	= maxImages();

		if (configData.length != CONFIG_LEN)
		{
			throw new Exception("Incorrect config data size");
		}
		if (images.length != maxImages)
		{
			throw new Exception("Incorrect image data size");
		}

		this.configData	= configData;
		this.imageList	= new Vector<CB6000Image>();

		for (int idx = 0; idx < maxImages; ++idx)
		{
			imageList.add(images[idx]);
		}
	}

	/**
	 * Worked sizes: chunk 0 copies bytes 0..193 (194 bytes), two zero bytes follow, and chunk 1
	 * copies the remaining 77296 - 194 = 77102 bytes, giving 194 + 2 + 77102 = 77298.
	 */
	public CB6000DataV2(CB6000DataV1 cbDataV1) throws Exception {

		int pos1        = 0;
		int pos2        = 0;
		int dataLen1    = cbDataV1.configLength();
		int dataLen2    = CONFIG_LEN;

		int[] 				srcStarts	= new int[2];
		int[]				srcLens		= new int[2];
		ArrayList<byte[]>	insertArray		= new ArrayList<byte[]>();

		pos1 			=  0;
		srcStarts[0]	= pos1;				// copy everything up to the 24-hr clock setting
		srcLens[0]		= CHUNK_1_OFFSET;
		pos1			+= srcLens[0];
		pos2			+= srcLens[0];
		dataLen1 		-= srcLens[0];

		byte[]	tmp		= new byte[2];
		setLEint(tmp, 0, 0);					// insert 2 zero bytes
		insertArray.add(tmp);
		pos2			+= tmp.length;

		srcStarts[1]	= pos1;				// remainder of the source follows directly
		srcLens[1]		= dataLen1;
		pos1			+= srcLens[1];
		pos2			+= srcLens[1];
		dataLen1 		-= srcLens[1];
		insertArray.add(new byte[0]);			// no data relocation

		// Fails if the length constants stop adding up, before any copying starts.
		if ((0 != dataLen1) || (pos2 != dataLen2))
		{
			throw new Exception("Data length error " + dataLen1 + "/" + pos2);
		}

		byte[] rawData	= new byte[CONFIG_LEN];
		pos2	= 0;
		for (int idx = 0; idx < srcStarts.length; ++idx)
		{
			System.arraycopy(cbDataV1.configData, srcStarts[idx], rawData, pos2, srcLens[idx]);
			pos2	+= srcLens[idx];

			byte[] tmpBuf = insertArray.get(idx);

			if (tmpBuf.length > 0)
			{
				System.arraycopy(tmpBuf, 0, rawData, pos2, tmpBuf.length);
				pos2	+= tmpBuf.length;
			}
		}

		if (pos2 != dataLen2)
		{
			throw new Exception("Data copy error " + pos2 + "!=" + dataLen2);
		}

		// The version-1 list must hold at least maxImages() entries, or indexing images throws;
		// the same image objects end up in both data sets.
		CB6000Image[]	images	= new CB6000Image[0];
		images	= cbDataV1.imageList.toArray(images);

		int maxImages = maxImages();

		this.configData	= rawData;
		this.imageList	= new Vector<CB6000Image>();
		for (int idx = 0; idx < maxImages; ++idx)
		{
			imageList.add(images[idx]);
		}
	}

	@Override
	public CB6000Data convertUp() throws Exception {
		return	new CB6000DataV4(this);
	}

	@Override
	public CB6000Data convertDown() throws Exception {

		int pos1        = 0;
		int pos2        = 0;
		int dataLen1    = configLength();
		int dataLen2    = CB6000DataV1.CONFIG_LEN;

		int[] 				srcStarts	= new int[2];
		int[]				srcLens		= new int[2];
		ArrayList<byte[]>	insertArray	= new ArrayList<byte[]>();

		pos1			= 0;
		srcStarts[0]	= pos1;
		srcLens[0]		= CHUNK_1_OFFSET - srcStarts[0];
		pos1			+= srcLens[0];
		pos2			+= srcLens[0];
		dataLen1 		-= srcLens[0];
		insertArray.add(new byte[0]);			// no data to relocate

		// Source bytes 194 and 195 are skipped, so chunk 1 is 77298 - 196 = 77102 bytes and the
		// result is 194 + 77102 = 77296.
		pos1	+= 2;							// drop the two byte of zeros
		dataLen1 -= 2;

		srcStarts[1]	= pos1;
		srcLens[1]		= dataLen1;
		pos1			+= srcLens[1];
		pos2			+= srcLens[1];
		dataLen1 		-= srcLens[1];
		insertArray.add(new byte[0]);			// no data to relocate

		if ((0 != dataLen1) || (pos2 != dataLen2))
		{
			throw new Exception("Data length error " + dataLen1 + "/" + pos2);
		}

		byte[] rawData		= new byte[dataLen2];
		pos2	= 0;
		for (int idx = 0; idx < srcStarts.length; ++idx)
		{
			System.arraycopy(configData, srcStarts[idx], rawData, pos2, srcLens[idx]);
			pos2	+= srcLens[idx];

			byte[] tmpBuf	= insertArray.get(idx);

			if (tmpBuf.length > 0)
			{
				System.arraycopy(tmpBuf, 0, rawData, pos2, tmpBuf.length);
				pos2	+= tmpBuf.length;
			}
		}

		if (pos2 != dataLen2)
		{
			throw new Exception("Data copy error " + pos2 + "!=" + dataLen2);
		}

		// re-wrap to V1
		CB6000Image[]	images	= new CB6000Image[0];
		images	= imageList.toArray(images);

		return	new CB6000DataV1(rawData, images);
	}

	/**
	 * Any nonzero little-endian 16-bit value at offset 194 counts as 24-hour mode.
	 */
	public boolean is24HourClock() {
		return	0 != (getLEint(this.configData, CHUNK_1_OFFSET));
	}

	public static int fmt24HourClock(boolean bool) {
		return	bool ? 1 : 0;
	}

	public boolean isLocking() {
		return	0 != (getLEint(this.configData, KEYPAD_MODE_OFFSET) & KEYPAD_LOCK_FLAG);
	}

	public byte getKeypadMode() {
		return	(byte)(this.configData[KEYPAD_MODE_OFFSET + 0] & 0x0F);
	}

	public byte getScreenFallback() {
		return	(byte)(this.configData[KEYPAD_MODE_OFFSET + 1] & 0xFF);
	}

	/**
	 * Example: locked, screenMode 3, fallback 2 gives 0x0010 | 0x0003 | 0x0200 = 0x0213;
	 * screenMode is cut to its low four bits.
	 */
	public static int fmtKeypadMode(boolean isLocked, byte screenMode, byte screenFallback) {
		return	(isLocked ? KEYPAD_LOCK_FLAG : 0x0000) | (0x0F & screenMode) | ((0xFF & screenFallback) << 8);
	}

	/**
	 * tranIndex is not range-checked; entries are 20 bytes from offset 1306, so index 2 starts at
	 * 1346.
	 */
	public byte[] getEventParams(int tranIndex) {
		byte[] ret = new byte[EVT_PARAM_LEN];

		System.arraycopy(configData, EVT_PTBL_OFFSET + (EVT_PARAM_LEN * tranIndex), ret, 0, EVT_PARAM_LEN);

		return	ret;
	}

	/**
	 * Returns null when the entry's first byte is zero; otherwise all 40 bytes are decoded with
	 * the default charset, trailing zero bytes included. Index 1 starts at offset 2346.
	 */
	public String getTriggerString(int tranIndex) {
		String		ret = null;
		byte[] 		buffer = new byte[TRIGGER_LEN];
		int	   		offset = TRIGGER_TBL_OFFSET + (TRIGGER_LEN * tranIndex);

		if (0 != configData[offset])
		{
			System.arraycopy(configData, offset, buffer, 0, TRIGGER_LEN);
			ret = new String(buffer);
		}

		return	ret;
	}

	/**
	 * Starts at entry statIdx of the link table; the first pass reads that entry since scr[1] is
	 * still zero, and each later pass jumps forward 2 * scr[1] bytes. The loop stops early when an
	 * entry's second byte is zero.
	 */
	public byte[] getLinkData(int statIdx, int tranCount) {
		byte[] ret	= null;
		byte[] scr	= new byte[] { 0x00, 0x00};

		int pos = LINK_TBL_OFFSET + (2 * statIdx);
		int idx = 0;

		// follow the chain of links; the second byte holds the distance to the next entry
		for (; idx <= tranCount; ++idx)
		{
			// Masking makes the distance unsigned, so values 0x80..0xFF jump forward 128 to 255
			// entries.
			pos	    += 2 * (0xFF & scr[1]);
			System.arraycopy(configData, pos, scr, 0, 2);

			if (0 == scr[1])
			{
				break;
			}
		}

		// Returns the last entry read only if at least tranCount steps were taken; for tranCount 2
		// and a chain ending at idx 1 the result is null.
		if (idx >= tranCount) {
			ret = scr;
		}

		return	ret;
	}

}
