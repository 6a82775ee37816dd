/*
 * Builds and stores watermark bitmaps. A text watermark is drawn onto a padded bitmap and faded
 * with getTransparentBitmap; createFinalBitmapByBitmap or drawStringToBitmap then draws onto a
 * mutable copy of the picture. The drawing methods return new bitmaps and leave their inputs as
 * they were. The save methods share compress, which picks PNG or JPEG from the file name and
 * reports success as a boolean, and fileScan lets the gallery find a saved file.
 */
package com.dordenor.xiaodaomuyu.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.view.View;
import android.widget.ImageView;

import com.welvevia.kuaiqu.utils.DownloadImgUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Bitmap helpers of the watermark screens (text watermarks, transparency, composing, saving) and
 * the media scan that makes saved files show in the gallery.
 */
public class ImageUtil {

	/** Asks the media scanner to index one file. */
	public static void fileScan(Context context, String path) {
		// The application context keeps the scan from holding on to an activity. Both callbacks
		// are null, so the caller is never told when the scan finishes.
		MediaScannerConnection.scanFile(context.getApplicationContext(), new String[] { path }, null, null);
	}

	public static void scanImageFile(Context context, String folder, String name) {
		fileScan(context, folder + File.separator + name);
	}

	/**
	 * Draws text on a transparent bitmap in the given colours. shadow is {radius, dx, dy, color};
	 * alpha is a percentage; dpi is the screen density factor.
	 */
	public static Bitmap createBitmapFromBitmap(int color, int bgColor, float[] shadow, String text, int alpha,
			Typeface typeface, Bitmap old, float dpi) {
		// Empty text becomes a space so the measured width and the bitmap stay valid.
		if (text == null || text.length() == 0) {
			text = " ";
		}
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(color);
		// The base text size is 24 scaled by density, for example 72 px at dpi 3.
		paint.setTextSize(24 * dpi);
		if (typeface != null) {
			paint.setTypeface(typeface);
		}
		if (shadow != null && shadow.length >= 4) {
			paint.setShadowLayer(shadow[0], shadow[1], shadow[2], (int) shadow[3]);
		}
		Paint.FontMetrics fm = paint.getFontMetrics();
		int pad = (int) (4 * dpi);
		// Width is the text's measured advance and height the span from ascent to descent, each
		// with pad added on both sides. At dpi 2 the pad is 8 px.
		int width = (int) Math.ceil(paint.measureText(text)) + 2 * pad;
		int height = (int) Math.ceil(fm.descent - fm.ascent) + 2 * pad;
		Bitmap bitmap = Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(bgColor);
		// The ascent is negative, so a baseline at pad minus ascent puts the tallest glyph's top
		// exactly pad below the edge.
		canvas.drawText(text, pad, pad - fm.ascent, paint);
		return getTransparentBitmap(bitmap, alpha);
	}

	/** Returns a copy of the bitmap drawn at alpha percent (0-100). */
	public static Bitmap getTransparentBitmap(Bitmap source, int alpha) {
		if (source == null) {
			return null;
		}
		Bitmap out = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
		Paint paint = new Paint();
		// Percent becomes 0-255 by integer arithmetic: 50 gives 127 and 100 gives 255. Values
		// outside 0-100 are clamped.
		paint.setAlpha(Math.max(0, Math.min(255, alpha * 255 / 100)));
		new Canvas(out).drawBitmap(source, 0, 0, paint);
		return out;
	}

	/** Draws the watermark onto a copy of the picture with its top left corner at position. */
	public static Bitmap createFinalBitmapByBitmap(Bitmap src, Bitmap watermark, PointF position) {
		if (src == null) {
			return null;
		}
		// Drawing on a copy leaves the source unchanged and gives the canvas a mutable bitmap.
		Bitmap out = src.copy(Bitmap.Config.ARGB_8888, true);
		if (watermark != null) {
			// A null position draws the watermark at the top left.
			new Canvas(out).drawBitmap(watermark, position == null ? 0 : position.x, position == null ? 0 : position.y, null);
		}
		return out;
	}

	/**
	 * Draws the user's head picture and the text at the top of the background and the QR code
	 * centred at the bottom. head and qr may be null.
	 */
	public static Bitmap drawStringToBitmap(Bitmap bg, String text, int color, int size, float dpi, Bitmap head, Bitmap qr) {
		// bg must not be null; it is copied, never drawn on.
		Bitmap out = bg.copy(Bitmap.Config.ARGB_8888, true);
		Canvas canvas = new Canvas(out);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(color);
		paint.setTextSize(size * dpi);
		float left = 10 * dpi;
		float top = 10 * dpi;
		if (head != null) {
			int s = (int) (48 * dpi);
			// The head picture is scaled into a 48-dp square placed 10 dp from the corner, and the
			// text then starts 10 dp to its right.
			canvas.drawBitmap(head, null, new Rect((int) left, (int) top, (int) left + s, (int) top + s), null);
			left += s + 10 * dpi;
		}
		// Subtracting the ascent puts the text's top on the same 10-dp margin as the head picture.
		canvas.drawText(text, left, top - paint.ascent(), paint);
		if (qr != null) {
			// The QR code is drawn square, no wider than its own width or half the picture,
			// centred horizontally and 10 dp above the bottom. A 300-px QR code on a 400-px-wide
			// picture gives s=200 and x=100.
			int s = Math.min(qr.getWidth(), out.getWidth() / 2);
			int x = (out.getWidth() - s) / 2;
			int y = out.getHeight() - s - (int) (10 * dpi);
			canvas.drawBitmap(qr, null, new Rect(x, y, x + s, y + s), null);
		}
		return out;
	}

	/** Saves the bitmap as dir/name (PNG for .png, else JPEG) and recycles it. */
	public static boolean saveImgsAndOut(Bitmap bitmap, String dir, String name) {
		boolean ok = saveImgsAndOutNORecycle(bitmap, dir, name);
		// The bitmap is recycled even when saving fails, so callers must not use it afterwards.
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
		return ok;
	}

	public static boolean saveImgsAndOutNORecycle(Bitmap bitmap, String dir, String name) {
		if (bitmap == null) {
			return false;
		}
		File folder = new File(dir);
		// The result of mkdirs is ignored; a folder that could not be made shows up as false from
		// compress.
		folder.mkdirs();
		return compress(bitmap, new File(folder, name));
	}

	/** Saves the bitmap at path and returns the path, or null when it could not be written. */
	public static String saveScreenshot(String path, Bitmap bitmap) {
		File file = new File(path);
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		// The path comes back only when writing succeeded; a null bitmap also gives null.
		return bitmap != null && compress(bitmap, file) ? path : null;
	}

	/** Downloads the picture at url into file; true when it was written. */
	public static boolean downloadImgByUrl(String url, File file) {
		return DownloadImgUtils.downloadImgByUrl(url, file);
	}

	public static Bitmap convertViewToBitmap(View view) {
		// A view that has not been laid out has zero size, and the 1x1 minimum keeps createBitmap
		// from throwing.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1),
				Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	public static void setViewBackground(Context context, ImageView view, int resId) {
		view.setBackgroundResource(resId);
	}

	private static boolean compress(Bitmap bitmap, File file) {
		// Only a .png suffix, in any case, selects PNG. Every other name, including .jpg or no
		// suffix, is written as JPEG at quality 100.
		Bitmap.CompressFormat format = file.getName().toLowerCase().endsWith(".png") ? Bitmap.CompressFormat.PNG
				: Bitmap.CompressFormat.JPEG;
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			return bitmap.compress(format, 100, out);
		} catch (IOException e) {
			return false;
		} finally {
			// close runs on every path, and a failed close is ignored without changing the result.
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
