/*
 * Static helpers for font files on disk: whether a font's file is present, whether it is the
 * configured default font, and copying a file. Both FontInfo checks go through
 * getFontAbsolutePath().
 */
package com.dordenor.xiaodaomuyu.data;

import android.app.Activity;

import com.dordenor.xiaodaomuyu.utils.MyConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class MTTTFUtils {

	/**
	 * 
	 * 检测该字体是否存在本地
	 * 
	 */
	public static boolean checkTTFExistInLocal(String path) {
		File file = new File(path);
		// File.length() is 0 for a missing file, so an empty file counts as absent just like a
		// missing one.
		return file.length() > 0 && file.exists();
	}

	/**
	 * 
	 * 检测该字体是否存在本地
	 * 
	 */
	public static boolean checkTTFExistInLocal(GetFontTTFSingleInstance.FontInfo font) {
		return checkTTFExistInLocal(font.getFontAbsolutePath());
	}

	// 检测该字体是否为当前使用的默认字体
	public static boolean checkTTFisUsing(Activity activity,
			GetFontTTFSingleInstance.FontInfo font) {
		String localPath = font.getFontAbsolutePath();
		// The comparison ignores case, so paths differing only in letter case count as the same
		// font.
		return localPath.equalsIgnoreCase(MyConfig
				.getDefautlFontPath(activity));
	}

	// 复制文件
	public static int copyFile(String fromFile, String toFile) {
		// Copies in 1 KB chunks until the end of the stream. Returns 0 on success and -1 if any
		// exception occurs, with no detail about the cause.
		try {
			InputStream fosfrom = new FileInputStream(fromFile);
			OutputStream fosto = new FileOutputStream(toFile);
			byte bt[] = new byte[1024];
			int c;
			while ((c = fosfrom.read(bt)) > 0) {
				fosto.write(bt, 0, c);
			}
			fosfrom.close();
			fosto.close();
		} catch (Exception e) {
			return -1;
		}

		return 0;
	}
}
