// Stand-in for tungdx's media picker library (vn.tungdx.mediapicker.imageloader.MediaImageLoader): shows a
// photo or a video's frame in an ImageView.
package vn.tungdx.mediapicker.imageloader;

import android.net.Uri;
import android.widget.ImageView;

public interface MediaImageLoader {
    void displayImage(Uri uri, ImageView imageView);
}
