// Stand-in for tungdx's media picker library (vn.tungdx.mediapicker.imageloader.MediaImageLoaderImpl):
// decodes a photo (scaled down) or a video's first frame off the main thread and shows it.
package vn.tungdx.mediapicker.imageloader;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class MediaImageLoaderImpl implements MediaImageLoader {
    private static final ExecutorService POOL = Executors.newFixedThreadPool(2, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "mediapicker-loader");
            thread.setDaemon(true);
            return thread;
        }
    });
    private static final int DEFAULT_SIZE = 1024;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public MediaImageLoaderImpl(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public void displayImage(final Uri uri, final ImageView imageView) {
        imageView.setTag(uri);
        imageView.setImageDrawable(null);
        final int maxSize = targetSize(imageView);
        POOL.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = load(uri, maxSize);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The view may have been given another Uri meanwhile (recycled list cells).
                        if (bitmap != null && uri.equals(imageView.getTag())) {
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    private static int targetSize(ImageView imageView) {
        ViewGroup.LayoutParams lp = imageView.getLayoutParams();
        int size = lp == null ? 0 : Math.max(lp.width, lp.height);
        return size > 0 ? size : DEFAULT_SIZE;
    }

    private Bitmap load(Uri uri, int maxSize) {
        String mime = context.getContentResolver().getType(uri);
        if (mime == null) {
            mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    MimeTypeMap.getFileExtensionFromUrl(uri.toString()));
        }
        try {
            return mime != null && mime.startsWith("video/") ? videoFrame(uri, maxSize) : photo(uri, maxSize);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private Bitmap videoFrame(Uri uri, int maxSize) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, uri);
            Bitmap frame = retriever.getFrameAtTime();
            if (frame == null) {
                return null;
            }
            float scale = Math.min(1f, (float) maxSize / Math.max(frame.getWidth(), frame.getHeight()));
            return scale >= 1f ? frame : Bitmap.createScaledBitmap(frame,
                    Math.max(1, Math.round(frame.getWidth() * scale)),
                    Math.max(1, Math.round(frame.getHeight() * scale)), true);
        } finally {
            retriever.release();
        }
    }

    private Bitmap photo(Uri uri, int maxSize) throws IOException {
        ContentResolver resolver = context.getContentResolver();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        InputStream in = resolver.openInputStream(uri);
        try {
            BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
        int sample = 1;
        while (Math.max(options.outWidth, options.outHeight) / (sample * 2) >= maxSize) {
            sample *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        in = resolver.openInputStream(uri);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }
}
