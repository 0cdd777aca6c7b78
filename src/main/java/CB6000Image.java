/*
 * Holds an ARGB picture whose pixels are limited to 16-bit 5-6-5 colors (or 3-3-2 colors when
 * chosen). It also keeps a 256-entry palette of packed 5-6-5 values and converts to and from an
 * indexed byte layout. Pictures come in through the overlay methods, which round every pixel
 * through the packed format. refreshColorTable then fills the palette from a histogram of distinct
 * colors, or from a quantizer when there are more than 256. toByteArray looks each pixel up in
 * that palette, so the palette must be filled first; fromByteArray rebuilds pixels from a palette
 * and indexes.
 */
import com.imagemagick.Quantize;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.util.Collections;
import java.util.Vector;

// Custom Image class for CB6000 with raw data methods

@SuppressWarnings("serial")
public class CB6000Image extends BufferedImage {

	public static final int IMAGE_SMALL = 1;
	public static final int IMAGE_CROPPED = 2;
	public static final int IMAGE_COLOR_REDUCED = 4;
	
	/**
	 * Holds exactly 256 packed 16-bit colors, with red in bits 11 to 15, green in 5 to 10 and blue
	 * in 0 to 4; slots that a palette does not fill stay 0.
	 */
	private int[] ColorTable = new int[256]; // color table index => int value ((R & 0x1f)<<6 | (G & 0x3f))<<5 | (B & 0x1f)

	/**
	 * Chooses the 3-3-2 round trip in overlaySubImageAt instead of 5-6-5; the palette and the byte
	 * layout stay 5-6-5 either way.
	 */
	private boolean use332reduction = false;
	
	public CB6000Image(Dimension size)
	{
		super(size.width,size.height,BufferedImage.TYPE_INT_ARGB);
	}

	public CB6000Image(CB6000Image imageFrom)
	{
		// The delegated constructor leaves use332reduction false, so the copied pixels go through
		// the 5-6-5 round trip; all 256 palette entries are then copied.
		this(new Dimension(imageFrom.getWidth(),imageFrom.getHeight()));
		overlayImageAt(imageFrom,0,0);
		for (int i=0; i<ColorTable.length; ++i)
			ColorTable[i] = imageFrom.getColorTableValue(i);
	}
	
	public CB6000Image(BufferedImage imageFrom)
	{
		// The palette stays all zero here, so refreshColorTable must run before toByteArray gives
		// meaningful indexes.
		this(new Dimension(imageFrom.getWidth(),imageFrom.getHeight()));
		overlayImageAt(imageFrom,0,0);
	}

	
	public void set332reduction(boolean set332) { use332reduction = set332; }
	
	public void overlayImageAt(BufferedImage overlay,int x,int y)
	{
		overlayImageAt(overlay,x,y,127);
	}
	
	public void overlayImageAt(BufferedImage overlay,int x,int y,int alphaThreshold)
	{
		overlaySubImageAt(overlay,0,0,x,y,overlay.getWidth(),overlay.getHeight(),alphaThreshold);
	}

	public void overlaySubImageAt(BufferedImage overlay,int ox,int oy,int x,int y,int width,int height)
	{
		overlaySubImageAt(overlay,ox,oy,x,y,width,height,127);
	}

	/**
	 * Copies a block from (ox, oy) of the overlay to (x, y) here, clipped to the smallest of the
	 * overlay's remaining size, the requested size and the room left in this image. For example,
	 * with this image 100 wide, an overlay 80 wide, ox 10, x 50 and width 200, ow becomes 70 and
	 * then 50.
	 */
	public void overlaySubImageAt(BufferedImage overlay,int ox,int oy,int x,int y,int width,int height,int alphaThreshold)
	{
		int iw = getWidth();
		int ih = getHeight();
		
		int ow = overlay.getWidth()-ox;
		if (ow>width) ow = width;
		if (ow+x>iw) ow = iw-x;

		int oh = overlay.getHeight()-oy;
		if (oh>height) oh = height;
		if (oh+y>ih) oh = ih-y;

		for (int py=0; py<oh; ++py){
			for (int px=0; px<ow; ++px){
				int rgb = overlay.getRGB(ox+px,oy+py);
				try {
					// Each pixel is packed and expanded again, so only colors the chosen packing
					// can hold are stored and alpha always ends as 0xff; a failing pixel is
					// reported and left unchanged.
					if (use332reduction)
						rgb = Convert332RGB(ConvertRGB332(rgb,alphaThreshold));
					else
						rgb = Convert565RGB(ConvertRGB565(rgb,alphaThreshold));
					setRGB(x+px,y+py,rgb);
				}
				catch (Exception e) { e.printStackTrace(); }
			}
		}
		flush();
	}

	/**
	 * Builds the palette from this image's pixels and returns true only when more than 256
	 * distinct 5-6-5 colors sent the pixels through the quantizer and repainted them.
	 */
	public boolean refreshColorTable()
	{
		Histogram hist = new Histogram();
		
		int w = getWidth();
		int h = getHeight();
		
		for (int py=0; py<h; ++py)
			for (int px=0; px<w; ++px) {
				int rgb = getRGB(px,py);
				try { hist.increment(ConvertRGB565(rgb)); } catch (Exception e) { e.printStackTrace(); }
			}
		
		// With 256 or fewer distinct colors, the palette is the histogram's colors in descending
		// count order, zero-filled, and the pixels are left as they are.
		if (hist.size() <= 256) {
			ColorTable = hist.getHigh256Array();
			return false;
		}
		
		// attempt color reduction
		int rgb32[][] = new int[w][h];
		
		for (int py=0; py<h; ++py)
			for (int px=0; px<w; ++px)
				rgb32[px][py] = getRGB(px,py);

		// Pixels are passed as an [x][y] array with a limit of 256 colors; each entry of the
		// returned array is packed to 5-6-5 into the palette in order, and slots beyond its length
		// are zeroed.
		int[] quantize = Quantize.quantizeImage(rgb32,256);
		int i=0;
		while ((i<256) & (i<quantize.length)) {
			ColorTable[i] = ConvertRGB565(quantize[i]);
			++i;
		}
		while (i<256)
			ColorTable[i++] = 0;
		
		// pixels now hold color table indices
		for (int py=0; py<h; ++py)
			for (int px=0; px<w; ++px) {
				// Each rgb32 entry is used as a palette index, and the chosen entry is expanded
				// back to ARGB, so every pixel ends up as a palette color.
				int rgb = ColorTable[rgb32[px][py]];
				try { setRGB(px,py,Convert565RGB(rgb)); } catch (Exception e) { e.printStackTrace(); }
			}
		
		return true;
	}
	
	public int getColorTableValue(int index)
	{ 
		int rValue = 0;
		if (0<=index && index<256) rValue = ColorTable[index];
		return rValue;
	}

	public void setColorTableValue(int index,int value)
	{ 
		// Indexes outside 0 to 255 are ignored, and only the low 16 bits of value are kept.
		if (0<=index && index<256) ColorTable[index] = value&0xffff;
	}
	
	
	/**
	 * Encodes bytes 0x00 0x08, then height and width as little-endian 16-bit values, then the 256
	 * palette entries as little-endian pairs, then one palette index per pixel, row by row. A 100
	 * by 50 image gives 518 + 5000 = 5518 bytes.
	 */
	public byte[] toByteArray()
	{
		int w = getWidth();
		int h = getHeight();

		// 8 bit (ind), Height (2 bytes), Width (2 bytes), color table (256 pairs x 2 bytes), pixels
		byte[] rData = new byte[518+h*w];
		
		// Header section
		rData[0] = 0x00;
		rData[1] = 0x08;
		rData[2] = (byte)(h&0xff);
		rData[3] = (byte)((h>>8)&0xff);
		rData[4] = (byte)(w&0xff);
		rData[5] = (byte)((w>>8)&0xff);
		
		// Color table section
		int rO = 6;
		for (int ci=0; ci<256; ++ci) { 
			rData[rO++] = (byte)(ColorTable[ci]&0xff); 
			rData[rO++] = (byte)((ColorTable[ci]>>8)&0xff); 
		}
		
		for (int py=0; (py<h)&(rO<rData.length); ++py)
			for (int px=0; (px<w)&(rO<rData.length); ++px)
				 {
					int colorTableIndex = getRGBTableIndex(getRGB(px,py));
					// A pixel whose 5-6-5 color is absent from the palette is written as index 0.
					if (colorTableIndex<0) colorTableIndex = 0;
					rData[rO++] = (byte)colorTableIndex;
				}
		return rData;
	}
	
	private int getRGBTableIndex(int rgb) {
		return get565TableIndex(ConvertRGB565(rgb));
	}
	

	/**
	 * Linear scan that returns the first matching slot, so a color held in several slots, such as
	 * 0 in zero-filled padding, maps to the lowest index; -1 means not found.
	 */
	private int get565TableIndex(int c565) {
		int index = -1;
		for (int i=0; i<256; ++i) {
			if (c565==ColorTable[i]) {
				index = i;
				break;
			}
		}
		return index;
	}

	
	/**
	 * Matches the array size toByteArray builds and the minimum fromByteArray accepts: 6 header
	 * bytes, 512 palette bytes and one byte per pixel.
	 */
	public static int dataLength(int w,int h)
	{
		return 518 + w*h;
	}
	
	/**
	 * Keeps only the top-left part that fits inside bounds and flags IMAGE_CROPPED when either
	 * side was cut. It then builds the palette and adds IMAGE_COLOR_REDUCED when quantizing was
	 * needed. statusOut may be null; otherwise its first element receives the flags.
	 */
	public static CB6000Image fromImage(BufferedImage image, Dimension bounds,int[] statusOut) {
		int flags = 0;
		int imageW = image.getWidth();
		int imageH = image.getHeight();
		int boundsW = bounds.width;
		int boundsH = bounds.height;
		if (imageW>boundsW) {
			imageW=boundsW;
			flags |= CB6000Image.IMAGE_CROPPED;
		}
		if (imageH>boundsH) {
			imageH=boundsH;
			flags |= CB6000Image.IMAGE_CROPPED;
		}
		CB6000Image cb6KImage = new CB6000Image(new Dimension(imageW,imageH));
		cb6KImage.overlaySubImageAt(image,0,0,0,0,imageW,imageH);
		if (cb6KImage.refreshColorTable()) {
			flags |= CB6000Image.IMAGE_COLOR_REDUCED;
			// After reduction, the image is replaced by a copy made through the copy constructor,
			// which repacks the pixels and carries the palette over; the old image is flushed.
			CB6000Image temp = new CB6000Image(cb6KImage);
			cb6KImage.flush();
			cb6KImage = temp;
		}
		if (null!=statusOut)
			statusOut[0] = flags;
		return cb6KImage;
	}
	
	/**
	 * Returns null, without throwing, when the first two bytes are not 0x00 0x08. Height and width
	 * must each be from 1 to the matching bound, and the array must be at least dataLength(w, h)
	 * long, or an exception is thrown.
	 */
	public static CB6000Image fromByteArray(byte[] bytes,Dimension bounds) throws Exception {
		CB6000Image rImage = null;
		if (null==bytes || bytes.length<6) throw new Exception("Bad data header");
		if (bytes[0]==(byte)0 && bytes[1]==(byte)8) {
			int h = (bytes[2]&0xff) | ((bytes[3]&0xff)<<8);
			int w = (bytes[4]&0xff) | ((bytes[5]&0xff)<<8);
			if (0>= h || h > bounds.height || 0>=w || w>bounds.width) throw new Exception("Data dimension error");
			if (bytes.length < dataLength(w, h)) throw new Exception("Data length error");
			rImage = new CB6000Image(new Dimension(w,h));

			int rO = 6;
			for (int ci=0; ci<256; ++ci) {
				// Java evaluates operands left to right, so the first byte of the pair becomes the
				// low byte, matching toByteArray.
				int cValue = (bytes[rO++]&0xff) | ((bytes[rO++]&0xff)<<8);
				rImage.setColorTableValue(ci, cValue);
			}
			
			for (int py=0; (py<h)&(rO<bytes.length); ++py)
				for (int px=0; (px<w)&(rO<bytes.length); ++px)
					 {
						int colorTableIndex = bytes[rO++]&0xff;
						int cValue = rImage.getColorTableValue(colorTableIndex);
						rImage.setRGB(px, py, Convert565RGB(cValue));
					}
					
		}
		return rImage;
	}


	public static int ConvertRGB565(int rgb)
	{
		return ConvertRGB565(rgb,127);
	}

	/**
	 * Keeps the top 5, 6 and 5 bits of red, green and blue and packs them as red<<11 | green<<5 |
	 * blue; alpha does not affect the result. Example: 0xFFFF8000 gives red 31, green 32 and blue
	 * 0, so the result is 0xFC00.
	 */
	public static int ConvertRGB565(int rgb,int alphaThreshold)
	{
		int a = (rgb>>24)&0xff;
		int r = (rgb>>16)&0xff;
		int g = (rgb>>8)&0xff;
		int b = rgb&0xff;
		int rrgb = 0;
		
		r >>= 3;
		r &= 0x1f;
		g >>= 2;
		g &= 0x3f;
		b >>= 3;
		b &= 0x1f;
		
		rrgb = ((r<<6)|g);
		rrgb = ((rrgb<<5)|b);
	
		return rrgb;
	}
	
	/**
	 * Scales each field back to 0 to 255 by multiplying by 255 and dividing by the field's
	 * maximum, with alpha forced to 0xff. Example: 0xFC00 expands to 0xFFFF8100, as green 32
	 * becomes 32*255/63 = 129.
	 */
	public static int Convert565RGB(int rgb)
	{
		int a =0xff;
		int r = (rgb>>11)&0x1f;
		int g = (rgb>>5)&0x3f;
		int b = rgb&0x1f;
		int iValue = 0;
		
		iValue |= (a&0xff);
		iValue <<= 8;
		iValue |= (((r*255)/31)&0xff);
		iValue <<= 8;
		iValue |= (((g*255)/63)&0xff);
		iValue <<= 8;
		iValue |= (((b*255)/31)&0xff);

		return iValue;
	}
	
	public static int ConvertRGB332(int rgb)
	{
		return ConvertRGB332(rgb,127);
	}

	/**
	 * Keeps 3 bits of red, 3 of green and 2 of blue, packed as red<<5 | green<<2 | blue. Example:
	 * 0xFFFF8000 gives 7, 4 and 0, so the result is 0xF0.
	 */
	public static int ConvertRGB332(int rgb,int alphaThreshold)
	{
		int a = (rgb>>24)&0xff;
		int r = (rgb>>16)&0xff;
		int g = (rgb>>8)&0xff;
		int b = rgb&0xff;
		int rrgb = 0;
		
		r >>= 5;
		r &= 0x7;
		g >>= 5;
		g &= 0x7;
		b >>= 6;
		b &= 0x3;
		
		rrgb = ((r<<3)|g);
		rrgb = ((rrgb<<2)|b);
	
		return rrgb;
	}
	
	/**
	 * Inverse of ConvertRGB332 with the same scaling as Convert565RGB; 0xF0 expands to 0xFFFF9100,
	 * as green 4 becomes 4*255/7 = 145.
	 */
	public static int Convert332RGB(int rgb)
	{
		int a =0xff;
		int r = (rgb>>5)&0x7;
		int g = (rgb>>2)&0x7;
		int b = rgb&0x3;
		int iValue = 0;
		
		iValue |= (a&0xff);
		iValue <<= 8;
		iValue |= (((r*255)/7)&0xff);
		iValue <<= 8;
		iValue |= (((g*255)/7)&0xff);
		iValue <<= 8;
		iValue |= (((b*255)/3)&0xff);

		return iValue;
	}
	
	/**
	 * Counts pixels per distinct 5-6-5 color in first-seen order; find scans linearly, so building
	 * it takes time proportional to pixels times distinct colors.
	 */
	private class Histogram {
		
		Vector<HistEntry> data = new Vector<HistEntry>();
		
		public Histogram() {}
		
		public int size() { return data.size(); }
		
		public void increment(int c565) {
			increment(((c565>>11)&0x1f), ((c565>>5)&0x3f), (c565&0x1f));
		}
		
		public void increment(int r,int g,int b) { 
			HistEntry entry = find(r,g,b);
			if (null==entry) {
					entry = new HistEntry(r,g,b);
					data.add(entry);
			}
			entry.increment();
		}

		public int getCount(int c565) {
			return getCount(((c565>>11)&0x1f), ((c565>>5)&0x3f), (c565&0x1f));
		}

		public int getCount(int r,int g,int b) {
			int count = 0;
			HistEntry entry = find(r,g,b);
			if (null!=entry)
				count = entry.getCount();
			return count;
		}

		public int[] getHigh256Array() {
			int[] array = new int[256];
			// reverseOrder puts the highest counts first; Collections.sort is stable, so entries
			// with equal counts keep their first-seen order.
			Collections.sort(data, Collections.reverseOrder());
			for (int i=0; i<256 && i<data.size(); ++i)
				array[i] = data.get(i).get565Color();
			return array;
		}

		private HistEntry find(int r,int g,int b) {
			HistEntry hentry = null;
			for (HistEntry entry : data) {
				if (entry.equals(r,g,b)) {
					hentry = entry;
					break;
				}
			}
			return hentry;
		}
		
		
	}
	
	/**
	 * Orders by count alone, so two entries with the same count compare equal whatever their
	 * colors.
	 */
	protected class HistEntry implements Comparable<HistEntry> {
		
		int r;
		int g;
		int b;
		int count;
		
		public HistEntry(int r,int g,int b) {
			this.r = r;
			this.g = g;
			this.b = b;
			count = 0;
		}
		
		public int get565Color() { return ((((r&0x1f)<<6)|(g&0x3f))<<5)|(b&0x1f); }
		
		public int getCount() { return count; }

		public void increment() {
			++count;
		}
		
		public boolean equals(int r,int g,int b) { return r==this.r && g==this.g && b==this.b; }
		
		@Override
		public int compareTo(HistEntry entry) {
			int rCompare = 0;
			if (count<entry.count) rCompare = -1;
			else if (count>entry.count) rCompare = 1;
			return rCompare;
		}
		
	}
	
}
