/*
 * Draws a track with a coloured span between two round thumbs, and above it the two thumb
 * positions converted to duration units. The thumbs are stored as percents in mLeft and mRight,
 * and xOf and percentOf convert between percents and pixels, leaving one thumb radius of margin at
 * each end. A touch picks a thumb on the down event, moves it with the finger, notifies the
 * listener and redraws.
 */
package com.welvevia.kuaiqu.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bar with two thumbs that choose a range of a duration. It reports the thumbs as percents
 * (0-100) of the bar and shows the range in the duration's units above it.
 */
public class RangeSeekBar extends View {

	public interface OnRangeChangeListener {
		void onRangeChange(double leftValue, double rightValue);
	}

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int mProgressColor = Color.parseColor("#ff8800");
	private double mLeft = 0;
	private double mRight = 100;
	private int mDuration;
	private boolean mDragLeft;
	private OnRangeChangeListener mListener;

	public RangeSeekBar(Context context) {
		this(context, null);
	}

	public RangeSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setTextSize(12 * getResources().getDisplayMetrics().density);
	}

	/**
	 * The length of the whole bar, in the caller's units, used for the labels. The listener hears
	 * the thumbs again, as the range they mark is now of the new length.
	 */
	public void setCurrentVideoDuration(int duration) {
		mDuration = duration;
		if (mListener != null) {
			mListener.onRangeChange(mLeft, mRight);
		}
		invalidate();
	}

	public void setProgressColor(int color) {
		mProgressColor = color;
		invalidate();
	}

	public void setOnRangeChangeListener(OnRangeChangeListener listener) {
		mListener = listener;
	}

	private float thumbRadius() {
		return getHeight() / 4f;
	}

	private float xOf(double percent) {
		float r = thumbRadius();
		// The track runs from r to width - r, so a thumb at either end stays inside the view. For
		// example, width 220 and height 40 give r = 10, and 50 percent maps to 10 + 200 * 0.5 =
		// 110.
		return (float) (r + (getWidth() - 2 * r) * percent / 100);
	}

	private double percentOf(float x) {
		float r = thumbRadius();
		// This is the inverse of xOf, clamped to 0..100. The divisor is at least 1, so a view no
		// wider than two radii does not divide by zero.
		double p = (x - r) * 100 / Math.max(1, getWidth() - 2 * r);
		return Math.max(0, Math.min(100, p));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cy = getHeight() * 0.7f;
		mPaint.setStrokeWidth(getHeight() / 10f);
		mPaint.setColor(Color.LTGRAY);
		canvas.drawLine(xOf(0), cy, xOf(100), cy, mPaint);
		mPaint.setColor(mProgressColor);
		canvas.drawLine(xOf(mLeft), cy, xOf(mRight), cy, mPaint);
		canvas.drawCircle(xOf(mLeft), cy, thumbRadius(), mPaint);
		canvas.drawCircle(xOf(mRight), cy, thumbRadius(), mPaint);
		mPaint.setColor(Color.DKGRAY);
		// Each label is percent times duration over 100, cut to an int: 25 percent of 60 shows 15.
		canvas.drawText(String.valueOf((int) (mLeft * mDuration / 100)), xOf(0), getHeight() * 0.3f, mPaint);
		String right = String.valueOf((int) (mRight * mDuration / 100));
		canvas.drawText(right, xOf(100) - mPaint.measureText(right), getHeight() * 0.3f, mPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		double p = percentOf(event.getX());
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Picks the nearer thumb, and a distance tie goes to the right one. When the thumbs
			// overlap, it picks the one that can move toward the finger: the left one for a finger
			// below them, otherwise the right one.
			mDragLeft = mLeft == mRight ? p < mLeft : Math.abs(p - mLeft) < Math.abs(p - mRight);
			// fall through: the pressed thumb jumps to the finger
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
			if (mDragLeft) {
				// Each thumb is clamped by the other, so the two may meet but never cross.
				mLeft = Math.min(p, mRight);
			} else {
				mRight = Math.max(p, mLeft);
			}
			if (mListener != null) {
				mListener.onRangeChange(mLeft, mRight);
			}
			invalidate();
			return true;
		default:
			return true;
		}
	}
}
