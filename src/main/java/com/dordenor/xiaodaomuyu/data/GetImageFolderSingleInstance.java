/*
 * Keeps one shared list of image files and one list of the folders holding them, both rebuilt by
 * flashInit. flashInit asks the media store for image paths and keeps those whose file still
 * exists. When that yields nothing, it walks external storage instead. It then sorts the files
 * newest first and groups them by parent directory. Both lists are the same objects for the life
 * of the instance and are cleared and refilled in place, so anyone holding them sees the new
 * contents. getInstance returns null until Instance has run once.
 */
package com.dordenor.xiaodaomuyu.data;

import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore;

import com.dordenor.xiaodaomuyu.camera.utils.FileOperateUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The device's images, newest first, and the folders holding them. Read from the media store, or
 * by walking external storage where no media provider answers or it lists nothing. flashInit reads them again.
 */
public class GetImageFolderSingleInstance {
	private static GetImageFolderSingleInstance instance;
	private final Context mContext;
	private final List<File> mImgListFile = new ArrayList<File>();
	private final List<ImageFloder> mImageFolders = new ArrayList<ImageFloder>();

	/**
	 * Keeps only the application context, so the long-lived singleton holds no Activity.
	 */
	private GetImageFolderSingleInstance(Context context) {
		mContext = context.getApplicationContext();
		flashInit();
	}

	public static synchronized GetImageFolderSingleInstance Instance(Context context) {
		if (instance == null) {
			instance = new GetImageFolderSingleInstance(context);
		}
		return instance;
	}

	public static GetImageFolderSingleInstance getInstance() {
		return instance;
	}

	public synchronized void flashInit() {
		List<File> files = new ArrayList<File>();
		Cursor cursor = null;
		try {
			cursor = mContext.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		} catch (RuntimeException e) {
			cursor = null;
		}
		if (cursor != null) {
			while (cursor.moveToNext()) {
				File f = new File(cursor.getString(0));
				if (f.exists()) {
					files.add(f);
				}
			}
			cursor.close();
		}
		// An empty result triggers the walk, whether the query threw, returned no cursor or
		// returned no existing files.
		if (files.isEmpty()) {
			walk(Environment.getExternalStorageDirectory(), files);
		}
		FileOperateUtil.sortNewestFirst(files);
		// LinkedHashMap keeps folders in first-seen order. Since the files are already sorted,
		// folders come out ordered by their newest image, and each folder's first image is that
		// newest one. For example, a.jpg (newest) in /A, then b.jpg in /B, then c.jpg in /A gives
		// /A with count 2 and first image a.jpg, followed by /B with count 1.
		Map<String, ImageFloder> folders = new LinkedHashMap<String, ImageFloder>();
		for (File f : files) {
			String dir = f.getParent();
			ImageFloder folder = folders.get(dir);
			if (folder == null) {
				folder = new ImageFloder();
				folder.setDir(dir);
				folder.setFirstImagePath(f.getAbsolutePath());
				folders.put(dir, folder);
			}
			folder.setCount(folder.getCount() + 1);
		}
		// The shared lists are replaced only after the whole scan, so an exception during the scan
		// leaves the previous contents in place.
		mImgListFile.clear();
		mImgListFile.addAll(files);
		mImageFolders.clear();
		mImageFolders.addAll(folders.values());
	}

	private static void walk(File dir, List<File> out) {
		File[] children = dir.listFiles();
		// listFiles gives null for a directory that cannot be read, which ends that branch.
		if (children == null) {
			return;
		}
		for (File f : children) {
			// A name starting with a dot is skipped, and for a folder so is everything under it.
			if (f.getName().startsWith(".")) {
				continue;
			}
			if (f.isDirectory()) {
				walk(f, out);
			} else if (isImage(f.getName())) {
				out.add(f);
			}
		}
	}

	public static boolean isImage(String name) {
		String n = name.toLowerCase();
		// Matching is by extension only and ignores case: PHOTO.JPG matches, and any file without
		// one of these four endings does not.
		return n.endsWith(".jpg") || n.endsWith(".jpeg") || n.endsWith(".png") || n.endsWith(".gif");
	}

	public List<File> getImgListFile() {
		return mImgListFile;
	}

	public List<ImageFloder> getImageFolderArrayList() {
		return mImageFolders;
	}
}
