/*
 * Supplies the template version of ContentView. The base class builds the title, button and grid;
 * this subclass only turns a template list into a TemplateGridViewContentAdapter tied to the
 * view's context.
 */
package com.dordenor.xiaodaomuyu.ui.view.store;

import android.content.Context;
import android.widget.ListAdapter;

import com.syvolin.goods.GoodsStaticTemplate;

import java.util.ArrayList;

/**
 * 模板分类区块：标题、"更多"按钮和模板网格
 */
public class TemplateContentView extends ContentView<GoodsStaticTemplate> {

	public TemplateContentView(Context context, String title, String moreText, int classId) {
		super(context, title, moreText, classId);
	}

	@Override
	protected ListAdapter adapter(ArrayList<GoodsStaticTemplate> list) {
		// This adapter has no button listeners, so download buttons stay invisible and edit clicks
		// do nothing.
		return new TemplateGridViewContentAdapter(getContext(), list);
	}
}
