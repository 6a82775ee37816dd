// Stand-in for the video downloader library's share-link analyzer: takes the link out of pasted
// share text, fetches that page and finds the address of its video (a <video>/<source> src, else
// the first quoted http(s) address that names an .mp4 or a play address).
package com.fly.video.downloader.util.content.analyzer;

import android.content.Context;
import android.os.Handler;

import com.fly.video.downloader.util.model.Video;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AnalyzerTask {
    /** Results arrive on the main thread. */
    public interface AnalyzeListener {
        void onAnalyzed(Video video);

        void onAnalyzeCanceled();

        void onAnalyzeError(Exception e);
    }

    private static final Pattern LINK = Pattern.compile("https?://[A-Za-z0-9\\-._~:/?#\\[\\]@!$&'*+,;=%]+");
    private static final Pattern MEDIA_SRC = Pattern.compile(
            "<(?:video|source)\\b[^>]*?\\ssrc\\s*=\\s*[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);
    private static final Pattern QUOTED_URL = Pattern.compile("[\"'](https?://[^\"'\\s<>]+)[\"']");
    private static final Pattern NUMBER_ID = Pattern.compile("\\d{6,}");

    private final Handler handler;
    private final AnalyzeListener listener;

    public AnalyzerTask(Context context, AnalyzeListener listener) {
        this.handler = new Handler(context.getMainLooper());
        this.listener = listener;
    }

    /** Analyzes the text on a worker thread and reports the Video or the error to the listener. */
    public void execute(final String text) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final Video video = analyze(text);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onAnalyzed(video);
                        }
                    });
                } catch (final Exception e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onAnalyzeError(e);
                        }
                    });
                }
            }
        }, "AnalyzerTask").start();
    }

    private static Video analyze(String text) throws IOException {
        Matcher link = LINK.matcher(text == null ? "" : text);
        if (!link.find()) {
            throw new IllegalArgumentException("no link in the shared text");
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(link.group()).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);
        conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 9) Mobile Safari/537.36");
        String page;
        URL pageUrl;
        try {
            if (conn.getResponseCode() >= 400) {
                throw new IOException("HTTP " + conn.getResponseCode() + " for " + link.group());
            }
            page = read(conn.getInputStream());
            pageUrl = conn.getURL();
        } finally {
            conn.disconnect();
        }
        page = page.replace("\\u002F", "/").replace("\\u002f", "/").replace("\\/", "/").replace("&amp;", "&");

        String address = null;
        Matcher m = MEDIA_SRC.matcher(page);
        if (m.find()) {
            address = m.group(1);
        } else {
            m = QUOTED_URL.matcher(page);
            while (address == null && m.find()) {
                String u = m.group(1);
                String path = u.replaceFirst("[?#].*", "").toLowerCase();
                if (path.endsWith(".mp4") || path.contains("/play") || u.contains("video_id=")) {
                    address = u;
                }
            }
        }
        if (address == null) {
            throw new IOException("no video address in " + pageUrl);
        }
        address = new URL(pageUrl, address.trim()).toString();

        String id = null;
        Matcher n = NUMBER_ID.matcher(pageUrl.getPath());
        while (n.find()) {
            id = n.group();
        }
        if (id == null) {
            id = Integer.toHexString(address.hashCode());
        }
        return new Video(id, address);
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
