/*
 * Holds a version-1 data set: a fixed 77296-byte config block plus the image list, either read
 * from a stream positioned just after the header or built from given arrays. It converts up only,
 * to version 2; converting down throws.
 */
import java.io.FileInputStream;
import java.util.Vector;

public class CB6000DataV1 extends CB6000Data {

	public static final String VERSION_STR	= "ver 1  (FW 1.0.1.0)";

	public static final int CONFIG_LEN  	= 77296;

	@Override	public int version()	{ return 1;	}
	@Override	public int configLength()	{ return CONFIG_LEN;	}

	public CB6000DataV1(FileInputStream inStream) throws Exception {

		readConfigData(inStream);
		readGraphics(inStream);
	}

	/**
	 * Both arrays must have exact sizes (CONFIG_LEN bytes, maxImages() images), else an exception
	 * is thrown before any field is set.
	 */
	public CB6000DataV1(byte[] configData, CB6000Image[] images) throws Exception {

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

	@Override
	public CB6000Data convertUp() throws Exception {
		return	new CB6000DataV2(this);
	}

	@Override
	public CB6000Data convertDown() throws Exception {
		throw	new Exception("No lower version supported");
	}
}
