/*
 * One-method callback, so it can be implemented inline or by the Activity itself.
 */
package com.dordenor.xiaodaomuyu.ui.view.store;

/**
 * 把编辑页返回的图片路径从 Fragment 交给所在的 Activity
 */
public interface ActivityResultInterface {
	void onActivityBack(String path);
}
