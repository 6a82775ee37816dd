package com.dordenor.xiaodaomuyu.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.welvevia.kuaiqu.utils.UriUtil;

/** Turns a file:// or content:// Uri into a file path (UriUtil's reading of picker results). */
public class MyUriUtils {

	public static String getPathFromUri(Context context, Uri uri) {
		// The Uri is wrapped in an Intent because UriUtil reads it from the Intent's data; a null
		// Uri gives null.
		return uri == null ? null : UriUtil.getAbsolutePathFromUri(context, new Intent().setData(uri));
	}

	/** The path of the Uri an opening Intent carries; the Intent's data is used when uri is null. */
	public static String getPathBellowKITKAT_FromUri(Context context, Uri uri, Intent intent) {
		// A non-null uri wins. Only when uri is null and an intent is given is the intent's data
		// used, and if that is null too the result is null.
		return getPathFromUri(context, uri != null || intent == null ? uri : intent.getData());
	}
}
