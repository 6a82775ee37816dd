/*
 * A FragmentActivity that also acts as an uncaught-exception handler; on such an exception it only
 * logs the throwable's text at info level and neither rethrows nor ends the thread.
 */
package com.syvolin.utils;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

public class MyCatchException extends FragmentActivity implements
		Thread.UncaughtExceptionHandler {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}
	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
		Log.i("＝＝＝＝＝＝mmm=====", "uncaughtException   "+throwable);
		
	}

}
