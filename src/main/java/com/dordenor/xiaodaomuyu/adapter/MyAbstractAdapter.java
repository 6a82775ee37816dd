/*
 * A generic base for list and grid adapters. getView asks ViewHolder.get for a cell of
 * mItemLayoutId, possibly reusing convertView, then hands the cell, the item and the position to
 * the subclass's convert, which fills it.
 */
package com.dordenor.xiaodaomuyu.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.dordenor.xiaodaomuyu.ui.view.ViewHolder;

import java.util.List;

/**
 * List/grid adapter over a list of items: each cell is inflated from one layout and filled by
 * convert through a ViewHolder.
 */
public abstract class MyAbstractAdapter<T> extends BaseAdapter {
	protected Context mContext;
	protected List<T> mDatas;
	protected final int mItemLayoutId;

	public MyAbstractAdapter(Context context, List<T> mDatas, int itemLayoutId) {
		this.mContext = context;
		this.mDatas = mDatas;
		this.mItemLayoutId = itemLayoutId;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so getItem is then never asked for a position.
		return mDatas == null ? 0 : mDatas.size();
	}

	@Override
	public T getItem(int position) {
		return mDatas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = ViewHolder.get(mContext, convertView, parent, mItemLayoutId, position);
		convert(holder, getItem(position), position);
		return holder.getConvertView();
	}

	/**
	 * This only swaps the reference; callers call notifyDataSetChanged to redraw.
	 */
	public void setData(List<T> datas) {
		this.mDatas = datas;
	}

	public abstract void convert(ViewHolder helper, T item, int position);
}
