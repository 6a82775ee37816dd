package com.dordenor.xiaodaomuyu.camera.utils;

import android.content.Context;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/** Folders of the camera's saved files, listing, copying and deleting files. */
public class FileOperateUtil {
	public static final int TYPE_IMAGE = 1;
	public static final int TYPE_THUMBNAIL = 2;
	public static final int TYPE_VIDEO = 3;

	/** The folder for one kind of file under root: root itself for images, root/thumbnail, root/video. */
	public static String getFolderPath(Context context, int type, String rootPath) {
		switch (type) {
		case TYPE_THUMBNAIL:
			return rootPath + File.separator + "thumbnail";
		case TYPE_VIDEO:
			return rootPath + File.separator + "video";
		default:
			return rootPath;
		}
	}

	/** The files in folder whose names end with suffix, newest first; null when the folder is missing. */
	public static List<File> listFiles(String folder, final String suffix) {
		File[] files = new File(folder).listFiles();
		if (files == null) {
			return null;
		}
		List<File> list = new ArrayList<File>();
		for (File f : files) {
			if (f.isFile() && f.getName().toLowerCase().endsWith(suffix.toLowerCase())) {
				list.add(f);
			}
		}
		File[] sorted = list.toArray(new File[0]);
		Arrays.sort(sorted, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				return Long.compare(b.lastModified(), a.lastModified());
			}
		});
		return new ArrayList<File>(Arrays.asList(sorted));
	}

	public static boolean copyFile(String from, String to) {
		File target = new File(to);
		if (target.getParentFile() != null) {
			target.getParentFile().mkdirs();
		}
		try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(target)) {
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** Deletes the file and its media store entry. */
	public static boolean deleteSourceFile(String path, Context context) {
		context.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				MediaStore.MediaColumns.DATA + "=?", new String[] { path });
		return new File(path).delete();
	}
}
