/*
 * Reads and writes single values in the private preferences file named by MyConfig.Tag. setParam
 * picks the put method from the runtime type of the value, and getParam picks the get method from
 * the type of the default, so the default decides what type comes back. Writes go through apply,
 * which returns before the value reaches disk but makes it visible to later reads at once.
 */
package com.dordenor.xiaodaomuyu.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Typed access to the settings file MyConfig.Tag: the value's type is taken from the default's
 * class.
 */
public class SharedPreferencesUtils {
	public static String PREF_VALUE_SHADOW = "pref_value_shadow";
	private static final String SELECTED_READ_TAG = "selected_read_tag";
	private static final String CURRENT_CAMERA_PHOTO_PATH = "current_camera_photo_path";

	public static void setParam(Context context, String key, Object object) {
		SharedPreferences.Editor editor = context.getSharedPreferences(MyConfig.Tag, Context.MODE_PRIVATE).edit();
		// A value of any other type, or a null value, is not stored, although apply still runs.
		if (object instanceof String) {
			editor.putString(key, (String) object);
		} else if (object instanceof Integer) {
			editor.putInt(key, (Integer) object);
		} else if (object instanceof Boolean) {
			editor.putBoolean(key, (Boolean) object);
		} else if (object instanceof Float) {
			editor.putFloat(key, (Float) object);
		} else if (object instanceof Long) {
			editor.putLong(key, (Long) object);
		}
		editor.apply();
	}

	public static Object getParam(Context context, String key, Object defaultObject) {
		SharedPreferences sp = context.getSharedPreferences(MyConfig.Tag, Context.MODE_PRIVATE);
		if (defaultObject instanceof String) {
			// Reading a key that was saved with another type throws ClassCastException from
			// SharedPreferences.
			return sp.getString(key, (String) defaultObject);
		} else if (defaultObject instanceof Integer) {
			return sp.getInt(key, (Integer) defaultObject);
		} else if (defaultObject instanceof Boolean) {
			return sp.getBoolean(key, (Boolean) defaultObject);
		} else if (defaultObject instanceof Float) {
			return sp.getFloat(key, (Float) defaultObject);
		} else if (defaultObject instanceof Long) {
			return sp.getLong(key, (Long) defaultObject);
		}
		// A null or unsupported default returns null without reading the file.
		return null;
	}

	/** Whether the user agreement box is ticked (1). */
	public static boolean getSelectedReadTag(Context context) {
		// The tag is stored as an int: 1 means ticked, and anything else, including the default 0,
		// means not ticked.
		return (Integer) getParam(context, SELECTED_READ_TAG, 0) == 1;
	}

	public static void setSelectedReadTag(Context context, int tag) {
		setParam(context, SELECTED_READ_TAG, tag);
	}

	public static String getDefaultCurrentCameraPhotoPath(Context context) {
		// An empty string means no photo path has been stored yet.
		return (String) getParam(context, CURRENT_CAMERA_PHOTO_PATH, "");
	}

	public static void setDefaultCurrentCameraPhotoPath(Context context, String path) {
		setParam(context, CURRENT_CAMERA_PHOTO_PATH, path);
	}
}
