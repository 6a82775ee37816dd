/*
 * Sets the given view as content when the dialog is constructed, so the caller only needs to show
 * it.
 */
package com.dordenor.xiaodaomuyu.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

/*
 * A dialog that shows a given view with a given theme.
 */
public class CustomDialog extends Dialog {

	public CustomDialog(Context context, View layout, int style) {
		super(context, style);
		setContentView(layout);
	}
}
