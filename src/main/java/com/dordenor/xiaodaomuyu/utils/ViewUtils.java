/*
 * Provides thin wrappers that build an AppCompat alert dialog with two buttons and show short
 * toasts from text or a string resource.
 */
package com.dordenor.xiaodaomuyu.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

/** Dialog and toast shortcuts. */
public class ViewUtils {

	/** A message dialog with a negative and a positive button; a null listener just closes it. */
	public static AlertDialog createAlertDialog(Context context, String message, String negativeText,
			DialogInterface.OnClickListener negativeListener, String positiveText,
			DialogInterface.OnClickListener positiveListener) {
		// The dialog is created but not shown; the caller must call show.
		return new AlertDialog.Builder(context).setMessage(message)
				.setNegativeButton(negativeText, negativeListener)
				.setPositiveButton(positiveText, positiveListener).create();
	}

	public static void showToastShort(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * This overload treats the int as a string resource id, not as a number to display.
	 */
	public static void showToastShort(Context context, int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}
}
