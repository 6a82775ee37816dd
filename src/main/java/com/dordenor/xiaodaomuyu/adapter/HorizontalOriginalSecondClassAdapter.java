/*
 * Shows the names of a list of GoodsClass items as plain text cells built in code without a
 * layout, for a horizontal list of second-level class names.
 */
package com.dordenor.xiaodaomuyu.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.syvolin.goods.GoodsClass;

import java.util.ArrayList;

/**
 * 横向二级分类名称列表
 */
public class HorizontalOriginalSecondClassAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<GoodsClass> mList;

	public HorizontalOriginalSecondClassAdapter(Context context, ArrayList<GoodsClass> list) {
		mContext = context;
		mList = list;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The cast assumes every recycled view came from this adapter, which only makes TextViews.
		TextView textView = (TextView) convertView;
		// New cells get their centring, padding and grey text once; recycled cells keep these and
		// only change their text.
		if (textView == null) {
			textView = new TextView(mContext);
			textView.setGravity(Gravity.CENTER);
			textView.setPadding(30, 10, 30, 10);
			textView.setTextColor(Color.DKGRAY);
		}
		textView.setText(mList.get(position).getName());
		return textView;
	}
}
