/*
 * Static helpers for debug logging and for styling the status bar of an Activity window.
 */
package com.syvolin.http;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class L {
	public static boolean flag = true;
	public static void l(String info)
	{
		if (flag) {
			// Index 1 of a fresh stack trace is the method that called l, so its file name and
			// source line are printed with the message; nothing is logged when flag is false.
			StackTraceElement[] stack = new Throwable().getStackTrace();
			StackTraceElement caller = stack[1];
			Log.e("--Nil--",
					String.format("[%s][%s][%s]",
							caller.getFileName(),
							caller.getLineNumber(),
							info
							)
			);
		}	
	}
	public static void title_white(Activity ctx)
	{
		Window window =ctx.getWindow();
		//使状态栏透明
		window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
	}
	
	public static void title_black(Activity ctx)
	{
			// setSystemUiVisibility replaces the view's current flags with the light status bar
			// flag, which gives dark status icons.
			Window window =ctx.getWindow();
			//使状态栏透明
			window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			//设置title黑色
		    window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
	}
}
