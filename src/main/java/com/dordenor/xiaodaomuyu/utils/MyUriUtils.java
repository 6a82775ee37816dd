package com.dordenor.xiaodaomuyu.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/** Turns a file:// or content:// Uri into a file path. */
public class MyUriUtils {

	public static String getPathFromUri(Context context, Uri uri) {
		if (uri == null) {
			return null;
		}
		if (uri.getScheme() == null || ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
			return uri.getPath();
		}
		if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
			Cursor cursor = null;
			try {
				cursor = context.getContentResolver().query(uri,
						new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					return cursor.getString(0);
				}
			} catch (RuntimeException e) {
				L.detail("no path for " + uri + ": " + e);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return null;
	}

	/** The path of the Uri an opening Intent carries; the Intent's data is used when uri is null. */
	public static String getPathBellowKITKAT_FromUri(Context context, Uri uri, Intent intent) {
		if (uri == null && intent != null) {
			uri = intent.getData();
		}
		return getPathFromUri(context, uri);
	}
}
