/*
 * Works at two scales: touches paint into mMaskBitmap, which matches the scaled display copy, and
 * pressDealMat stretches that mask to the full-size mBackgroundBitmap before repainting. Every
 * setBackgroundBitmap, including the one pressDealMat makes with its result, replaces the mask
 * with an empty one, so strokes apply to one pass only. The view must sit in an InpaintActivity,
 * since pressDealMat casts its context to reach FindFeatures.
 */
package com.welvevia.kuaiqu.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.dordenor.xiaodaomuyu.utils.BitmapUtil;
import com.dordenor.xiaodaomuyu.utils.MyTimeUtils;
import com.welvevia.kuaiqu.data.AllConstanceData;
import com.welvevia.kuaiqu.ui.InpaintActivity;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

/**
 * The picture of the remove-an-object screen: the user paints over what is to go (shown in
 * translucent red), pressDealMat fills the painted part from its surroundings through the native
 * repaint library (InpaintActivity.FindFeatures on the picture and the mask, as OpenCV Mats), and
 * pressSaveMat writes the full-size result into a folder.
 */
public class PaintMatMaskDrawView extends AbstractDrawView {
	/**
	 * Stroke width in pixels of the scaled picture, so the same pen size covers more of a larger
	 * original.
	 */
	private int mPenSize = 20;
	/** The painted mask, the size of the shown (scaled) picture: white where painted. */
	private Bitmap mMaskBitmap;
	private Canvas mMaskCanvas;
	private final Path mPath = new Path();
	private final Paint mMaskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mOverlayPaint = new Paint();

	public PaintMatMaskDrawView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mMaskPaint.setColor(0xFFFFFFFF);
		mMaskPaint.setStyle(Paint.Style.STROKE);
		mMaskPaint.setStrokeCap(Paint.Cap.ROUND);
		mMaskPaint.setStrokeJoin(Paint.Join.ROUND);
		mOverlayPaint.setAlpha(0x88);
		// SRC_IN against red turns every painted (opaque white) mask pixel red and leaves empty
		// pixels clear, and alpha 0x88 shows the result at about half opacity.
		mOverlayPaint.setColorFilter(new android.graphics.PorterDuffColorFilter(0xFFFF0000, android.graphics.PorterDuff.Mode.SRC_IN));
	}

	public int getPenSize() {
		return mPenSize;
	}

	public void setPenSize(int size) {
		mPenSize = Math.max(1, size);
	}

	@Override
	public void setBackgroundBitmap(Bitmap bitmap, SHOW_TYPE needScale, POSITION position) {
		super.setBackgroundBitmap(bitmap, needScale, position);
		clearMask();
	}

	private void clearMask() {
		if (currentBackgroundBitmap == null) {
			mMaskBitmap = null;
			return;
		}
		// A new ARGB_8888 bitmap starts fully transparent, which hasMask reads as unpainted.
		mMaskBitmap = Bitmap.createBitmap(currentBackgroundBitmap.getWidth(), currentBackgroundBitmap.getHeight(), Bitmap.Config.ARGB_8888);
		mMaskCanvas = new Canvas(mMaskBitmap);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (currentBackgroundBitmap == null) {
			return;
		}
		canvas.drawBitmap(currentBackgroundBitmap, currentDrawPoint.x, currentDrawPoint.y, mPaint);
		// Drawn at the same point as the picture, so mask pixels line up with picture pixels.
		canvas.drawBitmap(mMaskBitmap, currentDrawPoint.x, currentDrawPoint.y, mOverlayPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mMaskBitmap == null) {
			return false;
		}
		// Touches are shifted into the picture's own coordinates; e.g. with the picture drawn at
		// (0, 555), a touch at y 600 paints mask row 45.
		float x = event.getX() - currentDrawPoint.x, y = event.getY() - currentDrawPoint.y;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mPath.reset();
			mPath.moveTo(x, y);
			// The zero-length segment makes a single tap leave a round dot.
			mPath.lineTo(x, y);
			break;
		case MotionEvent.ACTION_MOVE:
			mPath.lineTo(x, y);
			break;
		default:
			break;
		}
		// The whole path of the current stroke is drawn again on every event, ACTION_UP included,
		// using the pen size in force at that moment.
		mMaskPaint.setStrokeWidth(mPenSize);
		mMaskCanvas.drawPath(mPath, mMaskPaint);
		invalidate();
		return true;
	}

	/** Whether any of the picture is painted over. */
	public boolean hasMask() {
		if (mMaskBitmap == null) {
			return false;
		}
		int w = mMaskBitmap.getWidth(), h = mMaskBitmap.getHeight();
		// Reads the whole mask into one array and returns at the first non-zero pixel; a 1080x810
		// mask takes 874,800 ints.
		int[] pixels = new int[w * h];
		mMaskBitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		for (int p : pixels) {
			if (p != 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Fills the painted part of the full-size picture from its surroundings, then shows the result
	 * with an empty mask. Needs OpenCV's and the repaint library's native code.
	 */
	public void pressDealMat() {
		if (mBackgroundBitmap == null || !hasMask()) {
			return;
		}
		Bitmap picture = mBackgroundBitmap.copy(Bitmap.Config.ARGB_8888, true);
		// Filtering is off, so the stretch adds no blended values between painted and empty
		// pixels.
		Bitmap fullMask = Bitmap.createScaledBitmap(mMaskBitmap, picture.getWidth(), picture.getHeight(), false);
		Mat mat = new Mat();
		Mat maskRgba = new Mat();
		Mat mask = new Mat();
		Utils.bitmapToMat(picture, mat);
		Utils.bitmapToMat(fullMask, maskRgba);
		// The grey conversion gives a single-channel mask in which painted white pixels are
		// non-zero and empty transparent pixels are zero.
		Imgproc.cvtColor(maskRgba, mask, Imgproc.COLOR_RGBA2GRAY);
		((InpaintActivity) getContext()).FindFeatures(mat.getNativeObjAddr(), mask.getNativeObjAddr());
		Utils.matToBitmap(mat, picture);
		mat.release();
		maskRgba.release();
		mask.release();
		// Shows the result as the new original, which rescales it and, through the override above,
		// clears the mask.
		setBackgroundBitmap(picture, currentType, currentPosition);
	}

	/** Writes the full-size picture as PNG into dir; false when there is none or it can't be written. */
	public boolean pressSaveMat(String dir) {
		if (mBackgroundBitmap == null) {
			return false;
		}
		// Saves the full-size original rather than the scaled display copy, under a name made of
		// APP_TAG, the current time string and .png.
		return BitmapUtil.saveBitmap(mBackgroundBitmap, dir, AllConstanceData.APP_TAG + MyTimeUtils.getNowDateString() + ".png");
	}
}
