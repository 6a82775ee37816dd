/*
 * One page per goods class: position i shows fragments[i] under the name of titles[i]. Both lists
 * are kept by reference. The count follows fragments only, so titles must be at least as long or
 * getPageTitle throws IndexOutOfBoundsException.
 */
package com.syvolin.moutianshuiyinwang.indicator;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.syvolin.goods.GoodsClass;

import java.util.ArrayList;

/**
 * 每个分类一页，标题为分类名称
 */
public class StickViewPagerAdapter extends FragmentPagerAdapter {
	private ArrayList<Fragment> mFragments;
	private ArrayList<GoodsClass> mTitles;

	public StickViewPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments, ArrayList<GoodsClass> titles) {
		super(fm);
		mFragments = fragments;
		mTitles = titles;
	}

	@Override
	public Fragment getItem(int position) {
		return mFragments.get(position);
	}

	@Override
	public int getCount() {
		return mFragments.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// The tab bar reads this name to label tab i.
		return mTitles.get(position).getName();
	}
}
