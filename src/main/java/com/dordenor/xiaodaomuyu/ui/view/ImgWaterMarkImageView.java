/*
 * Keeps the watermark's top-left corner in view coordinates. It stays unset (NaN) until the first
 * draw, touch or query, when placeIfNeeded centres it. While editable, a touch that starts inside
 * the watermark's frame drags it, and a drag that ends within ten pixels of its start counts as a
 * tap. All other touches are forwarded. The matrix and position getters let callers map this
 * placement onto the full-size photo.
 */
package com.dordenor.xiaodaomuyu.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Shows a photo (stretched to the view) with a watermark bitmap over it that can be dragged. A tap
 * on the watermark and every touch outside it go to the OnWaterMarkViewTouchListener.
 */
public class ImgWaterMarkImageView extends ImageView {
	private static final int TAP_SLOP = 10;
	private Bitmap mWaterMark;
	/**
	 * NaN in mLeft marks the position as not yet placed, and mTop only has meaning once mLeft is
	 * set.
	 */
	private float mLeft = Float.NaN, mTop;
	private int mFramePadding = 6;
	private boolean mEditable = true;
	private boolean mDragging;
	private float mDownX, mDownY, mLastX, mLastY;
	private final Paint mFramePaint = new Paint();
	private OnWaterMarkViewTouchListener mListener;

	public interface OnWaterMarkViewTouchListener {
		void onTouchInTheWaterMark();

		void onWaterMarkViewTouchEvent(MotionEvent event);
	}

	public ImgWaterMarkImageView(Context context) {
		this(context, null);
	}

	public ImgWaterMarkImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.FIT_XY);
		mFramePaint.setStyle(Paint.Style.STROKE);
		mFramePaint.setColor(Color.WHITE);
		mFramePaint.setStrokeWidth(2);
	}

	public void setOnWaterMarkViewTouchListener(OnWaterMarkViewTouchListener listener) {
		mListener = listener;
	}

	public Bitmap getWaterMarkBitmap() {
		return mWaterMark;
	}

	public void setWaterMarkBitamp(Bitmap bitmap) {
		mWaterMark = bitmap;
		invalidate();
	}

	/** Shows the photo; recenter puts the watermark back in the middle. */
	public void setImageBitmap(Bitmap bm, boolean recenter) {
		if (recenter) {
			// Without recenter, the watermark keeps its current view position over the new photo.
			mLeft = Float.NaN;
		}
		super.setImageBitmap(bm);
	}

	public void setFramePadding(int padding) {
		mFramePadding = padding;
		invalidate();
	}

	public void setEditable(boolean editable) {
		mEditable = editable;
		invalidate();
	}

	/** The watermark's scale (and its place in the view) times scale. */
	public Matrix getWaterMarkMatrix(float scale) {
		placeIfNeeded();
		Matrix matrix = new Matrix();
		// The translation comes first, so the scale also multiplies the offset: a watermark at
		// (10, 20) with scale 2 ends at (20, 40).
		matrix.setTranslate(mLeft, mTop);
		matrix.postScale(scale, scale);
		return matrix;
	}

	/** The watermark's top left corner in the shown photo's pixels (view pixels without a photo), times scale. */
	public PointF getWaterMarkPosition(float scale) {
		placeIfNeeded();
		float sx = 1, sy = 1;
		Drawable photo = getDrawable();
		// Example: a 1000x800 photo in a 500x400 view gives sx = sy = 2, so a corner at (30, 40)
		// becomes (60, 80) before scale is applied.
		if (photo != null && getWidth() > 0 && getHeight() > 0 && photo.getIntrinsicWidth() > 0) {
			sx = (float) photo.getIntrinsicWidth() / getWidth();
			sy = (float) photo.getIntrinsicHeight() / getHeight();
		}
		return new PointF(mLeft * sx * scale, mTop * sy * scale);
	}

	private void placeIfNeeded() {
		if (Float.isNaN(mLeft)) {
			int w = mWaterMark == null ? 0 : mWaterMark.getWidth();
			int h = mWaterMark == null ? 0 : mWaterMark.getHeight();
			// Centring is clamped at 0, so a watermark larger than the view starts at the top-left
			// corner.
			mLeft = Math.max(0, (getWidth() - w) / 2f);
			mTop = Math.max(0, (getHeight() - h) / 2f);
		}
	}

	private boolean isInWaterMark(float x, float y) {
		return mWaterMark != null && x >= mLeft - mFramePadding && y >= mTop - mFramePadding
				&& x <= mLeft + mWaterMark.getWidth() + mFramePadding && y <= mTop + mWaterMark.getHeight() + mFramePadding;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mWaterMark == null || mWaterMark.isRecycled()) {
			return;
		}
		// Placing before layout would centre against a zero size, so placement waits until the
		// view has a width.
		if (getWidth() > 0) {
			placeIfNeeded();
		}
		canvas.drawBitmap(mWaterMark, mLeft, mTop, null);
		if (mEditable) {
			canvas.drawRect(mLeft - mFramePadding, mTop - mFramePadding, mLeft + mWaterMark.getWidth() + mFramePadding,
					mTop + mWaterMark.getHeight() + mFramePadding, mFramePaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX(), y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			placeIfNeeded();
			// The hit test includes the frame padding around the bitmap, so touching the frame
			// edge also starts a drag.
			mDragging = mEditable && isInWaterMark(x, y);
			mDownX = mLastX = x;
			mDownY = mLastY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mDragging) {
				// Moves by the change since the last event, not since the down point, so the
				// watermark follows the finger.
				mLeft += x - mLastX;
				mTop += y - mLastY;
				mLastX = x;
				mLastY = y;
				invalidate();
			}
			break;
		case MotionEvent.ACTION_UP:
			if (mDragging && Math.abs(x - mDownX) < TAP_SLOP && Math.abs(y - mDownY) < TAP_SLOP && mListener != null) {
				mListener.onTouchInTheWaterMark();
			}
			break;
		default:
			break;
		}
		// mDragging stays set until the next down, so no event of a drag gesture is forwarded, its
		// up event included.
		if (!mDragging && mListener != null) {
			mListener.onWaterMarkViewTouchEvent(event);
		}
		return true;
	}
}
