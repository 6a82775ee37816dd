/*
 * Error-level debug logger, switched by flag, that tags each message with its caller's file and
 * line.
 */
package com.syvolin.utils;

import android.util.Log;

public class L {
	public static boolean flag = true;
	
	public static void l(String information){
		if(flag){
			StackTraceElement[] stackTraceElements = (new Throwable()).getStackTrace();
			// Frame 0 is l itself, so frame 1 is its caller; output looks like Main.java_42_text.
			StackTraceElement ste = stackTraceElements[1];
			Log.e("--Nil-", String.format("%s_%s_%s", ste.getFileName(), ste.getLineNumber(), information));
		}
	}

}
