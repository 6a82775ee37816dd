// Stand-in for tungdx's media picker library (vn.tungdx.mediapicker.activities.FragmentHost): the activity
// that hosts the picker's fragments and lends them its image loader.
package vn.tungdx.mediapicker.activities;

import vn.tungdx.mediapicker.imageloader.MediaImageLoader;

public interface FragmentHost {
    MediaImageLoader getImageLoader();
}
