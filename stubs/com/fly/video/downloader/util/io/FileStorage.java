// Stand-in for the video downloader library's FileStorage: the file a download is written to.
package com.fly.video.downloader.util.io;

import java.io.File;

public class FileStorage extends File {
    /** Kinds of media a download can be filed as. */
    public enum TYPE {
        VIDEO
    }

    public FileStorage(File dir, String name) {
        super(dir, name);
    }
}
