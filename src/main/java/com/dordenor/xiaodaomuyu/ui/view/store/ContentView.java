/*
 * Builds a vertical block from one layout holding a title, a "more" button and a grid; a subclass
 * only decides how a list becomes grid cells. The constructor stores the texts, but they appear on
 * screen only when updateView is called. Each addListView call installs a fresh adapter, replacing
 * any earlier one.
 */
package com.dordenor.xiaodaomuyu.ui.view.store;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.dordenor.xiaodaomuyu.R;

import java.util.ArrayList;

/**
 * 分类区块：标题、"更多"按钮和网格；子类给出网格的适配器
 */
abstract class ContentView<T> extends LinearLayout {
	private final String title;
	private final String moreText;
	private final int classId;
	private final TextView titleView;
	private final Button moreButton;
	private final GridView gridView;

	ContentView(Context context, String title, String moreText, int classId) {
		super(context);
		this.title = title;
		this.moreText = moreText;
		this.classId = classId;
		setOrientation(VERTICAL);
		// The inflated children are attached to this layout, so the findViewById calls below
		// search this view's own tree.
		LayoutInflater.from(context).inflate(R.layout.classify_content_view, this, true);
		titleView = (TextView) findViewById(R.id.classify_title);
		moreButton = (Button) findViewById(R.id.classify_more);
		gridView = (GridView) findViewById(R.id.classify_grid);
	}

	public void setButtonClickListener(View.OnClickListener listener) {
		moreButton.setOnClickListener(listener);
	}

	/**
	 * 更新标题和按钮文字；按钮文字为空时隐藏按钮
	 */
	public void updateView() {
		titleView.setText(title);
		moreButton.setText(moreText);
		moreButton.setVisibility(moreText == null || moreText.length() == 0 ? View.GONE : View.VISIBLE);
	}

	public void addListView(ArrayList<T> list) {
		// The subclass's adapter is built anew on every call, so an earlier list is dropped, not
		// merged.
		gridView.setAdapter(adapter(list));
	}

	protected abstract ListAdapter adapter(ArrayList<T> list);

	public GridView getGridView() {
		return gridView;
	}

	/**
	 * Returns the classId given at construction; it never changes afterwards.
	 */
	public int getContentTag() {
		return classId;
	}
}
