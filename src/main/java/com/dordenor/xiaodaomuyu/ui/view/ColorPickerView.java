/*
 * Draws twelve fixed colours as equal-width vertical stripes and, when the finger lifts, maps its
 * x position to a stripe. The flag set earlier decides which of the three listener callbacks gets
 * the colour. Any flag other than background or shadow falls back to the word colour callback.
 */
package com.dordenor.xiaodaomuyu.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.dordenor.xiaodaomuyu.data.AllConstanceData;

/**
 * A row of colour cells. A tap on a cell hands its colour to the listener method of the setting
 * chosen with setWhoUsePickerColorViewFlag (word, background or shadow colour).
 */
public class ColorPickerView extends View {
	private static final int[] COLORS = { Color.WHITE, Color.BLACK, Color.GRAY, Color.RED,
			0xFFFE7C09, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, 0xFF8A2BE2, Color.MAGENTA,
			0xFF8B4513 };
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int mWhoUse = AllConstanceData.SETTING_WORD_COLOR;
	private MyOnClickListener mListener;

	public interface MyOnClickListener {
		void wordColorChange(int color);

		void backgroundColorChange(int color);

		void shadowerColorChange(int color);
	}

	public ColorPickerView(Context context) {
		super(context);
	}

	public ColorPickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setWhoUsePickerColorViewFlag(int flag) {
		mWhoUse = flag;
	}

	public void setOnClickListener(MyOnClickListener listener) {
		mListener = listener;
	}

	/** The colour of the cell at x. */
	private int getColorAt(float x) {
		// Example: a width of 240 gives 20-pixel cells, so x = 65 yields 65*12/240 = 3, which is
		// red. The clamp keeps touches past either edge on the first or last cell, and max(1,
		// width) avoids dividing by zero before layout.
		int i = (int) (x * COLORS.length / Math.max(1, getWidth()));
		return COLORS[Math.max(0, Math.min(COLORS.length - 1, i))];
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float w = (float) getWidth() / COLORS.length;
		for (int i = 0; i < COLORS.length; i++) {
			mPaint.setColor(COLORS[i]);
			canvas.drawRect(i * w, 0, (i + 1) * w, getHeight(), mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP && mListener != null) {
			int color = getColorAt(event.getX());
			if (mWhoUse == AllConstanceData.SETTING_BACKGROUND_COLOR) {
				mListener.backgroundColorChange(color);
			} else if (mWhoUse == AllConstanceData.SETTING_SHADOW_COLOR) {
				mListener.shadowerColorChange(color);
			} else {
				mListener.wordColorChange(color);
			}
		}
		// Returning true claims the whole gesture, so the UP event arrives here.
		return true;
	}
}
