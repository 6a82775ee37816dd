/*
 * Reads display metrics: getDisplaySize wraps the default display's pixel width and height in an
 * OpenCV Size, and getDensity returns the density scale factor from the activity's resources.
 */
package com.welvevia.kuaiqu.utils;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import org.opencv.core.Size;

public class AndroidScreenUtil {
	
	/**
	 * 获取屏幕的宽和高
	 */
	public static Size getDisplaySize(Context mContext) {
		WindowManager wm = (WindowManager) mContext
				.getSystemService(Context.WINDOW_SERVICE);
		int width = wm.getDefaultDisplay().getWidth();
		int height = wm.getDefaultDisplay().getHeight();
		Size mySize = new Size(width, height);
		return mySize;
	}


	public static float getDensity(Activity activity){
		DisplayMetrics dm = new DisplayMetrics();
	    dm = activity.getResources().getDisplayMetrics();
		return dm.density;
	}
}
