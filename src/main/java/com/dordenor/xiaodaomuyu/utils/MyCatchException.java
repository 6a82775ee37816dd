/*
 * An activity that also acts as an uncaught-exception handler, logging the thrown exception
 * through L.detail when set as a thread's handler.
 */
package com.dordenor.xiaodaomuyu.utils;

import android.app.Activity;
import android.os.Bundle;

public class MyCatchException extends Activity implements Thread.UncaughtExceptionHandler {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        L.detail("=======小道木鱼==："+e);
    }

}
