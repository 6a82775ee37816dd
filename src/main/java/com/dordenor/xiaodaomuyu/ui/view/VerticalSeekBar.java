/*
 * Makes a normal SeekBar vertical by swapping width and height when measuring and on size changes,
 * and by rotating the canvas a quarter turn before the base draws. Touches are handled here rather
 * than by the base. Progress follows the finger's height, with the top as max and the bottom as
 * zero, and the separate listener hears when each drag starts and ends.
 */
package com.dordenor.xiaodaomuyu.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar drawn bottom to top. Dragging sets the progress from the touch height and reports
 * the start and end of the drag to its OnVerticalSeekBarChangeListener.
 */
public class VerticalSeekBar extends SeekBar {
	private OnVerticalSeekBarChangeListener mVerticalListener;

	public interface OnVerticalSeekBarChangeListener {
		void onStopTrackingTouch(SeekBar seekBar);

		void onStartTrackingTouch(SeekBar seekBar);
	}

	public VerticalSeekBar(Context context) {
		super(context);
	}

	public VerticalSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnVerticalSeekBarChangeListener(OnVerticalSeekBarChangeListener listener) {
		mVerticalListener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(h, w, oldh, oldw);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		// The base measures as if horizontal with the specs swapped, and its result is then
		// swapped back.
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		// Rotating by -90 degrees and shifting by minus the height puts the bar's start at the
		// bottom.
		canvas.rotate(-90);
		canvas.translate(-getHeight(), 0);
		super.onDraw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (mVerticalListener != null) {
				mVerticalListener.onStartTrackingTouch(this);
			}
			setProgressFromY(event.getY());
			break;
		case MotionEvent.ACTION_MOVE:
			setProgressFromY(event.getY());
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			setProgressFromY(event.getY());
			if (mVerticalListener != null) {
				mVerticalListener.onStopTrackingTouch(this);
			}
			break;
		default:
			break;
		}
		return true;
	}

	private void setProgressFromY(float y) {
		int h = Math.max(1, getHeight());
		// Example: max 100 and height 400 with a touch at y = 100 give 100*300/400 = 75. y is
		// clamped to 0..height, so touches above or below the bar give max or 0.
		int progress = Math.round(getMax() * (h - Math.max(0, Math.min(h, y))) / h);
		setProgress(progress, true);
		onSizeChanged(getWidth(), getHeight(), 0, 0);
	}
}
