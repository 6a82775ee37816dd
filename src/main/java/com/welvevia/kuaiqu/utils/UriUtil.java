/*
 * Resolves a picker result to a path in three tries: the Uri's own path for file or schemeless
 * Uris, then the media store's DATA column, then a byte copy into the app's cache folder.
 */
package com.welvevia.kuaiqu.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/** Turns the Uri a picker returns into a file path. */
public class UriUtil {

	/**
	 * A file Uri gives its path; a content Uri gives its media-store path, or, when the provider
	 * has none, a copy of its content in the cache folder. Null when the content can't be read.
	 */
	public static String getAbsolutePathFromUri(Context context, Intent data) {
		Uri uri = data.getData();
		if (uri == null) {
			return null;
		}
		// A Uri with no scheme is taken as a plain file path.
		if (uri.getScheme() == null || ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
			return uri.getPath();
		}
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				String path = cursor.getString(0);
				if (path != null) {
					return path;
				}
			}
		} catch (Exception e) {
			// no DATA column: copy below
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		// The copy is named after the final part of the Uri's last segment, or "picked" when there
		// is none; a later pick with the same name overwrites the earlier copy.
		String name = uri.getLastPathSegment() == null ? "picked" : new File(uri.getLastPathSegment()).getName();
		File copy = new File(context.getCacheDir(), name);
		try {
			InputStream in = context.getContentResolver().openInputStream(uri);
			OutputStream out = new FileOutputStream(copy);
			byte[] buf = new byte[8192];
			int n;
			// read returns -1 at the end of the stream, and the loop also stops on a zero-byte
			// read.
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			in.close();
			out.close();
			return copy.getAbsolutePath();
		} catch (Exception e) {
			return null;
		}
	}
}
