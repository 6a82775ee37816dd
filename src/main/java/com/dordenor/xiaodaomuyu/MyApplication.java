package com.dordenor.xiaodaomuyu;

import android.app.Application;

import com.dordenor.xiaodaomuyu.template.database.AppDelegate;

/**
 * 程序入口：给模板数据库（LiteOrm）提供 Context
 */
public class MyApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		AppDelegate.getInstance().init(this);
	}
}
