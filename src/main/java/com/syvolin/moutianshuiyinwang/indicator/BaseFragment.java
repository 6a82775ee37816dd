/*
 * A template for shop tab fragments. onCreateView inflates getLayoutId() into mView, then runs
 * initView and initData before returning the view. A hosting screen sets the two listener fields
 * so subclasses can report a tapped stick or template (with its image), or a "more" button for a
 * class id and name.
 */
package com.syvolin.moutianshuiyinwang.indicator;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syvolin.goods.GoodsStaticTemplate;
import com.syvolin.goods.GoodsStick;

/**
 * 商店标签页基类：加载布局后依次调用 initView、initData
 */
public abstract class BaseFragment extends Fragment {
	protected View mView;
	/**
	 * These fields stay null until the host sets them, so subclasses must check before calling.
	 */
	protected GridViewOnItemClickListener gridViewOnItemClickListener;
	protected MoreButtonClickListener moreButtonClickListener;

	public interface GridViewOnItemClickListener {
		void onClickGridView(GoodsStick stick);

		void onClickTemplateGridView(GoodsStaticTemplate template, Bitmap bitmap);
	}

	public interface MoreButtonClickListener {
		void onClickMoreButton(int class_id, String name);
	}

	public void setGridViewOnItemClickListener(GridViewOnItemClickListener listener) {
		gridViewOnItemClickListener = listener;
	}

	public void setMoreButtonClickListener(MoreButtonClickListener listener) {
		moreButtonClickListener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false; the fragment system attaches the returned view. The hooks run on
		// every view creation, so initData can run again when the same fragment rebuilds its view.
		mView = inflater.inflate(getLayoutId(), container, false);
		initView();
		initData();
		return mView;
	}

	protected abstract int getLayoutId();

	protected abstract void initView();

	protected abstract void initData();
}
