import java.awt.Dimension;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.Vector;

/**
 * Base for one versioned data file: a header, a fixed-length config block, then maxImages() image
 * slots of fixed length. Subclasses set the lengths and the up/down conversion steps.
 */
public abstract class CB6000Data {

	public static final String DATA_HEADER_STRING = "Calypso!";
	public static final int DEVICE_ID = 289;
	public static final int MAX_VERSION = 4;

	public static final Dimension DEFAULT_IMAGE_SIZE = new Dimension(320, 240);
	public static final String VERSION_STR	= "";

	public static Properties cbOptions = new Properties();

	protected byte[] 			configData 	= null;
	protected Vector<CB6000Image> 	imageList	= null;


	/** version identifier
	 * @return
	 */
	public abstract int version();

	/** upconvert to next version
	 * @return
	 */
	public abstract CB6000Data	convertUp()		throws Exception;

	/** downconvert to previous version
	 * @return
	 */
	public abstract CB6000Data	convertDown()	throws Exception;

	/**
	 * @return warning message (if any), else null
	 */
	public static String convertUpWarning() {
		return null;
	}

	/**
	 * @return warning message (if any), else null
	 */
	public static String convertDownWarning() {
		return null;
	}

	/** utility to get list of support versions
	 * @return
	 */
	public static String[] getVersionList() {
		Vector<String>	versionVect	= new Vector<String>();
		String[]		retArr		= new String[0];

		versionVect.add(CB6000DataV1.VERSION_STR);
		versionVect.add(CB6000DataV2.VERSION_STR);
		versionVect.add(CB6000DataV4.VERSION_STR);

		return	versionVect.toArray(retArr);
	}

	/** data factory: inspect file header to determine protocol and read whole set according to that version
	 * @param inStream
	 * @return
	 * @throws Exception
	 */
	public static CB6000Data dataFactory(FileInputStream inStream) throws Exception {

		CB6000Data			cbData		= null;

		int					version		= readHeader(inStream);

		switch (version)
		{
		case 1:
			cbData	= new CB6000DataV1(inStream);
			break;
		case 2:
			cbData	= new CB6000DataV2(inStream);
			break;
		case 4:
			cbData	= new CB6000DataV4(inStream);
			break;
		default:
			throw new Exception(String.format("Unsupported version: %d", version));
		}

		return	cbData;
	}

	/**
	 * @param from
	 * @param to
	 * @return
	 */
	public static String getConversionWarning(int from, int to) {
	    String ret = null;

	    if (from < to){
	        switch (to) {
	        case 1: ret = CB6000DataV1.convertUpWarning(); break;
	        case 2: ret = CB6000DataV2.convertUpWarning(); break;
	        case 4: ret = CB6000DataV4.convertUpWarning(); break;
	        }
	    } else if (to < from) {
            switch (from) {
            case 1: ret = CB6000DataV1.convertDownWarning(); break;
            case 2: ret = CB6000DataV2.convertDownWarning(); break;
            case 4: ret = CB6000DataV4.convertDownWarning(); break;
            }
	    }

	    return ret;
	}

	/** store an int to file output in little-endian format
	 *
	 * @param outStream
	 * @param datum
	 * @throws IOException
	 */
	public static void writeLEint(FileOutputStream outStream, int datum) throws IOException {
		// Only the low 16 bits are written, so values outside 0..65535 lose their upper bits.
		outStream.write(datum & 0xFF);
		outStream.write((datum >> 8) & 0xFF);
	}

	/** read an int from file input in little-endian format
	 *
	 * @param inStream
	 * @return datum value
	 * @throws IOException
	 */
	public static int readLEint(FileInputStream inStream) throws IOException {
		// At end of stream read() returns -1, which here yields a negative or garbled value rather
		// than an error.
		int		datum	= inStream.read();
				datum	|= inStream.read() << 8;
		return	datum;
	}

	/** insert an int into a byte array at specified location in little-endian format
	 *
	 * @param buf
	 * @param indx offset to write at
	 * @param datum
	 * @return offset following the written data
	 */
	public static int setLEint(byte[] buf, int indx, int datum) {

		buf[indx + 0]	= (byte)(datum & 0xFF);
		buf[indx + 1]	= (byte)((datum >> 8) & 0xFF);

		return	indx + 2;
	}

	/** read int from byte array in little-endian format
	 *
	 * @param buf
	 * @param pos
	 * @return datum
	 */
	public static int getLEint(byte[] buf, int pos) {
		// Masking with 0xFF keeps negative bytes from sign-extending, so the result is always
		// 0..65535; bytes 0x34,0x12 give 0x1234.
		int	datum	= (buf[pos + 0] & 0x00FF);
				datum	|= (buf[pos + 1] & 0x00FF) << 8;
		return	datum;
	}

	/** insert a string into a byte array bounded by array length
	 *
	 * @param buf
	 * @param indx offset to write at
	 * @param string
	 * @return offset following the written data
	 */
	public static int setString(byte[] buf, int indx, String string) {
		// Uses the platform default charset, and the copy stops at the end of buf, so longer text
		// is cut off without an error.
		byte[] asciiBuf = string.getBytes();

		for (int idx = 0; idx < asciiBuf.length && indx < buf.length; ++idx, ++indx)
		{
			buf[indx] = asciiBuf[idx];
		}

		return	indx;
	}

	/** read the common header data shared by all versions, return the version identifier
	 *
	 * @param inStream
	 * @return version
	 * @throws Exception
	 */
	public static int readHeader(FileInputStream inStream) throws Exception {

		byte[]	header = new byte[DATA_HEADER_STRING.length()];

		// A single read() may return fewer bytes than asked for; any short read is treated as a
		// file that is too small.
		if (header.length != inStream.read(header))
		{
			throw new Exception("Unrecognized data file (too small)");
		}

		if (!new String(header).equals(DATA_HEADER_STRING))
		{
			throw new Exception("Unrecognized data file (bad header)");
		}

		// The version is read before the device ID is checked, so the order in the file is magic
		// string, version, device ID.
		int	version	=  readLEint(inStream);
		int	devID	=  readLEint(inStream);
		if (DEVICE_ID != devID)
		{
			throw new Exception("Unsupported device ID (not a CB-6000)");
		}

		return	version;
	}

	/** length of configuration data block (overridden per version)
	 * @return
	 */
	public int configLength() {
		return	0;
	}

	/** image size
	 * @return
	 */
	public Dimension imageSize() {
		return	new Dimension(DEFAULT_IMAGE_SIZE.width, DEFAULT_IMAGE_SIZE.height);
	}

	/** variable (by revision) length of image data
	 * @return
	 */
	public int imageDataLength() {
		return	CB6000Image.dataLength(DEFAULT_IMAGE_SIZE.width, DEFAULT_IMAGE_SIZE.height);
	}

	/** number of images supported by this data set
	 * @return
	 */
	public int maxImages() {
		return	3;
	}

	/** write common header
	 *
	 * @param outStream
	 * @throws Exception
	 */
	public void writeHeader(FileOutputStream outStream) throws Exception {

		outStream.write(DATA_HEADER_STRING.getBytes());
		writeLEint(outStream, version());
		writeLEint(outStream, DEVICE_ID);

		return;
	}

	/** read configuration data block
	 * @param inStream
	 * @throws Exception
	 */
	public void readConfigData(FileInputStream inStream) throws Exception {

		int configLength	= configLength();
		configData	= new byte[configLength];

		CB6000Util.dbgPrintln("Expected Config data length = " + configLength);

		// The block must arrive in one read() of exactly configLength() bytes, otherwise loading
		// fails.
		if (configLength != inStream.read(configData))
		{
			throw new Exception("Error reading config data");
		}

		return;
	}

	/** write configuration data block
	 * @param outStream
	 * @throws Exception
	 */
	public void writeConfigData(FileOutputStream outStream) throws Exception {

		outStream.write(configData);

		return;
	}

	/** read graphics data block
	 * @param inStream
	 * @throws Exception
	 */
	public void readGraphics(FileInputStream inStream) throws Exception {
		// Images already held are flushed first, so objects from an earlier load are not reused
		// afterwards.
		freeImageList();
		imageList = new Vector<CB6000Image>();

		int	imageLength	= imageDataLength();
		int maxImages	= maxImages();

		for (int idx = 0; idx < maxImages; ++idx)
		{
			byte[] tmpBuf	= new byte[imageLength];
			int    readLen  = inStream.read(tmpBuf);
			if (imageLength != readLen)
			{
				throw new Exception(String.format("Error reading image %d (too short: %d < %d)", idx + 1, readLen, imageLength));
			}

			// Each slot is decoded at this data set's imageSize(), which has to agree with
			// imageDataLength().
			CB6000Image	image	= CB6000Image.fromByteArray(tmpBuf, imageSize());

			imageList.add(image);
		}

		return;
	}

	/** write graphics data block
	 * @param outStream
	 * @throws Exception
	 */
	public void writeGraphics(FileOutputStream outStream) throws Exception {

		int	imageLength	= imageDataLength();
		int maxImages	= maxImages();

		for (int idx = 0; idx < maxImages; ++idx)
		{
			int paddingLength	= imageLength;
			// get(idx) throws if the list has fewer than maxImages() entries; null entries are
			// allowed.
			CB6000Image	image	= null == imageList ? null : imageList.get(idx);

			// An empty slot is written as 6 zero bytes, and the padding below fills it out to the
			// full slot length.
			byte[] imageBytes	=  null == image ? new byte[6] : image.toByteArray();

			outStream.write(imageBytes);
			paddingLength 	-= imageBytes.length;
			// Each slot is zero-padded to imageLength; an image longer than that is still written
			// whole, which moves every later slot.
			for (int p = 0; p < paddingLength; ++p) {
	            outStream.write(0);
			}
		}

		return;
	}

	/** get the image from the list
	 * @param indx
	 * @return
	 */
	public CB6000Image getImage(int indx) {
		// Indices past the end give null, but a negative index throws, and a null list throws
		// before that.
		return	imageList.size() > indx ? imageList.get(indx) : null;
	}

	/** set the image in the list
	 * @param indx
	 * @param image
	 */
	public void setImage(int indx, CB6000Image image) {
		if (null == imageList) {
			imageList = new Vector<CB6000Image>();
		}


		if (indx >= 0)
		{
			// Replacing an entry flushes the old image first; setting null leaves a null entry in
			// place.
			if (imageList.size() > indx)
			{
				CB6000Image oldImage = imageList.get(indx);
				if (null != oldImage) {
					oldImage.flush();
				}
				imageList.set(indx, image);
			}
			else if (null != image)
			{
				// Indices beyond the end are filled with null entries, so the new image lands
				// exactly at indx.
				while (imageList.size() < indx) {
					imageList.add(null);
				}

				imageList.add(image);
			}
		}

		return;
	}

	/** write out data according to this version
	 * @param outStream
	 * @throws Exception
	 */
	public void saveData(FileOutputStream outStream) throws Exception {
		// The order is fixed by the file layout, and readers expect exactly this sequence.
		writeHeader(outStream);
		writeConfigData(outStream);
		writeGraphics(outStream);
	}

	/** convert data set to data set of specified version (if possible) and return that
	 *
	 * @param version
	 * @return
	 * @throws Exception
	 */
	public CB6000Data convertToVersion(int version) throws Exception {

		CB6000Data cbData = this;

		// One step per turn, each producing a new object. An equal version returns this data set
		// unchanged. A version not reachable exactly stops at the first one past it.
		while (cbData.version() != version) {

			if (cbData.version() < version) {
				CB6000Util.dbgPrintln("Up-convert from " + cbData.version());
				cbData	= cbData.convertUp();

				if (cbData.version() >= version) {
					break;
				}
			} else {
				CB6000Util.dbgPrintln("Down-convert from " + cbData.version());
				cbData	= cbData.convertDown();

				if (cbData.version() <= version) {
					break;
				}
			}
		}

		return	cbData;
	}

	/**
	 * Flushes every image and drops the list, so getImage() fails with a null list until it is
	 * refilled.
	 */
	protected void freeImageList() {
		if (null != imageList) {
			for (CB6000Image image: imageList) {
				if (null != image) {
					image.flush();
				}
			}
			imageList = null;
		}
	}
}
