/*
 * Loads template thumbnails. loadImage returns a cached bitmap at once, or queues a pool task that
 * reads the template file, takes its Base64 "preview" field and decodes it. Results are cached in
 * an LruCache keyed by template path and shown on the main thread through show. show sets the
 * bitmap only while the ImageView's tag still equals the template name, so a recycled list cell
 * does not get another template's image. The instance is shared, and its thread count and queue
 * order come from the first getInstance call; arguments to later calls are ignored.
 */
package com.dordenor.xiaodaomuyu.template;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.LruCache;
import android.widget.ImageView;

import com.dordenor.xiaodaomuyu.template.database.TemplateModel;
import com.syvolin.manager.TemplateManager;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * 在线程池中读取模板文件的 "preview"（Base64 PNG），解码后显示到 ImageView。
 * 结果按模板路径缓存；只有 ImageView 的 tag 仍是该模板名称时才显示。
 */
public class TemplateJSONToBitmapLoader {
    public static int mThreadCount = 2;

    public enum Type {
        FIFO, LIFO
    }

    private static TemplateJSONToBitmapLoader mInstance;

    private final LruCache<String, Bitmap> mCache;
    private final ThreadPoolExecutor mPool;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private TemplateJSONToBitmapLoader(int threadCount, final Type type) {
        // The cache holds at most one eighth of the heap limit, measured in bytes to match sizeOf;
        // a 256 MB limit gives 32 MB.
        int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 8);
        mCache = new LruCache<String, Bitmap>(maxMemory) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Bytes per row times rows: a 200 by 100 ARGB_8888 bitmap counts 800 * 100 =
                // 80,000.
                return value.getRowBytes() * value.getHeight();
            }
        };
        // LIFO：后加入的任务先执行，滚动时先加载当前可见的格子
        LinkedBlockingDeque<Runnable> queue = new LinkedBlockingDeque<Runnable>() {
            @Override
            public boolean offer(Runnable r) {
                // The executor queues tasks through offer, so this override alone decides the
                // order; FIFO appends as a plain deque would.
                return type == Type.LIFO ? offerFirst(r) : offerLast(r);
            }
        };
        // Core and maximum sizes are equal and the queue has no bound, so at most threadCount
        // threads run and further tasks wait in the deque.
        mPool = new ThreadPoolExecutor(threadCount, threadCount, 0L, TimeUnit.MILLISECONDS, queue);
    }

    public static TemplateJSONToBitmapLoader getInstance(int threadCount, Type type) {
        if (mInstance == null) {
            synchronized (TemplateJSONToBitmapLoader.class) {
                if (mInstance == null) {
                    mInstance = new TemplateJSONToBitmapLoader(threadCount, type);
                }
            }
        }
        return mInstance;
    }

    public void loadImage(final Context context, final TemplateModel model, final ImageView imageView) {
        final String path = model.getTemplatePath();
        // A model without a path is skipped, and the ImageView is left as it is.
        if (path == null) {
            return;
        }
        Bitmap cached = mCache.get(path);
        if (cached != null) {
            show(model, imageView, cached);
            return;
        }
        // Two calls for the same uncached path both decode it, and the second put replaces the
        // first bitmap.
        mPool.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = decodePreview(context, path);
                // A failed decode caches nothing, so the next call for that path tries again.
                if (bitmap == null) {
                    return;
                }
                mCache.put(path, bitmap);
                // Views may be changed only on the main thread, so the result is posted there
                // through mHandler.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        show(model, imageView, bitmap);
                    }
                });
            }
        });
    }

    private static void show(TemplateModel model, ImageView imageView, Bitmap bitmap) {
        // A null name never matches, so nothing is shown for such a model.
        if (model.getTemplateName() != null && model.getTemplateName().equals(imageView.getTag())) {
            imageView.setImageBitmap(bitmap);
        }
    }

    private static Bitmap decodePreview(Context context, String path) {
        try {
            // Any failure, such as an unreadable file, bad JSON, a missing key or bad Base64, is
            // caught and gives null.
            String preview = new JSONObject(TemplateManager.readFile(path, context)).getString("preview");
            byte[] bytes = Base64.decode(preview, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
