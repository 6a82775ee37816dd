/*
 * Builds the dialog's view in code: a vertical, centred layout with a spinner above the message.
 * It returns the dialog unshown, for the caller to show and dismiss.
 */
package com.welvevia.kuaiqu.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The "please wait" dialog shown while a picture is saved: a spinner and the given message; it
 * can't be cancelled by the user.
 */
public class WaitingProgressDialog {

	public static Dialog createWaitingProgressDialog(Context context, String message) {
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		// The padding is in raw pixels, not scaled by density.
		layout.setPadding(40, 40, 40, 40);
		layout.addView(new ProgressBar(context));
		TextView text = new TextView(context);
		text.setText(message);
		layout.addView(text);

		Dialog dialog = new Dialog(context);
		// Back presses cannot dismiss it, so the caller has to dismiss it.
		dialog.setCancelable(false);
		dialog.setContentView(layout);
		return dialog;
	}
}
