/*
 * Checks that an image made from a small two-colour picture serializes to a fixed byte layout and
 * reads back pixel for pixel. Reading must return null after a bad byte 1, and must throw when the
 * size it is given does not match the data.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class CB6000ImageTest
{
	@Test
	void byteLayoutRoundTripsAndRejectsBadData() throws Exception
	{
		BufferedImage picture = new BufferedImage(10, 4, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 10; ++x)
			for (int y = 0; y < 4; ++y)
				picture.setRGB(x, y, (x < 3 ? Color.RED : Color.WHITE).getRGB());
		CB6000Image image = CB6000Image.fromImage(picture, CB6000Data.DEFAULT_IMAGE_SIZE, null);

		byte[] bytes = image.toByteArray();
		assertEquals(558, bytes.length);
		assertEquals("[0, 8, 4, 0, 10, 0, -1, -1, 0, -8]", Arrays.toString(Arrays.copyOf(bytes, 10)));
		assertEquals(0, bytes[518 + 3]);
		assertEquals(1, bytes[518 + 2]);

		CB6000Image back = CB6000Image.fromByteArray(bytes, CB6000Data.DEFAULT_IMAGE_SIZE);
		for (int x = 0; x < 10; ++x)
			for (int y = 0; y < 4; ++y)
				assertEquals(picture.getRGB(x, y), back.getRGB(x, y));

		// A wrong byte 1 yields null rather than an exception; restoring it lets the next read get
		// as far as the size check.
		bytes[1] = 9;
		assertNull(CB6000Image.fromByteArray(bytes, CB6000Data.DEFAULT_IMAGE_SIZE));
		bytes[1] = 8;
		assertEquals("Data dimension error", assertThrows(Exception.class, () -> CB6000Image.fromByteArray(bytes, new Dimension(9, 4))).getMessage());
	}
}
