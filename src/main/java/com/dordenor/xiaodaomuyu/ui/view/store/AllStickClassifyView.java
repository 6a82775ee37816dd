/*
 * Stacks added sections vertically at full width.
 */
package com.dordenor.xiaodaomuyu.ui.view.store;

import android.content.Context;
import android.widget.LinearLayout;
import android.view.View;

/**
 * 分类区块的竖直容器
 */
public class AllStickClassifyView extends LinearLayout {

	public AllStickClassifyView(Context context) {
		super(context);
		setOrientation(VERTICAL);
	}

	public void addSubLayoutView(View view) {
		// A view that already has a parent is detached first, because adding it to a second parent
		// would throw.
		if (view.getParent() != null) {
			((android.view.ViewGroup) view.getParent()).removeView(view);
		}
		addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}
}
