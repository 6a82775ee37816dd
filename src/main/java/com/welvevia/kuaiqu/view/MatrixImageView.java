/*
 * Drives all display through one Matrix applied with setImageMatrix. onSizeChanged calls
 * fitToView, which stores the fit scale as mBaseScale, the 1x of zooming. onTouchEvent feeds every
 * event to the scale and gesture detectors, then pans by finger deltas while zoomed. Every change
 * ends in keepInside, so the picture can't leave the view. Only a size change calls fitToView
 * here, so a newly set drawable keeps the old matrix until fitToView is called.
 */
package com.welvevia.kuaiqu.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Picture view that fits its picture to the view, zooms it with two fingers (1x to 4x) and pans a
 * zoomed picture. While it pans it tells its OnMovingListener, so a pager around it doesn't turn
 * the drag into a page swipe; a single tap goes to the OnSingleTapListener.
 */
public class MatrixImageView extends ImageView {
	private static final float MAX_ZOOM = 4f;

	public interface OnMovingListener {
		void startDrag();

		void stopDrag();
	}

	public interface OnSingleTapListener {
		void onSingleTap();
	}

	private OnMovingListener mMovingListener;
	private OnSingleTapListener mSingleTapListener;
	private final Matrix mMatrix = new Matrix();
	/**
	 * The scale that fits the picture to the view; zoom levels are measured against it.
	 */
	private float mBaseScale = 1f;
	/**
	 * Last touch position, the reference for the next pan delta.
	 */
	private float mLastX, mLastY;
	private boolean mDragging;
	private final ScaleGestureDetector mScaleDetector;
	private final GestureDetector mGestureDetector;

	public MatrixImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float zoom = currentScale() / mBaseScale;
				// Clamps this step so the total zoom stays between 1 and MAX_ZOOM times the fit
				// scale; e.g. at zoom 3 a pinch factor of 2 is cut to 4/3, ending at 4, and at
				// zoom 1 a factor of 0.5 is raised to 1.
				float factor = Math.max(1f / zoom, Math.min(detector.getScaleFactor(), MAX_ZOOM / zoom));
				// Scaling about the focal point keeps the spot between the fingers in place;
				// keepInside then re-centres or re-aligns the edges.
				mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				keepInside();
				return true;
			}
		});
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (mSingleTapListener != null) {
					mSingleTapListener.onSingleTap();
				}
				return true;
			}
		});
	}

	public void setOnMovingListener(OnMovingListener listener) {
		mMovingListener = listener;
	}

	public void setOnSingleTapListener(OnSingleTapListener listener) {
		mSingleTapListener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitToView();
	}

	/** Scales the picture to fit inside the view and centres it. */
	public void fitToView() {
		Drawable d = getDrawable();
		// Returns until there is something to fit, which also avoids dividing by a zero size;
		// drawables without an intrinsic size (reported as -1) keep the old matrix.
		if (d == null || getWidth() == 0 || getHeight() == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
			return;
		}
		// E.g. a 2000x1000 picture in a 1000x1000 view gets min(0.5, 1.0)=0.5, so it is drawn
		// 1000x500 and shifted down by 250.
		mBaseScale = Math.min((float) getWidth() / d.getIntrinsicWidth(), (float) getHeight() / d.getIntrinsicHeight());
		mMatrix.reset();
		mMatrix.postScale(mBaseScale, mBaseScale);
		mMatrix.postTranslate((getWidth() - d.getIntrinsicWidth() * mBaseScale) / 2,
				(getHeight() - d.getIntrinsicHeight() * mBaseScale) / 2);
		setImageMatrix(mMatrix);
	}

	private float currentScale() {
		float[] v = new float[9];
		mMatrix.getValues(v);
		// MSCALE_X alone is enough because only uniform scaling and translation are ever applied,
		// so the X and Y scales stay equal.
		return v[Matrix.MSCALE_X];
	}

	/** Keeps the picture centred where it is smaller than the view and its edges on the view's edges otherwise. */
	private void keepInside() {
		Drawable d = getDrawable();
		if (d == null) {
			return;
		}
		RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		mMatrix.mapRect(r);
		// E.g. in a view 1000 wide, a picture 1600 wide with left at 100 moves by -100, and one
		// whose right ends at 900 moves by +100; a picture 800 wide is centred, its left landing
		// at 100.
		float dx = r.width() <= getWidth() ? (getWidth() - r.width()) / 2 - r.left
				: (r.left > 0 ? -r.left : (r.right < getWidth() ? getWidth() - r.right : 0));
		float dy = r.height() <= getHeight() ? (getHeight() - r.height()) / 2 - r.top
				: (r.top > 0 ? -r.top : (r.bottom < getHeight() ? getHeight() - r.bottom : 0));
		mMatrix.postTranslate(dx, dy);
		setImageMatrix(mMatrix);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mScaleDetector.onTouchEvent(event);
		mGestureDetector.onTouchEvent(event);
		// The 1% margin treats float error after zooming back to the fit scale as not zoomed, so
		// at 1x there is no panning and no drag callback.
		boolean zoomed = currentScale() > mBaseScale * 1.01f;
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mLastX = event.getX();
			mLastY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// No panning during a pinch, so the picture isn't moved by both the focal-point
			// scaling and the finger delta.
			if (zoomed && !mScaleDetector.isInProgress()) {
				// startDrag fires once per gesture, before the first pan step.
				if (!mDragging && mMovingListener != null) {
					mMovingListener.startDrag();
				}
				mDragging = true;
				mMatrix.postTranslate(event.getX() - mLastX, event.getY() - mLastY);
				keepInside();
			}
			mLastX = event.getX();
			mLastY = event.getY();
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// When a finger lifts, the pan carries on from a pointer that stays down, so the next
			// move doesn't jump; if pointer 0 lifted, pointer 1 is used, otherwise pointer 0.
			int keep = event.getActionIndex() == 0 ? 1 : 0;
			mLastX = event.getX(keep);
			mLastY = event.getY(keep);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mDragging && mMovingListener != null) {
				mMovingListener.stopDrag();
			}
			mDragging = false;
			break;
		default:
			break;
		}
		// Always consumes the event, so the detectors see the whole gesture from ACTION_DOWN on.
		return true;
	}
}
