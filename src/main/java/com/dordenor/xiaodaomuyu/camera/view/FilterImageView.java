/*
 * Overrides setPressed so the image is multiplied by grey while pressed, and the filter is cleared
 * on release, giving touch feedback without separate pressed drawables.
 */
package com.dordenor.xiaodaomuyu.camera.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ImageView;

/** An ImageView that is tinted grey while pressed. */
public class FilterImageView extends ImageView {
	public FilterImageView(Context context) {
		super(context);
	}

	public FilterImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setPressed(boolean pressed) {
		super.setPressed(pressed);
		// Clearing on release also removes any colour filter that was set on the view elsewhere.
		if (pressed) {
			setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
		} else {
			clearColorFilter();
		}
	}
}
