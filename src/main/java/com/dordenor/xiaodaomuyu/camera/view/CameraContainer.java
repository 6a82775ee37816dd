/*
 * Stacks three children in a FrameLayout, in drawing order: a full-size CameraView, a full-size
 * watermark overlay above it, and a vertical seek bar on the right edge. At construction the
 * overlay gets the watermark last saved in MyConfig, either saved text drawn to a bitmap or an
 * image file, with the saved alpha applied. Most public methods pass their call straight to the
 * CameraView. takePicture decodes the JPEG, restarts the preview and hands the bitmap to the
 * listener twice: once alone and once together with the overlay view.
 */
package com.dordenor.xiaodaomuyu.camera.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.dordenor.xiaodaomuyu.ui.view.ImgWaterMarkImageView;
import com.syvolin.manager.CoverImageManager;
import com.dordenor.xiaodaomuyu.ui.view.VerticalSeekBar;
import com.dordenor.xiaodaomuyu.utils.DpiHelper;
import com.dordenor.xiaodaomuyu.utils.ImageUtil;
import com.dordenor.xiaodaomuyu.utils.MyConfig;

import java.util.List;

/**
 * The camera screen's centre: the preview, the watermark overlay (starting with the saved
 * watermark) and the vertical alpha bar. It takes the picture and hands the photo back.
 */
public class CameraContainer extends FrameLayout {
	private final CameraView mCameraView;
	private final ImgWaterMarkImageView mWaterMarkImageView;
	private final VerticalSeekBar mAlphaSeekBar;
	private String mRootPath;

	public interface TakePictureListener {
		void onTakePictureEnd(Bitmap thumBitmap);

		void onAnimtionEnd(Bitmap bm, boolean isVideo);

		void onTakePictureWithWatermarkEnd(ImgWaterMarkImageView watermarkView, Bitmap bm);
	}

	public CameraContainer(Context context) {
		this(context, null);
	}

	public CameraContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The bar measures 40 by 200 multiplied by dpi, so a dpi of 2.0 gives 80 by 400 pixels.
		float dpi = DpiHelper.getDpi(context);
		mCameraView = new CameraView(context);
		addView(mCameraView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mWaterMarkImageView = new ImgWaterMarkImageView(context);
		addView(mWaterMarkImageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mAlphaSeekBar = new VerticalSeekBar(context);
		// Progress runs from 0 to 100.
		mAlphaSeekBar.setMax(100);
		addView(mAlphaSeekBar, new LayoutParams((int) (40 * dpi), (int) (200 * dpi), Gravity.RIGHT | Gravity.CENTER_VERTICAL));
		// isInEditMode is true inside a layout editor; there MyConfig and the watermark files are
		// not read and the overlay stays empty.
		if (!isInEditMode()) {
			mWaterMarkImageView.setWaterMarkBitamp(savedWatermark(context, dpi));
		}
	}

	/** The watermark chosen last time: the text, or the picture (or sticker) at the saved path. */
	private static Bitmap savedWatermark(Context context, float dpi) {
		// The saved type picks the source. WORD renders the saved text with the saved colours,
		// alpha and typeface, and passes 5, 2, 2 and the shadow colour as the float array.
		if (MyConfig.getDefaultWatermarkWatermarkType(context) == MyConfig.WATERMARK_TYPE_WORD) {
			return ImageUtil.createBitmapFromBitmap(MyConfig.getDefaultWatermarkColor(context),
					MyConfig.getDefaultWatermarkBackgroundColor(context),
					new float[] { 5.0F, 2.0F, 2.0F, MyConfig.getDefaultWatermarkShadowColor(context) },
					MyConfig.getDefaultWatermarkText(context), MyConfig.getDefaultWatermarkAlpha(context),
					MyConfig.getDefaultTypeface(context), null, dpi);
		}
		String path = MyConfig.getDefaultWatermarkPath(context);
		// STICK paths go through CoverImageManager.getStickEncrypt, and every other type is
		// decoded as a plain image file. getTransparentBitmap then applies the saved alpha to
		// either result.
		Bitmap source = MyConfig.getDefaultWatermarkWatermarkType(context) == MyConfig.WATERMARK_TYPE_STICK
				? CoverImageManager.getStickEncrypt(path) : BitmapFactory.decodeFile(path);
		return ImageUtil.getTransparentBitmap(source, MyConfig.getDefaultWatermarkAlpha(context));
	}

	public VerticalSeekBar getVerticalAlphaSeekBar() {
		return mAlphaSeekBar;
	}

	public ImgWaterMarkImageView getWaterMarkImageView() {
		return mWaterMarkImageView;
	}

	public void setRootPath(String rootPath) {
		mRootPath = rootPath;
	}

	public void onCameraFocus(MotionEvent event) {
		// Only ACTION_UP triggers focusing, so one tap focuses once rather than once per move
		// event.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			mCameraView.autoFocus();
		}
	}

	public void setFlashMode(CameraView.FlashMode flashMode) {
		mCameraView.setFlashMode(flashMode);
	}

	public CameraView.FlashMode getFlashMode() {
		return mCameraView.getFlashMode();
	}

	public void switchCamera() {
		mCameraView.switchCamera();
	}

	public List<Camera.Size> getPictureSizeList() {
		return mCameraView.getPictureSizeList();
	}

	public void setSelectedsize(Camera.Size size) {
		mCameraView.setSelectedSize(size);
	}

	/** Takes a picture; the listener gets the photo. False when no camera is open. */
	public boolean takePicture(final TakePictureListener listener) {
		// The boolean from CameraView comes back at once. The callback runs later, when the camera
		// delivers the JPEG bytes.
		return mCameraView.takePicture(new Camera.PictureCallback() {
			@Override
			public void onPictureTaken(byte[] data, Camera camera) {
				// A null JPEG gives a null photo, and that null still reaches both listener
				// methods.
				Bitmap photo = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
				// The camera stops its preview after taking a picture, so the preview is restarted
				// before the listener runs.
				mCameraView.restartPreview();
				listener.onTakePictureEnd(photo);
				listener.onTakePictureWithWatermarkEnd(mWaterMarkImageView, photo);
			}
		});
	}
}
