/*
 * Keeps the watermark's placement as a centre point, a scale and a rotation in degrees. onDraw
 * applies them around the centre. Two-finger moves change the scale and rotation, and one-finger
 * moves shift the centre. mViewWidth and mViewHeight follow the drawable's bounds times the scale,
 * and the tap test on release uses them as an unrotated box around the centre.
 */
package pl.droidsonroids.gif;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The app's own watermark view (not part of android-gif-drawable): it draws a watermark drawable,
 * which may be an animated GifDrawable, around a centre point. When editable, one finger moves
 * it and two fingers scale and turn it. mViewWidth and mViewHeight hold its shown size.
 */
public class GifWatermarkImageView extends View {
	public int mViewWidth;
	public int mViewHeight;

	private Drawable mWaterMarkDrawable;
	private PointF mCenterPoint = new PointF();
	private float mScale = 1.0F;
	private float mDegree = 0;
	private boolean mEditable;
	private int mFramePadding;
	private final Paint mFramePaint = new Paint();

	private float mLastX, mLastY, mLastDistance, mLastAngle;
	private float mDownX, mDownY;
	private com.dordenor.xiaodaomuyu.ui.view.ImgWaterMarkImageView.OnWaterMarkViewTouchListener mTouchListener;

	/** A tap on the watermark goes to onTouchInTheWaterMark, other touches to onWaterMarkViewTouchEvent. */
	public void setOnWaterMarkViewTouchListener(
			com.dordenor.xiaodaomuyu.ui.view.ImgWaterMarkImageView.OnWaterMarkViewTouchListener listener) {
		mTouchListener = listener;
	}

	public GifWatermarkImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mFramePaint.setStyle(Paint.Style.STROKE);
		mFramePaint.setColor(Color.WHITE);
		mFramePaint.setStrokeWidth(2);
	}

	public void setWaterMarkDrawable(Drawable drawable) {
		if (mWaterMarkDrawable != null) {
			// The old drawable is detached, so its updates no longer invalidate this view.
			mWaterMarkDrawable.setCallback(null);
		}
		mWaterMarkDrawable = drawable;
		if (drawable != null) {
			drawable.setCallback(this);
			// The bounds are the intrinsic size, at least 1 px each way, because a drawable
			// without an intrinsic size reports -1.
			drawable.setBounds(0, 0, Math.max(1, drawable.getIntrinsicWidth()), Math.max(1, drawable.getIntrinsicHeight()));
		}
		updateSize();
		invalidate();
	}

	public Drawable getWaterMarkDrawable() {
		return mWaterMarkDrawable;
	}

	public void setCenterPoint(PointF point) {
		// The point is copied, so later drags that offset mCenterPoint never move the caller's
		// object. getCenterPoint, by contrast, returns the live point.
		mCenterPoint = new PointF(point.x, point.y);
		invalidate();
	}

	public PointF getCenterPoint() {
		return mCenterPoint;
	}

	public void setEditable(boolean editable) {
		mEditable = editable;
		invalidate();
	}

	public void setFramePadding(int padding) {
		mFramePadding = padding;
		invalidate();
	}

	/** The scale and turn that map the watermark's own pixels to the shown ones, times scale. */
	public Matrix getWaterMarkMatrix(float scale) {
		Matrix matrix = new Matrix();
		// Scale comes before rotation, both about the origin, which is the same mapping onDraw
		// gives the drawable apart from the move to the centre.
		matrix.postScale(mScale * scale, mScale * scale);
		matrix.postRotate(mDegree);
		return matrix;
	}

	private void updateSize() {
		if (mWaterMarkDrawable != null) {
			mViewWidth = (int) (mWaterMarkDrawable.getBounds().width() * mScale);
			mViewHeight = (int) (mWaterMarkDrawable.getBounds().height() * mScale);
		}
	}

	@Override
	protected boolean verifyDrawable(Drawable who) {
		// Accepting the watermark here lets its invalidateSelf calls, such as an animated GIF's
		// frame changes, redraw this view.
		return who == mWaterMarkDrawable || super.verifyDrawable(who);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mWaterMarkDrawable == null) {
			return;
		}
		canvas.save();
		canvas.translate(mCenterPoint.x, mCenterPoint.y);
		canvas.rotate(mDegree);
		canvas.scale(mScale, mScale);
		float w = mWaterMarkDrawable.getBounds().width();
		float h = mWaterMarkDrawable.getBounds().height();
		// Shifting by half the bounds puts the drawable's middle on the centre point, so scaling
		// and rotation happen around that point.
		canvas.translate(-w / 2, -h / 2);
		mWaterMarkDrawable.draw(canvas);
		if (mEditable) {
			// Dividing by the scale keeps the frame's gap at mFramePadding screen pixels after the
			// canvas scale.
			float p = mFramePadding / mScale;
			canvas.drawRect(-p, -p, w + p, h + p, mFramePaint);
		}
		canvas.restore();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!mEditable) {
			// Returning false leaves the gesture to views beneath while the watermark is not
			// editable.
			return false;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mLastX = mDownX = event.getX();
			mLastY = mDownY = event.getY();
			break;
		case MotionEvent.ACTION_UP:
			if (mTouchListener != null) {
				// A release within 10 px of the press on both axes counts as a tap.
				boolean tap = Math.abs(event.getX() - mDownX) < 10 && Math.abs(event.getY() - mDownY) < 10;
				if (tap && Math.abs(event.getX() - mCenterPoint.x) <= mViewWidth / 2f
						&& Math.abs(event.getY() - mCenterPoint.y) <= mViewHeight / 2f) {
					mTouchListener.onTouchInTheWaterMark();
				} else {
					mTouchListener.onWaterMarkViewTouchEvent(event);
				}
			}
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			mLastDistance = distance(event);
			mLastAngle = angle(event);
			break;
		case MotionEvent.ACTION_MOVE:
			if (event.getPointerCount() >= 2) {
				float d = distance(event);
				float a = angle(event);
				if (mLastDistance > 0) {
					// The scale follows the change in finger distance, with a floor of 0.1.
					// Fingers moving from 100 to 150 px apart take a scale of 1.0 to 1.5.
					mScale = Math.max(0.1F, mScale * d / mLastDistance);
				}
				// The rotation adds the change in the angle of the line between the first two
				// fingers.
				mDegree += a - mLastAngle;
				mLastDistance = d;
				mLastAngle = a;
				updateSize();
			} else {
				mCenterPoint.offset(event.getX() - mLastX, event.getY() - mLastY);
				mLastX = event.getX();
				mLastY = event.getY();
			}
			invalidate();
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// The anchor moves to the finger that stays, so the next one-finger move does not jump
			// by the gap between the fingers.
			int keep = event.getActionIndex() == 0 ? 1 : 0;
			mLastX = event.getX(keep);
			mLastY = event.getY(keep);
			break;
		default:
			break;
		}
		return true;
	}

	private static float distance(MotionEvent e) {
		return (float) Math.hypot(e.getX(0) - e.getX(1), e.getY(0) - e.getY(1));
	}

	private static float angle(MotionEvent e) {
		return (float) Math.toDegrees(Math.atan2(e.getY(1) - e.getY(0), e.getX(1) - e.getX(0)));
	}
}
