// Stand-in for wysaid's org.wysaid.view.CameraGLSurfaceView (a GL camera preview with CGE filters; the
// native renderer is not here): it opens the camera through CameraInstance, keeps the filter settings,
// draws no preview, and a capture hands back a plain bitmap of the chosen picture size.
package org.wysaid.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

import org.wysaid.camera.CameraInstance;
import org.wysaid.nativePort.CGEFrameRecorder;

public class CameraGLSurfaceView extends GLSurfaceView {

    public interface TakePictureCallback {
        /** The filtered picture, or null if none could be taken. */
        void takePictureOK(Bitmap bmp);
    }

    public interface ReleaseOKCallback {
        void okay();
    }

    private static final int DEFAULT_WIDTH = 640;
    private static final int DEFAULT_HEIGHT = 480;

    private boolean backForward = true;
    private String filterConfig = "";
    private float filterIntensity = 1.0f;
    private final CGEFrameRecorder recorder = new CGEFrameRecorder();

    public CameraGLSurfaceView(Context context) {
        super(context);
    }

    public CameraGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CameraInstance cameraInstance() {
        return CameraInstance.getInstance();
    }

    public CGEFrameRecorder getRecorder() {
        return recorder;
    }

    /** Chooses the back (true) or front camera for the next opening. */
    public void presetCameraForward(boolean isBackForward) {
        backForward = isBackForward;
    }

    public boolean isCameraBackForward() {
        return backForward;
    }

    public void switchCamera() {
        backForward = !backForward;
        cameraInstance().tryOpenCamera(backForward);
    }

    public void setFilterWithConfig(String config) {
        filterConfig = config;
    }

    public void setFilterIntensity(float intensity) {
        filterIntensity = intensity;
    }

    public boolean setFlashLightMode(String mode) {
        return backForward && cameraInstance().setFlashMode(mode);
    }

    public void switchCameraSizeSize(Size pictureSize, Size previewSize) {
        cameraInstance().setPictureAndPreviewSize(pictureSize, previewSize);
    }

    public void focusAtPoint(float x, float y, Camera.AutoFocusCallback callback) {
        Camera camera = cameraInstance().getCameraDevice();
        try {
            // x and y are ignored, and the camera focuses over its current area, unlike wysaid's
            // view, which focuses at the touched point.
            camera.autoFocus(callback);
        } catch (RuntimeException e) {
            if (callback != null) {
                callback.onAutoFocus(false, camera);
            }
        }
    }

    /** Takes a picture: a plain bitmap of the current picture size (no preview is rendered here). */
    public void takePicture(TakePictureCallback callback, Camera.ShutterCallback shutterCallback,
            String config, float intensity, boolean isFrontMirror) {
        if (shutterCallback != null) {
            shutterCallback.onShutter();
        }
        Size size = cameraInstance().getPictureSize();
        int width = size != null ? size.width : DEFAULT_WIDTH;
        int height = size != null ? size.height : DEFAULT_HEIGHT;
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // config, intensity and isFrontMirror are ignored and the bitmap is solid gray, unlike
        // wysaid's view, which hands back the camera frame with the filter applied.
        bmp.eraseColor(Color.GRAY);
        callback.takePictureOK(bmp);
    }

    public void release(ReleaseOKCallback callback) {
        recorder.setNativeFilter(0);
        if (callback != null) {
            callback.okay();
        }
    }

    /** There is no GL thread: the event runs on the view's thread. */
    @Override
    public void queueEvent(Runnable r) {
        post(r);
    }

    @Override
    public void onResume() {
        cameraInstance().tryOpenCamera(backForward);
    }

    @Override
    public void onPause() {
        cameraInstance().stopCamera();
    }

    // No renderer is set, so the surface callbacks must not reach GLSurfaceView's (absent) GL thread.
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    public void surfaceRedrawNeeded(SurfaceHolder holder) {
    }

    @Override
    public void surfaceRedrawNeededAsync(SurfaceHolder holder, Runnable finishDrawing) {
        finishDrawing.run();
    }
}
