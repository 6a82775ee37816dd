package com.welvevia.kuaiqu.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows a picture fitted to the view with a crop frame over it. Dragging inside the frame moves
 * it, dragging near a corner resizes it; a round frame stays square. The frame is kept in the
 * picture's own pixels, so getCroppedBitmap doesn't depend on the view's size.
 */
public class CropImageView extends View {
	private static final float MIN_SIDE = 20;

	private Bitmap mBitmap;
	private boolean mCircle;
	/** The frame in picture pixels. */
	private final RectF mCrop = new RectF();
	private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mShadePaint = new Paint();
	private float mScale = 1, mLeft, mTop;
	private float mLastX, mLastY;
	private int mCorner = -1; // -1 none, 0..3 top-left, top-right, bottom-right, bottom-left, 4 move

	public CropImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mBorderPaint.setColor(Color.WHITE);
		mBorderPaint.setStyle(Paint.Style.STROKE);
		mBorderPaint.setStrokeWidth(3);
		mShadePaint.setColor(0x88000000);
	}

	/** Shows the picture with a frame of 80% of its size (a square for a round crop) in its middle. */
	public void setImage(Bitmap bitmap, boolean circle) {
		mBitmap = bitmap;
		mCircle = circle;
		float w = bitmap.getWidth() * 0.8f, h = bitmap.getHeight() * 0.8f;
		if (circle) {
			w = h = Math.min(w, h);
		}
		mCrop.set((bitmap.getWidth() - w) / 2, (bitmap.getHeight() - h) / 2, (bitmap.getWidth() + w) / 2, (bitmap.getHeight() + h) / 2);
		invalidate();
	}

	public RectF getCropRect() {
		return new RectF(mCrop);
	}

	/** The picture inside the frame; for a round crop everything outside the circle is transparent. */
	public Bitmap getCroppedBitmap() {
		int x = Math.round(mCrop.left), y = Math.round(mCrop.top);
		int w = Math.max(1, Math.min(Math.round(mCrop.width()), mBitmap.getWidth() - x));
		int h = Math.max(1, Math.min(Math.round(mCrop.height()), mBitmap.getHeight() - y));
		Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		if (mCircle) {
			Path circle = new Path();
			circle.addOval(new RectF(0, 0, w, h), Path.Direction.CW);
			canvas.clipPath(circle);
		}
		canvas.drawBitmap(mBitmap, -x, -y, paint);
		return out;
	}

	private void layoutImage() {
		mScale = Math.min((float) getWidth() / mBitmap.getWidth(), (float) getHeight() / mBitmap.getHeight());
		mLeft = (getWidth() - mBitmap.getWidth() * mScale) / 2;
		mTop = (getHeight() - mBitmap.getHeight() * mScale) / 2;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mBitmap == null || getWidth() == 0) {
			return;
		}
		layoutImage();
		RectF dst = new RectF(mLeft, mTop, mLeft + mBitmap.getWidth() * mScale, mTop + mBitmap.getHeight() * mScale);
		canvas.drawBitmap(mBitmap, null, dst, null);
		RectF frame = new RectF(mLeft + mCrop.left * mScale, mTop + mCrop.top * mScale,
				mLeft + mCrop.right * mScale, mTop + mCrop.bottom * mScale);
		canvas.drawRect(dst.left, dst.top, dst.right, frame.top, mShadePaint);
		canvas.drawRect(dst.left, frame.bottom, dst.right, dst.bottom, mShadePaint);
		canvas.drawRect(dst.left, frame.top, frame.left, frame.bottom, mShadePaint);
		canvas.drawRect(frame.right, frame.top, dst.right, frame.bottom, mShadePaint);
		if (mCircle) {
			canvas.drawOval(frame, mBorderPaint);
		}
		canvas.drawRect(frame, mBorderPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mBitmap == null || getWidth() == 0) {
			return false;
		}
		layoutImage();
		// the touch in picture pixels
		float x = (event.getX() - mLeft) / mScale, y = (event.getY() - mTop) / mScale;
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mCorner = hit(x, y, 40 / mScale);
			mLastX = x;
			mLastY = y;
			return mCorner >= 0;
		case MotionEvent.ACTION_MOVE:
			if (mCorner == 4) {
				float dx = Math.max(-mCrop.left, Math.min(x - mLastX, mBitmap.getWidth() - mCrop.right));
				float dy = Math.max(-mCrop.top, Math.min(y - mLastY, mBitmap.getHeight() - mCrop.bottom));
				mCrop.offset(dx, dy);
			} else if (mCorner >= 0) {
				resize(Math.max(0, Math.min(x, mBitmap.getWidth())), Math.max(0, Math.min(y, mBitmap.getHeight())));
			}
			mLastX = x;
			mLastY = y;
			invalidate();
			return true;
		default:
			mCorner = -1;
			return true;
		}
	}

	private int hit(float x, float y, float slop) {
		float[][] corners = { { mCrop.left, mCrop.top }, { mCrop.right, mCrop.top }, { mCrop.right, mCrop.bottom }, { mCrop.left, mCrop.bottom } };
		for (int i = 0; i < 4; i++) {
			if (Math.abs(x - corners[i][0]) < slop && Math.abs(y - corners[i][1]) < slop) {
				return i;
			}
		}
		return mCrop.contains(x, y) ? 4 : -1;
	}

	/** Moves the dragged corner to (x, y); the opposite corner stays. */
	private void resize(float x, float y) {
		float ax = (mCorner == 0 || mCorner == 3) ? mCrop.right : mCrop.left;
		float ay = (mCorner == 0 || mCorner == 1) ? mCrop.bottom : mCrop.top;
		float w = Math.max(MIN_SIDE, Math.abs(x - ax)), h = Math.max(MIN_SIDE, Math.abs(y - ay));
		if (mCircle) {
			w = h = Math.min(w, h);
		}
		float left = x < ax ? ax - w : ax, top = y < ay ? ay - h : ay;
		mCrop.set(Math.max(0, left), Math.max(0, top), Math.min(mBitmap.getWidth(), left + w), Math.min(mBitmap.getHeight(), top + h));
	}
}
