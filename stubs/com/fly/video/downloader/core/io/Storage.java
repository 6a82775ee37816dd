// Stand-in for the video downloader library's storage helper: asks the media scanner to add
// downloaded files to the gallery.
package com.fly.video.downloader.core.io;

import android.content.Context;
import android.media.MediaScannerConnection;

import java.io.File;

public class Storage {
    public static void rescanGallery(Context context, File... files) {
        String[] paths = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            paths[i] = files[i].getAbsolutePath();
        }
        MediaScannerConnection.scanFile(context, paths, null, null);
    }
}
