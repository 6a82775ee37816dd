/*
 * Drives the legacy android.hardware.Camera from a SurfaceView. The camera is opened on attach and
 * released on detach, and the preview runs only while both the camera and a valid surface exist.
 * openCamera and surfaceCreated can each start the preview, so whichever of them comes second
 * connects camera and surface. Flash mode and picture size are kept in fields and pushed to the
 * camera by applyParameters after every open or change, so they carry over a camera switch.
 */
package com.dordenor.xiaodaomuyu.camera.view;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.util.List;

/**
 * The camera preview: opens the camera while the view is attached, shows its preview on the
 * surface, and takes pictures with the chosen flash mode and picture size.
 */
public class CameraView extends SurfaceView implements SurfaceHolder.Callback {
	/** Stored by its ordinal, so the order stays. */
	public enum FlashMode {
		ON, OFF, AUTO, TORCH
	}

	/**
	 * Null whenever no camera is open: before attach, after detach, or when Camera.open threw.
	 * Public methods check it, either directly or through applyParameters.
	 */
	private Camera mCamera;
	private int mCameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
	/**
	 * The default is ON, and applyParameters sets it only where the camera lists it as supported.
	 */
	private FlashMode mFlashMode = FlashMode.ON;
	/**
	 * Null until setSelectedSize is called; until then the camera keeps its own default picture
	 * size.
	 */
	private Camera.Size mPictureSize;

	public CameraView(Context context) {
		this(context, null);
	}

	public CameraView(Context context, AttributeSet attrs) {
		super(context, attrs);
		getHolder().addCallback(this);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		openCamera();
	}

	@Override
	protected void onDetachedFromWindow() {
		releaseCamera();
		super.onDetachedFromWindow();
	}

	private void openCamera() {
		// A camera that is already open is kept rather than opened a second time.
		if (mCamera != null) {
			return;
		}
		try {
			mCamera = Camera.open(mCameraId);
		} catch (RuntimeException e) {
			mCamera = null;
			return;
		}
		applyParameters();
		// If the surface is not ready yet, surfaceCreated starts the preview later.
		if (getHolder().getSurface() != null && getHolder().getSurface().isValid()) {
			startPreview(getHolder());
		}
	}

	private void releaseCamera() {
		if (mCamera != null) {
			// The preview is stopped before release. mCamera is set to null so that the next
			// attach or switch opens a fresh camera.
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	private void startPreview(SurfaceHolder holder) {
		try {
			mCamera.setPreviewDisplay(holder);
			mCamera.startPreview();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void applyParameters() {
		if (mCamera == null) {
			return;
		}
		Camera.Parameters parameters = mCamera.getParameters();
		// Maps the enum to the Parameters constant; any value other than ON, OFF or AUTO becomes
		// TORCH.
		String mode = mFlashMode == FlashMode.ON ? Camera.Parameters.FLASH_MODE_ON
				: mFlashMode == FlashMode.OFF ? Camera.Parameters.FLASH_MODE_OFF
						: mFlashMode == FlashMode.AUTO ? Camera.Parameters.FLASH_MODE_AUTO : Camera.Parameters.FLASH_MODE_TORCH;
		List<String> flashModes = parameters.getSupportedFlashModes();
		// A mode the camera does not list, or a camera with no flash list at all, leaves the flash
		// setting unchanged instead of passing an unsupported value to setParameters.
		if (flashModes != null && flashModes.contains(mode)) {
			parameters.setFlashMode(mode);
		}
		List<Camera.Size> pictureSizes = parameters.getSupportedPictureSizes();
		// contains relies on Camera.Size equality by width and height, so a size taken from the
		// other camera's list still applies when the same dimensions are listed here.
		if (mPictureSize != null && pictureSizes != null && pictureSizes.contains(mPictureSize)) {
			parameters.setPictureSize(mPictureSize.width, mPictureSize.height);
		}
		mCamera.setParameters(parameters);
	}

	public FlashMode getFlashMode() {
		return mFlashMode;
	}

	public void setFlashMode(FlashMode flashMode) {
		mFlashMode = flashMode;
		applyParameters();
	}

	public List<Camera.Size> getPictureSizeList() {
		// Without an open camera an empty list comes back instead of null.
		return mCamera == null ? new java.util.ArrayList<Camera.Size>() : mCamera.getParameters().getSupportedPictureSizes();
	}

	public void setSelectedSize(Camera.Size size) {
		mPictureSize = size;
		applyParameters();
	}

	public void switchCamera() {
		// With fewer than two cameras the call does nothing and the current camera stays open.
		if (Camera.getNumberOfCameras() < 2) {
			return;
		}
		releaseCamera();
		// Toggles between the two CAMERA_FACING constants, which are used as camera ids.
		// openCamera then reapplies flash and size, and restarts the preview if the surface is
		// valid.
		mCameraId = mCameraId == Camera.CameraInfo.CAMERA_FACING_BACK ? Camera.CameraInfo.CAMERA_FACING_FRONT
				: Camera.CameraInfo.CAMERA_FACING_BACK;
		openCamera();
	}

	public void autoFocus() {
		if (mCamera != null) {
			try {
				// The callback is null, so the focus result is not reported.
				mCamera.autoFocus(null);
			} catch (RuntimeException e) {
				// focusing is not supported by every camera
			}
		}
	}

	/** False when no camera is open. */
	public boolean takePicture(Camera.PictureCallback jpegCallback) {
		if (mCamera == null) {
			return false;
		}
		// Only the JPEG callback is passed; the shutter and raw callbacks are null.
		mCamera.takePicture(null, null, jpegCallback);
		return true;
	}

	/** Starts the preview again after a picture. */
	public void restartPreview() {
		if (mCamera != null) {
			mCamera.startPreview();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (mCamera != null) {
			startPreview(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Only the preview stops and the camera stays open; surfaceCreated restarts the preview
		// when a new surface arrives.
		if (mCamera != null) {
			mCamera.stopPreview();
		}
	}
}
