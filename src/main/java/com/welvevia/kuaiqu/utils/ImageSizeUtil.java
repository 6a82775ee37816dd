/*
 * Works out how large a picture should be decoded for the ImageView that shows it.
 * getImageViewSize gives the target width and height, and caculateInSampleSize turns them into a
 * sample factor from options.outWidth and outHeight, so those must already be filled.
 */
package com.welvevia.kuaiqu.utils;

import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.widget.ImageView;

/**
 * Sizes for decoding a picture no bigger than the view that shows it.
 */
public class ImageSizeUtil {

	public static class ImageSize {
		public int width;
		public int height;
	}

	/** The view's size; before layout its layout size, else the screen's. */
	public static ImageSize getImageViewSize(ImageView imageView) {
		ImageSize size = new ImageSize();
		DisplayMetrics metrics = imageView.getContext().getResources().getDisplayMetrics();
		// Falls back in order: measured width, then a positive layout width (MATCH_PARENT and
		// WRAP_CONTENT are negative constants and are skipped), then the screen width.
		size.width = imageView.getWidth() > 0 ? imageView.getWidth()
				: (imageView.getLayoutParams() != null && imageView.getLayoutParams().width > 0 ? imageView.getLayoutParams().width : metrics.widthPixels);
		size.height = imageView.getHeight() > 0 ? imageView.getHeight()
				: (imageView.getLayoutParams() != null && imageView.getLayoutParams().height > 0 ? imageView.getLayoutParams().height : metrics.heightPixels);
		return size;
	}

	/** The sample size that brings the decoded picture (options' out size) down to about reqWidth x reqHeight. */
	public static int caculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int inSampleSize = 1;
		if (options.outWidth > reqWidth || options.outHeight > reqHeight) {
			// Ratios are rounded, not floored, and the larger one wins, so the result needn't be a
			// power of two; e.g. 4000x3000 into 1080x1920 gives round(3.70)=4 and round(1.56)=2,
			// so 4, while 1100 into 1080 rounds to 1. A zero request makes the ratio infinite,
			// which Math.round turns into Integer.MAX_VALUE.
			int widthRatio = Math.round(options.outWidth * 1.0f / reqWidth);
			int heightRatio = Math.round(options.outHeight * 1.0f / reqHeight);
			inSampleSize = Math.max(widthRatio, heightRatio);
		}
		return inSampleSize;
	}
}
