// Stand-in for the video downloader library's Downloader: fetches one address over HTTP into a
// file in the DCIM folder (written as name.part and renamed when complete).
package com.fly.video.downloader.util.network;

import android.os.Environment;

import com.fly.video.downloader.util.io.FileStorage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Downloader {
    /** Told of the bytes loaded so far and the total (-1 when the server gives no length). */
    interface Progress {
        void onProgress(long loaded, long total);
    }

    private final String url;
    private FileStorage file;
    private String shortFileName;
    volatile boolean canceled;

    public Downloader(String url) {
        this.url = url;
    }

    /** Files the download as fileName in the public DCIM folder. */
    public Downloader setFileAsDCIM(FileStorage.TYPE type, String fileName) {
        file = new FileStorage(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), fileName);
        return this;
    }

    public FileStorage getFile() {
        return file;
    }

    public void setShortFileName(String shortFileName) {
        this.shortFileName = shortFileName;
    }

    public String getShortFileName() {
        return shortFileName;
    }

    /** Downloads to the file; an InterruptedIOException means it was canceled. */
    void download(Progress progress) throws IOException {
        File part = new File(file.getPath() + ".part");
        File dir = file.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        try {
            if (conn.getResponseCode() >= 400) {
                throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
            }
            long total = conn.getContentLengthLong();
            long loaded = 0;
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buf = new byte[16384];
                int n;
                while ((n = in.read(buf)) > 0) {
                    if (canceled) {
                        throw new InterruptedIOException("canceled");
                    }
                    out.write(buf, 0, n);
                    loaded += n;
                    progress.onProgress(loaded, total);
                }
            }
            if (total >= 0 && loaded != total) {
                throw new IOException("got " + loaded + " of " + total + " bytes from " + url);
            }
            if (!part.renameTo(file)) {
                throw new IOException("cannot write " + file);
            }
        } finally {
            conn.disconnect();
            part.delete();
        }
    }
}
