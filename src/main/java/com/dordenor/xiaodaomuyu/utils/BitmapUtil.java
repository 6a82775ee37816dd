/*
 * Handles bitmap decoding, blurring and saving. blur shrinks the image, averages each pixel with
 * its neighbours in a 7x7 box, and scales the result up to the requested size. revitionImageSize
 * reads only the image bounds first, then decodes with a power-of-two sample size chosen from
 * them. Saving is handed to ImageUtil without recycling.
 */
package com.dordenor.xiaodaomuyu.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;

/** Decoding, blurring and saving of bitmaps. */
public class BitmapUtil {
	private static final int MAX_DECODE_SIZE = 1000;

	/** A blurred copy of the bitmap scaled to w x h: shrunk, box-blurred, and scaled back up. */
	public static Bitmap blur(Context context, Bitmap src, int w, int h) {
		// Invalid input returns the source bitmap itself, not a copy.
		if (src == null || w <= 0 || h <= 0) {
			return src;
		}
		// Working at one eighth of the target size keeps the 7x7 box cheap and widens its visible
		// reach. For example, a 400x300 target blurs a 50x37 bitmap, and a side under 8 becomes 1.
		int sw = Math.max(1, w / 8), sh = Math.max(1, h / 8);
		Bitmap small = Bitmap.createScaledBitmap(src, sw, sh, true);
		int[] px = new int[sw * sh];
		small.getPixels(px, 0, sw, 0, 0, sw, sh);
		int[] out = new int[px.length];
		int r = 3;
		for (int y = 0; y < sh; y++) {
			for (int x = 0; x < sw; x++) {
				int a = 0, rr = 0, g = 0, b = 0, n = 0;
				for (int dy = -r; dy <= r; dy++) {
					// Neighbours outside the image are clamped to the nearest edge pixel, so n is
					// always 49 and the borders do not darken.
					int yy = Math.min(sh - 1, Math.max(0, y + dy));
					for (int dx = -r; dx <= r; dx++) {
						int c = px[yy * sw + Math.min(sw - 1, Math.max(0, x + dx))];
						// The unsigned shift keeps alpha in 0-255, so colours with alpha above 127
						// do not turn negative.
						a += c >>> 24; rr += (c >> 16) & 0xff; g += (c >> 8) & 0xff; b += c & 0xff; n++;
					}
				}
				// Each channel is the integer mean of its 49 samples, rounded down, so every
				// channel stays within 0-255.
				out[y * sw + x] = (a / n) << 24 | (rr / n) << 16 | (g / n) << 8 | (b / n);
			}
		}
		Bitmap blurred = Bitmap.createBitmap(out, sw, sh, Bitmap.Config.ARGB_8888);
		return Bitmap.createScaledBitmap(blurred, w, h, true);
	}

	/** Decodes the file down-sampled by powers of two until both sides fit MAX_DECODE_SIZE. */
	public static Bitmap revitionImageSize(String path) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		// A bounds-only decode returns no bitmap, and a size of zero or less here means the file
		// could not be read as an image.
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			throw new IOException("cannot decode " + path);
		}
		int sample = 1;
		// The sample doubles until both sides fit. A 4000x3000 file gives 4000/2=2000 and then
		// 4000/4=1000, so the sample is 4 and the result is roughly 1000x750.
		while (options.outWidth / sample > MAX_DECODE_SIZE || options.outHeight / sample > MAX_DECODE_SIZE) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, options);
	}

	public static Bitmap getBitmapDecodeStreamFromId(Context context, int resId) {
		// Decodes the raw resource as it is, without scaling for screen density.
		return BitmapFactory.decodeStream(context.getResources().openRawResource(resId));
	}

	/** Writes the bitmap as PNG (name ending .png) or JPEG into dir/name; true on success. */
	public static boolean saveBitmap(Bitmap bitmap, String dir, String name) {
		return ImageUtil.saveImgsAndOutNORecycle(bitmap, dir, name);
	}
}
