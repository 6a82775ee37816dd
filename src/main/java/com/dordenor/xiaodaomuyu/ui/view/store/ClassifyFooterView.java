/*
 * Shows the sticker-list footer string as one line of text, centred, with 30 px of padding above
 * and below.
 */
package com.dordenor.xiaodaomuyu.ui.view.store;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import com.dordenor.xiaodaomuyu.R;

/**
 * 贴纸列表底部
 */
public class ClassifyFooterView extends TextView {

	public ClassifyFooterView(Context context) {
		super(context);
		setGravity(Gravity.CENTER);
		setPadding(0, 30, 0, 30);
		setText(R.string.classify_footer_stick);
	}
}
