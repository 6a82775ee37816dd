/*
 * Fetches images over HTTP in three ways: streaming the body to a file, decoding it into a Bitmap
 * scaled for an ImageView, and decoding a whole Apache HttpClient response. Each method catches
 * every exception and reports failure through its return value, false or null, instead of
 * throwing.
 */
package com.welvevia.kuaiqu.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class DownloadImgUtils {

	/**
	 * 根据url下载图片文件保存到file中
	 */
	public static boolean downloadImgByUrl(String urlStr, File file) {
		FileOutputStream fos = null;
		InputStream is = null;
		try {
			URL url = new URL(urlStr);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			is = conn.getInputStream();
			fos = new FileOutputStream(file);
			// Copies in 512-byte chunks until read returns -1 at end of stream. If reading fails
			// after the output file is opened, the method returns false and the partly written
			// file stays on disk.
			byte[] data = new byte[512];
			int len = 0;
			while ((len = is.read(data)) != -1) {
				fos.write(data, 0, len);
			}
			fos.flush();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
			}
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {
			}
		}
		return false;
	}

	/**
	 * 根据url得到Bitmap对象
	 */
	public static Bitmap downloadImgByUrl(String urlStr, ImageView imageview) {
		FileOutputStream fos = null;
		InputStream is = null;
		boolean hasfos = false;
		try {
			URL url = new URL(urlStr);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			is = new BufferedInputStream(conn.getInputStream());
			// The mark has no limit, so the reset below works however much the bounds pass reads.
			is.mark(Integer.MAX_VALUE);
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// The first pass reads only the image dimensions into opts and returns no bitmap;
			// those dimensions feed the sample factor.
			opts.inJustDecodeBounds = true;
			Bitmap bitmap = BitmapFactory.decodeStream(is, null, opts);
			ImageSizeUtil.ImageSize imageViewSize = ImageSizeUtil.getImageViewSize(imageview);
			// ImageSizeUtil derives the sample factor from the decoded bounds and the view's size,
			// so the second pass decodes a reduced bitmap rather than full resolution.
			opts.inSampleSize = ImageSizeUtil.caculateInSampleSize(opts,
					imageViewSize.width, imageViewSize.height);
			opts.inJustDecodeBounds = false;
			// Rewinds to the mark set before the bounds pass, so the real decode starts again at
			// the first byte of the stream.
			is.reset();
			bitmap = BitmapFactory.decodeStream(is, null, opts);
			conn.disconnect();
			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
			}
			try {
				if (hasfos) {
					fos.close();
				}
			} catch (IOException e) {
			}
		}
		return null;
	}

	// 获得图片
	public static synchronized Bitmap getBitmapFromUrl(String url) {
		Bitmap bitmap = null;
		// The method is synchronized, so calls from several threads download one at a time.
		HttpClient httpClient = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(url);
		try {
			HttpResponse httpResponse = httpClient.execute(httpGet);

			// Only status 200 is decoded; any other status, or any exception, returns null.
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				HttpEntity httpEntity = httpResponse.getEntity();
				byte[] data = EntityUtils.toByteArray(httpEntity);
				bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			}
		} catch (Exception e) {

		}
		return bitmap;
	}
}
