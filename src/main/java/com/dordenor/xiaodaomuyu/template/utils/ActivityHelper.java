/*
 * Starts the given Activity class with an explicit Intent and no extras, asking for a result under
 * requestCode.
 */
package com.dordenor.xiaodaomuyu.template.utils;

import android.app.Activity;
import android.content.Intent;

/**
 * Activity 跳转助手
 */
public class ActivityHelper {

	public static void startActivityForResult(Activity activity, Class<?> cls, int requestCode) {
		activity.startActivityForResult(new Intent(activity, cls), requestCode);
	}
}
