/*
 * Shows the template-list footer string as one line of text, centred, with 30 px of padding above
 * and below, like the sticker footer.
 */
package com.dordenor.xiaodaomuyu.ui.view.store;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import com.dordenor.xiaodaomuyu.R;

/**
 * 模板列表底部
 */
public class ClassifyTemplateFooterView extends TextView {

	public ClassifyTemplateFooterView(Context context) {
		super(context);
		setGravity(Gravity.CENTER);
		setPadding(0, 30, 0, 30);
		setText(R.string.classify_footer_template);
	}
}
