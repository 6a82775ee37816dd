/*
 * Specialises the generic ContentView for GoodsStick items by supplying the grid adapter, and
 * passes the title, more text and class id unchanged to the base.
 */
package com.dordenor.xiaodaomuyu.ui.view.store;

import android.content.Context;
import android.widget.ListAdapter;

import com.syvolin.goods.GoodsStick;

import java.util.ArrayList;

/**
 * 贴纸分类区块：标题、"更多"按钮和贴纸网格
 */
public class ClassifyContentView extends ContentView<GoodsStick> {

	public ClassifyContentView(Context context, String title, String moreText, int classId) {
		super(context, title, moreText, classId);
	}

	@Override
	protected ListAdapter adapter(ArrayList<GoodsStick> list) {
		return new StickGridViewContentAdapter(getContext(), list);
	}
}
