/*
 * Builds an ACTION_SEND intent and passes it to the system share chooser, which lists every app
 * able to take it, WeChat among them. Each method returns as soon as the chooser has been started.
 */
package com.dordenor.xiaodaomuyu.utils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;

/**
 * 分享：交给系统的分享选择框（微信等应用在其中）
 */
public class WeChatShareUtil {

	/**
	 * 分享图片和文字
	 */
	public static void showShareDialog(Activity activity, String text, Bitmap bitmap, Uri uri) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/*");
		// The same text is used twice: as EXTRA_TEXT for the receiving app and as the chooser's
		// title. uri is the image sent as EXTRA_STREAM.
		intent.putExtra(Intent.EXTRA_TEXT, text);
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		activity.startActivity(Intent.createChooser(intent, text));
	}

	/**
	 * 分享文件
	 */
	public static void shareFile(Activity activity, File file) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		// The wildcard type lets apps of any kind offer themselves. The file's name becomes the
		// chooser title.
		intent.setType("*/*");
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
		activity.startActivity(Intent.createChooser(intent, file.getName()));
	}
}
