/*
 * Two small geometry helpers used for touch handling.
 */
package com.dordenor.xiaodaomuyu.template.utils;

import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

/**
 * 控件位置工具
 */
public class ViewUtils {

	/**
	 * 触摸点是否落在按钮区域内
	 */
	public static boolean isInButton(MotionEvent event, RectF rect) {
		// getX and getY are relative to the view receiving the event, so rect must use that view's
		// coordinates.
		return rect.contains(event.getX(), event.getY());
	}

	/**
	 * 控件在父容器中的位置（未计旋转缩放）
	 */
	public static Rect getRectInScreen(View view) {
		return new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
	}
}
