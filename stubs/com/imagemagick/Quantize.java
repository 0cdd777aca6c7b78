// Stand-in for the ImageMagick-derived Quantize class: a plain median cut colour reduction.
package com.imagemagick;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Quantize
{
	/**
	 * Reduces the pixels (ARGB, indexed [x][y]) to at most maxColors colours. Returns the palette
	 * as opaque ARGB values and rewrites each pixel in place to the index of its nearest entry.
	 */
	public static int[] quantizeImage(int[][] pixels, int maxColors)
	{
		Map<Integer, Integer> counts = new HashMap<Integer, Integer>();
		for (int[] column : pixels)
			for (int argb : column)
				counts.merge(argb & 0xffffff, 1, Integer::sum);

		int[] colors = new int[counts.size()];
		int n = 0;
		for (int rgb : counts.keySet())
			colors[n++] = rgb;

		// Each box is a range [start, end) of colors. The box with the widest channel is sorted on
		// that channel and split where half of its pixels lie on each side.
		List<int[]> boxes = new ArrayList<int[]>();
		boxes.add(new int[] { 0, n });
		while (boxes.size() < maxColors)
		{
			int[] widest = null;
			int widestRange = 0;
			int shift = 0;
			for (int[] box : boxes)
				for (int s = 0; s <= 16; s += 8)
				{
					int range = channelRange(colors, box, s);
					if (range > widestRange)
					{
						widest = box;
						widestRange = range;
						shift = s;
					}
				}
			if (null == widest) break;

			int start = widest[0];
			int end = widest[1];
			long[] keys = new long[end - start];
			long total = 0;
			for (int i = start; i < end; ++i)
			{
				keys[i - start] = ((long) ((colors[i] >> shift) & 0xff) << 24) | colors[i];
				total += counts.get(colors[i]);
			}
			Arrays.sort(keys);
			for (int i = start; i < end; ++i)
				colors[i] = (int) (keys[i - start] & 0xffffff);

			int split = start;
			long seen = 0;
			while (split < end - 1)
			{
				seen += counts.get(colors[split++]);
				if (2 * seen >= total) break;
			}
			boxes.add(new int[] { split, end });
			widest[1] = split;
		}

		// Each palette entry is the pixel-weighted mean of its box.
		int[] palette = new int[boxes.size()];
		for (int b = 0; b < palette.length; ++b)
		{
			long[] sum = new long[3];
			long total = 0;
			for (int i = boxes.get(b)[0]; i < boxes.get(b)[1]; ++i)
			{
				int count = counts.get(colors[i]);
				for (int c = 0; c < 3; ++c)
					sum[c] += (long) ((colors[i] >> (16 - 8 * c)) & 0xff) * count;
				total += count;
			}
			palette[b] = 0xff000000;
			for (int c = 0; c < 3; ++c)
				palette[b] |= (int) ((sum[c] + total / 2) / total) << (16 - 8 * c);
		}

		Map<Integer, Integer> nearest = new HashMap<Integer, Integer>();
		for (int[] column : pixels)
			for (int y = 0; y < column.length; ++y)
			{
				int rgb = column[y] & 0xffffff;
				Integer index = nearest.get(rgb);
				if (null == index)
				{
					index = nearestEntry(palette, rgb);
					nearest.put(rgb, index);
				}
				column[y] = index;
			}

		return palette;
	}

	private static int channelRange(int[] colors, int[] box, int shift)
	{
		int min = 255;
		int max = 0;
		for (int i = box[0]; i < box[1]; ++i)
		{
			int v = (colors[i] >> shift) & 0xff;
			if (v < min) min = v;
			if (v > max) max = v;
		}
		return max - min;
	}

	private static int nearestEntry(int[] palette, int rgb)
	{
		int best = 0;
		int bestDistance = Integer.MAX_VALUE;
		for (int i = 0; i < palette.length; ++i)
		{
			int distance = 0;
			for (int shift = 0; shift <= 16; shift += 8)
			{
				int d = ((palette[i] >> shift) & 0xff) - ((rgb >> shift) & 0xff);
				distance += d * d;
			}
			if (distance < bestDistance)
			{
				best = i;
				bestDistance = distance;
			}
		}
		return best;
	}
}
