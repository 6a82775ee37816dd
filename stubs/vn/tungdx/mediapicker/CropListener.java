// Stand-in for tungdx's media picker library (vn.tungdx.mediapicker.CropListener): told of a finished crop.
package vn.tungdx.mediapicker;

public interface CropListener {
    /** mediaItem now carries the cropped picture's Uri (getUriCropped). */
    void onSuccess(MediaItem mediaItem);
}
