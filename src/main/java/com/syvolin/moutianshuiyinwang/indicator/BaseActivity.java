/*
 * A template for shop screens. onCreate sets mContext, applies the subclass's layout, then calls
 * initView, initListener and initData in that order. Listeners can therefore use the found views,
 * and data loading can rely on both.
 */
package com.syvolin.moutianshuiyinwang.indicator;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * 商店页面基类：设置布局后依次调用 initView、initListener、initData
 */
public abstract class BaseActivity extends FragmentActivity {
	protected Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// mContext is set before the hooks run so they can use it.
		mContext = this;
		setContentView(getContentViewLayoutID());
		initView();
		initListener();
		initData();
	}

	protected abstract int getContentViewLayoutID();

	protected abstract void initView();

	protected abstract void initListener();

	protected abstract void initData();
}
