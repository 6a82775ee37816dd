package com.welvevia.kuaiqu.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads a picture from a file path or a web address (http/https) on a small thread pool and shows
 * it with the options' placeholder, fail picture and displayer. The view's tag holds the path it
 * waits for, so a reused view never gets an older picture.
 */
public class ImageLoader {
	private static final int MAX_SIDE = 2048;
	private static ImageLoader sInstance;

	private final LruCache<String, Bitmap> mCache;
	private final ExecutorService mPool = Executors.newFixedThreadPool(3);
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());

	private ImageLoader() {
		mCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return value.getByteCount();
			}
		};
	}

	public static synchronized ImageLoader getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new ImageLoader();
		}
		return sInstance;
	}

	public void loadImage(final String path, final ImageView imageView, final DisplayImageOptions options) {
		imageView.setTag(path);
		Bitmap cached = mCache.get(path);
		if (cached != null) {
			show(cached, imageView, options);
			return;
		}
		if (options.imageOnLoading != 0) {
			imageView.setImageResource(options.imageOnLoading);
		}
		mPool.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = path.startsWith("http://") || path.startsWith("https://") ? download(path) : decode(path);
				if (bitmap != null && options.cacheInMemory) {
					mCache.put(path, bitmap);
				}
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (!path.equals(imageView.getTag())) {
							return;
						}
						if (bitmap != null) {
							show(bitmap, imageView, options);
						} else if (options.imageOnFail != 0) {
							imageView.setImageResource(options.imageOnFail);
						}
					}
				});
			}
		});
	}

	private void show(Bitmap bitmap, ImageView imageView, DisplayImageOptions options) {
		if (options.displayer != null) {
			options.displayer.display(bitmap, imageView);
		} else {
			imageView.setImageBitmap(bitmap);
		}
	}

	/** Decodes a file, halved until no side is longer than MAX_SIDE. */
	private static Bitmap decode(String path) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		int sample = 1;
		while (opts.outWidth / sample > MAX_SIDE || opts.outHeight / sample > MAX_SIDE) {
			sample *= 2;
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, opts);
	}

	private static Bitmap download(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			InputStream in = conn.getInputStream();
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			conn.disconnect();
			return bitmap;
		} catch (Exception e) {
			return null;
		}
	}
}
