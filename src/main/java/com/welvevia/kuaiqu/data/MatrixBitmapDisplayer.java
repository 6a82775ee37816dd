package com.welvevia.kuaiqu.data;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.welvevia.kuaiqu.view.MatrixImageView;

/**
 * Puts a loaded bitmap into its view; a MatrixImageView fits it to the view again so it can be
 * zoomed from there.
 */
public class MatrixBitmapDisplayer {

	public void display(Bitmap bitmap, ImageView imageView) {
		imageView.setImageBitmap(bitmap);
		if (imageView instanceof MatrixImageView) {
			((MatrixImageView) imageView).fitToView();
		}
	}
}
