/*
 * Loads cover and avatar bitmaps off the caller's thread and delivers them back through a Handler,
 * keeping results in a shared soft-reference cache keyed by URL. A three-thread pool runs every
 * load, and results reach either an ImageView or an ImageCallback. balanceBitmapMap is the common
 * path for URL loads: it first tries an encrypted .dat file in ImageTempPath named after md5Hex of
 * the URL. Only when that file is missing does it download from COVER_URL plus the path,
 * optionally scale the image, and write the encrypted file for next time. The user-avatar loaders
 * instead take the bitmap straight from the user object and use the URL only as a cache key.
 */
package com.syvolin.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.widget.ImageView;

import com.syvolin.model.PromoteUser;
import com.syvolin.model.VipUser;
import com.syvolin.utils.ImageUtil;
import com.syvolin.utils.MD5Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 封面图片管理类
 */
public class CoverImageManager {

	// The image host is a setting (system property "syvolin.image.host"), the literal its default.
	static final String COVER_URL = System.getProperty("syvolin.image.host", "http://app-server.example") + "/app/";
	// 头像大小
	static final int mWidth = 200;
	/**
	 * These static sizes are shadowed by the mWidth and mHeight parameters of every load method
	 * below, so those methods use the caller's values instead.
	 */
	static final int mHeight = 100;
	// 主存储目录
	public static String RootPath = Environment.getExternalStorageDirectory() + "/Shuiyinwang";

	/**
	 * Every per-URL .dat file and temporary PNG lives here; the path is built once, from the
	 * external storage directory at class load.
	 */
	public static String ImageTempPath = RootPath + "/Image";

	/**
	 * tempStickName is the plain PNG that saveStickEncrypt writes and then deletes, and
	 * saveStickName is the encrypted file it leaves; both names are fixed, so each call replaces
	 * the previous watermark.
	 */
	public static String tempStickName = "temp_stick.png";
	public static String saveStickName = "save_stick.dat";
	
	/**
	 * Suffix for the per-URL plain PNG in saveStickEncryptToLocal, named md5Hex(urlPath) followed
	 * by temp.png and deleted once the .dat exists.
	 */
	public static String tempToSaveStickName = "temp.png";

	private Context mContext;
	/**
	 * At most three loads run at once and later submissions queue; an exception thrown by a task
	 * is captured in the Future that submit returns.
	 */
	private final ExecutorService executorService = Executors.newFixedThreadPool(3);
	/**
	 * Created without a Looper argument, so it posts to the Looper of the thread that constructs
	 * the manager; callbacks and setImageBitmap run there.
	 */
	private final Handler handler = new Handler();

	public Map<String, Bitmap> imageCache = new HashMap<String, Bitmap>();

	/**
	 * Synchronized because pool threads put entries while the caller's thread reads them. The
	 * collector may clear a bitmap under memory pressure, leaving the key with a null referent,
	 * which readers treat as a miss.
	 */
	public Map<String, SoftReference<Bitmap>> softCache = Collections.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());

	/**
	 * Receives the bitmap together with the key it was requested under, so one callback shared by
	 * several requests can match results; it is called on the handler's thread.
	 */
	public interface ImageCallback {
		public void imageLoaded(Bitmap bitmap, String imageUrl);
	}

	/**
	 * 加载每个人的头像
	 */
	public Bitmap loadBitmap(final Context context, final VipUser user, final ImageView imageView,
			final int mWidth, final int mHeight) {
		// The small image URL is only the cache key; the bitmap itself comes from
		// user.getHeadImgBitmap on a pool thread.
		final String imageUrl = user.getSmallImgUrl();

		mContext = context;

		// A live cached bitmap is shown at once, but the method does not return here, so the
		// background fetch still runs and sets the view a second time.
		if (softCache.containsKey(imageUrl)) {
			SoftReference<Bitmap> softReference = softCache.get(imageUrl);
			final Bitmap bitmap = softReference.get();
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
			}
		}
		executorService.submit(new Runnable() {
			@Override
			public void run() {
				try {
					final Bitmap mbitmap = user.getHeadImgBitmap();
					if (mbitmap != null) {
						// The cache is filled on the pool thread before the post, so a later call
						// can hit it even before this view is updated.
						softCache.put(imageUrl, new SoftReference<Bitmap>(mbitmap));
						handler.post(new Runnable() {
							@Override
							public void run() {
								imageView.setImageBitmap(mbitmap);
							}
						});
					}
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});

		// Always null; the image reaches the caller only through imageView.
		return null;
	}

	/**
	 * 加载每个人的头像
	 */
	public Bitmap loadPromoteUserBitmap(final Context context, final PromoteUser user, final ImageView imageView,
			final int mWidth, final int mHeight) {
		// Same flow as loadBitmap, and both share softCache, so a VipUser and a PromoteUser with
		// the same small image URL replace each other's entry.
		final String imageUrl = user.getSmallImgUrl();

		mContext = context;

		if (softCache.containsKey(imageUrl)) {
			SoftReference<Bitmap> softReference = softCache.get(imageUrl);
			final Bitmap bitmap = softReference.get();
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
			}
		}
		executorService.submit(new Runnable() {
			@Override
			public void run() {
				try {
					final Bitmap mbitmap = user.getHeadImgBitmap();
					if (mbitmap != null) {
						softCache.put(imageUrl, new SoftReference<Bitmap>(mbitmap));
						handler.post(new Runnable() {
							@Override
							public void run() {
								imageView.setImageBitmap(mbitmap);
							}
						});
					}
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});

		return null;
	}

	/**
	 * A live cache hit calls back synchronously on the caller's thread and returns without
	 * background work. A miss goes through balanceBitmapMap on a pool thread and calls back via
	 * the handler. A null bitmap means the callback is never called.
	 */
	public void loadBitmapZone(final Context context, final String coverUrl, final ImageCallback callback,
			final int mWidth, final int mHeight) {
		final String imageUrl = coverUrl;

		mContext = context;

		if (softCache.containsKey(imageUrl)) {
			SoftReference<Bitmap> softReference = softCache.get(imageUrl);
			final Bitmap bitmap = softReference.get();
			if (bitmap != null) {
				callback.imageLoaded(bitmap, imageUrl);
				return;
			}
		}
		executorService.submit(new Runnable() {
			@Override
			public void run() {
				try {
					final Bitmap m_bitmap = balanceBitmapMap(coverUrl, mWidth, mHeight);
					if (m_bitmap != null) {
						softCache.put(imageUrl, new SoftReference<Bitmap>(m_bitmap));
						handler.post(new Runnable() {
							@Override
							public void run() {
								callback.imageLoaded(m_bitmap, imageUrl);
							}
						});
					}
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}

		});
	}

	// 获取特殊图片
	public Bitmap loadBitmapSpecial(final Context context, final String imgUrl, final ImageCallback callback,
			final int mWidth, final int mHeight) {
		final String imageUrl = imgUrl;

		mContext = context;

		// softCache is neither read nor written here, so every call reaches balanceBitmapMap,
		// which can still reuse the encrypted file on disk.
		executorService.submit(new Runnable() {
			@Override
			public void run() {
				try {
					final Bitmap mbitmap = balanceBitmapMap(imgUrl, mWidth, mHeight);
					if (mbitmap != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								callback.imageLoaded(mbitmap, imageUrl);
							}
						});
					}
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});

		// Returns null; the result arrives only through callback, and not at all when loading
		// yields null.
		return null;
	}

	/**
	 * Same as loadBitmapSpecial: no memory cache, and the result is delivered only through
	 * callback.
	 */
	public Bitmap loadBitmapSingle(final Context context, final String url, final ImageCallback callback,
			final int mWidth, final int mHeight) {
		final String imageUrl = url;

		mContext = context;

		executorService.submit(new Runnable() {
			@Override
			public void run() {
				try {
					final Bitmap mbitmap = balanceBitmapMap(url, mWidth, mHeight);
					if (mbitmap != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								callback.imageLoaded(mbitmap, imageUrl);
							}
						});
					}
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});

		return null;
	}

	/**
	 * 获取一个经过处理的图片,包括本地的dat和远程URL
	 */
	public Bitmap balanceBitmapMap(String url, int mWidth, int mHeight) {

		Bitmap resultBitmap = null;
		// A disk hit is returned at its stored size, because mWidth and mHeight are applied only
		// on the download path.
		resultBitmap = getBitmapFromLocalDat(url);

		if (resultBitmap == null) {
			resultBitmap = getBitmapFromRemoteUrl(url, mWidth, mHeight);
			// Saving after a download means the next call for this url is served from disk, at the
			// size requested in this first call.
			if (resultBitmap != null)
				saveStickEncryptToLocal(resultBitmap,url);
		}

		return resultBitmap;
	}

	// 保存一个水印图片
	public static void saveStickEncryptToLocal(Bitmap watermark_bitmap,String urlPath) {

		// Writes the bitmap as a plain file, encrypts it into md5Hex(urlPath).dat, which is the
		// name getBitmapFromLocalDat looks up, then removes the plain copy.
		String tempFileName = MD5Config.md5Hex(urlPath) + tempToSaveStickName;
		File tempFile = new File(ImageTempPath + File.separator + tempFileName);
		// Deleting any leftover plain file first ensures the encryption step reads this bitmap
		// rather than an older one.
		if (tempFile.exists()) {
			tempFile.delete();
		}

		// balanceBitmapMap returns this same bitmap after the save, so it is still needed when
		// this call ends.
		ImageUtil.saveImgsAndOutNORecycle(watermark_bitmap, ImageTempPath, tempFileName);
		ImageUtil.aesEncrypt(ImageTempPath + File.separator + tempFileName, ImageTempPath + File.separator
				+ MD5Config.md5Hex(urlPath) + ".dat");

		File tempFileOld = new File(ImageTempPath + File.separator + tempFileName);
		if (tempFileOld.exists()) {
			tempFileOld.delete();
		}
	}
	
	// 从本地获取一个已经存在的图片
	private Bitmap getBitmapFromLocalDat(String urlPath) {

		Bitmap resbitMap = null;

		String imgFileName = MD5Config.md5Hex(urlPath) + ".dat";
		String imgFilePath = ImageTempPath;

		File imgFile = new File(imgFilePath + File.separator + imgFileName);

		// A zero-length file counts as a miss, and the caller then downloads again.
		if (imgFile.exists() && imgFile.length() > 0) {
			resbitMap = getStickEncrypt(imgFile.getPath());
		}

		return resbitMap;
	}

	// 从url获取一个图片
	private Bitmap getBitmapFromRemoteUrl(String urlPath, int mWidth, int mHeight) {

		Bitmap bitMap = null;
		try {
			// If the server answers anything but 200, getImage returns null and data.length
			// throws; the catch turns this, like any network error, into a null result.
			byte[] data = getImage(urlPath);
			int length = data.length;
			bitMap = BitmapFactory.decodeByteArray(data, 0, length);
			// Scaling happens only when both sizes are positive, so passing 0 keeps the decoded
			// size; 200 and 100 force a 200x100 bitmap whatever the aspect ratio.
			if (mWidth > 0 && mHeight > 0) {
				bitMap = Bitmap.createScaledBitmap(bitMap, mWidth, mHeight, true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitMap;
	}

	public static byte[] getImage(String urlPath) throws Exception {
		// urlPath is a path relative to COVER_URL, appended as is, not a full URL.
		String path = COVER_URL + urlPath;
		byte[] bs = null;
		URL url = new URL(path);
		HttpURLConnection httpURLconnection = (HttpURLConnection) url.openConnection();
		httpURLconnection.setRequestMethod("GET");
		// Only the read timeout is set; connecting uses the default timeout.
		httpURLconnection.setReadTimeout(6 * 1000);
		// 通过输入流获取图片数据
		if (httpURLconnection.getResponseCode() == 200) {
			InputStream inputStream = httpURLconnection.getInputStream();
			// 获取字节数组
			bs = readStream(inputStream);
			inputStream.close();
		}
		return bs;
	}

	/**
	 * Reads to end of stream in 1 KB chunks and closes the input stream itself; getImage then
	 * closes it a second time.
	 */
	public static byte[] readStream(InputStream instream) throws Exception {
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = 0;
		while ((len = instream.read(buffer)) != -1) {
			outStream.write(buffer, 0, len);
		}
		outStream.close();
		instream.close();
		return outStream.toByteArray();
	}

	/**
	 * Drops only the memory entry; the encrypted file stays on disk, so the next load decrypts it
	 * instead of downloading.
	 */
	public void clearSoftReference(String url) {

		softCache.remove(url);
	}

	// 保存一个水印图片
	public static void saveStickEncrypt(Bitmap watermark_bitmap) {

		// Same write, encrypt and delete sequence as saveStickEncryptToLocal, but with the fixed
		// names and saveImgsAndOut instead of the NORecycle variant.
		File tempFile = new File(ImageTempPath + File.separator + tempStickName);
		if (tempFile.exists()) {
			tempFile.delete();
		}

		ImageUtil.saveImgsAndOut(watermark_bitmap, ImageTempPath, tempStickName);
		ImageUtil.aesEncrypt(ImageTempPath + File.separator + tempStickName, ImageTempPath + File.separator
				+ saveStickName);

		File tempFileOld = new File(ImageTempPath + File.separator + tempStickName);
		if (tempFileOld.exists()) {
			tempFileOld.delete();
		}
	}

	// 获取一个图片
	public static Bitmap getStickEncrypt(String imgPath) {

		Bitmap resBitmap = null;

		File tempFile = new File(imgPath);
		// A missing file gives null without calling aesDecrypt.
		if (tempFile.exists()) {
			resBitmap = ImageUtil.aesDecrypt(imgPath);
		}

		return resBitmap;
	}

}
