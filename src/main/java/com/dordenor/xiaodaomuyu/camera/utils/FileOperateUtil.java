/*
 * Static file helpers shared by the grid screens and the watermark saver: folder paths per file
 * type, filtered listing sorted by modification time, copying through MTTTFUtils, and deleting
 * together with the media store entry.
 */
package com.dordenor.xiaodaomuyu.camera.utils;

import android.content.Context;
import android.provider.MediaStore;

import com.dordenor.xiaodaomuyu.data.MTTTFUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** Folders of the camera's saved files, listing, copying and deleting files. */
public class FileOperateUtil {
	public static final int TYPE_THUMBNAIL = 2;

	/** The folder for one kind of the camera's files under root: root/thumbnail for thumbnails, else root. */
	public static String getFolderPath(Context context, int type, String rootPath) {
		// Any type other than TYPE_THUMBNAIL gives rootPath itself; with root /x, thumbnails go to
		// /x/thumbnail.
		return type == TYPE_THUMBNAIL ? rootPath + File.separator + "thumbnail" : rootPath;
	}

	/** The files in folder whose names end with suffix, newest first; null when the folder is missing. */
	public static List<File> listFiles(String folder, String suffix) {
		File[] files = new File(folder).listFiles();
		if (files == null) {
			return null;
		}
		List<File> list = new ArrayList<File>();
		for (File f : files) {
			// Both sides are lower-cased, so the suffix .JPG matches photo.jpg.
			if (f.isFile() && f.getName().toLowerCase().endsWith(suffix.toLowerCase())) {
				list.add(f);
			}
		}
		sortNewestFirst(list);
		return list;
	}

	public static void sortNewestFirst(List<File> files) {
		Collections.sort(files, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				// Larger lastModified comes first; Long.compare avoids the overflow that
				// subtracting two longs could give.
				return Long.compare(b.lastModified(), a.lastModified());
			}
		});
	}

	public static boolean copyFile(String from, String to) {
		// MTTTFUtils.copyFile reports success as 0, and any other code becomes false.
		return MTTTFUtils.copyFile(from, to) == 0;
	}

	/** Deletes the file and its media store entry. */
	public static boolean deleteSourceFile(String path, Context context) {
		// The media store row is removed first by matching its DATA column to the path; only the
		// file delete's result is returned, so a missing row does not count as failure.
		context.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				MediaStore.MediaColumns.DATA + "=?", new String[] { path });
		return new File(path).delete();
	}
}
