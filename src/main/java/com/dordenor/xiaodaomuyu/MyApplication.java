/*
 * Runs once per process before any screen opens: it sets up the template database delegate with
 * the application context, then the image loader that the pager adapter configures.
 */
package com.dordenor.xiaodaomuyu;

import android.app.Application;

import com.dordenor.xiaodaomuyu.template.database.AppDelegate;
import com.dordenor.xiaodaomuyu.ui.view.ShowMainPager;

/**
 * 程序入口：给模板数据库（LiteOrm）提供 Context，并像首页（ShowMainPager）那样配置 ImageLoader，
 * 使每个入口的页面都能用它
 */
public class MyApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		AppDelegate.getInstance().init(this);
		ShowMainPager.ViewPagerAdapter.configImageLoader(this);
	}
}
