/*
 * Each call builds a new ImageView that crops its picture to fill and starts loading the URL into
 * it, so ImageLoader must already be initialised.
 */
package com.dordenor.xiaodaomuyu.ui.view;

import android.content.Context;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

/** Image views for the ad carousel, loading their picture from a URL with the configured image loader. */
public class ViewFactory {
	public static ImageView getImageView(Context context, String url) {
		ImageView imageView = new ImageView(context);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		ImageLoader.getInstance().displayImage(url, imageView);
		return imageView;
	}
}
