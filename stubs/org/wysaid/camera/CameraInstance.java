// Stand-in for wysaid's org.wysaid.camera.CameraInstance: the one android.hardware.Camera the filter view
// uses, with its sizes, focus and flash settings (no GL preview is drawn from it).
package org.wysaid.camera;

import android.hardware.Camera;
import android.hardware.Camera.Size;

import java.util.ArrayList;
import java.util.List;

public class CameraInstance {
    private static CameraInstance instance;
    private Camera camera;

    public static synchronized CameraInstance getInstance() {
        if (instance == null) {
            instance = new CameraInstance();
        }
        return instance;
    }

    /** Opens the back or front camera; false if there is none or it can't be had. */
    public synchronized boolean tryOpenCamera(boolean back) {
        stopCamera();
        try {
            int id = -1;
            Camera.CameraInfo info = new Camera.CameraInfo();
            for (int i = 0; i < Camera.getNumberOfCameras() && id < 0; i++) {
                Camera.getCameraInfo(i, info);
                if ((info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) == back) {
                    id = i;
                }
            }
            camera = id >= 0 ? Camera.open(id) : Camera.open();
        } catch (RuntimeException e) {
            camera = null;
        }
        return camera != null;
    }

    public synchronized Camera getCameraDevice() {
        return camera;
    }

    public synchronized void stopCamera() {
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    private Camera.Parameters parameters() {
        try {
            return camera == null ? null : camera.getParameters();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Applies a parameter change; false if the camera refused it or is not open. */
    synchronized boolean apply(Camera.Parameters params) {
        try {
            camera.setParameters(params);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    public synchronized void setFocusMode(String focusMode) {
        Camera.Parameters params = parameters();
        if (params != null && params.getSupportedFocusModes() != null
                && params.getSupportedFocusModes().contains(focusMode)) {
            params.setFocusMode(focusMode);
            apply(params);
        }
    }

    public synchronized boolean setFlashMode(String flashMode) {
        Camera.Parameters params = parameters();
        if (params == null || params.getSupportedFlashModes() == null
                || !params.getSupportedFlashModes().contains(flashMode)) {
            return false;
        }
        params.setFlashMode(flashMode);
        return apply(params);
    }

    public synchronized boolean setPictureAndPreviewSize(Size picture, Size preview) {
        Camera.Parameters params = parameters();
        if (params == null) {
            return false;
        }
        if (picture != null) {
            params.setPictureSize(picture.width, picture.height);
        }
        if (preview != null) {
            params.setPreviewSize(preview.width, preview.height);
        }
        return apply(params);
    }

    /** The current picture size, or null when no camera is open. */
    public synchronized Size getPictureSize() {
        Camera.Parameters params = parameters();
        return params == null ? null : params.getPictureSize();
    }

    public synchronized List<Size> getAllSupportedPictureSize() {
        Camera.Parameters params = parameters();
        List<Size> sizes = params == null ? null : params.getSupportedPictureSizes();
        return sizes == null ? new ArrayList<Size>() : new ArrayList<Size>(sizes);
    }

    public synchronized List<Size> getAllSupportedPreviewSize() {
        Camera.Parameters params = parameters();
        List<Size> sizes = params == null ? null : params.getSupportedPreviewSizes();
        return sizes == null ? new ArrayList<Size>() : new ArrayList<Size>(sizes);
    }

    /** The picture sizes as "width x height", in the order of getAllSupportedPictureSize. */
    public ArrayList<String> getAllSupportedSizeListString() {
        ArrayList<String> names = new ArrayList<String>();
        for (Size size : getAllSupportedPictureSize()) {
            names.add(size.width + " x " + size.height);
        }
        return names;
    }

    /** The preview size whose shape is nearest the picture's; of equal shapes, the largest. */
    public Size calculatePerfectSizeForPreview(Size picture, List<Size> previewSizes) {
        if (picture == null || previewSizes == null) {
            return null;
        }
        double ratio = (double) picture.width / picture.height;
        Size best = null;
        double bestDiff = Double.MAX_VALUE;
        for (Size size : previewSizes) {
            double diff = Math.abs((double) size.width / size.height - ratio);
            if (best == null || diff < bestDiff - 1e-6
                    || (Math.abs(diff - bestDiff) <= 1e-6 && size.width * size.height > best.width * best.height)) {
                best = size;
                bestDiff = diff;
            }
        }
        return best;
    }
}
