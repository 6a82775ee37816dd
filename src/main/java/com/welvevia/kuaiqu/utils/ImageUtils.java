/*
 * Adds two scanning helpers that both end in the inherited fileScan: scanImageFile passes one path
 * straight through, and scanImageDir walks a single folder level.
 */
package com.welvevia.kuaiqu.utils;

import android.content.Context;

import com.dordenor.xiaodaomuyu.utils.ImageUtil;

import java.io.File;

/**
 * The second program's name for the picture helpers: it inherits fileScan and setViewBackground
 * from ImageUtil and adds the scans by path and by folder.
 */
public class ImageUtils extends ImageUtil {

	/** Scans one file; a deleted file is dropped from the media store. */
	public static void scanImageFile(Context context, String path) {
		fileScan(context, path);
	}

	/** Scans every file in the folder. */
	public static void scanImageDir(Context context, String dir) {
		File[] files = new File(dir).listFiles();
		// listFiles gives null when the folder is missing or unreadable, and then nothing is
		// scanned; subfolders are skipped, not entered.
		if (files != null) {
			for (File file : files) {
				if (file.isFile()) {
					fileScan(context, file.getAbsolutePath());
				}
			}
		}
	}
}
