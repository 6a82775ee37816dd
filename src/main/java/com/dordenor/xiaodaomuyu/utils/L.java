/*
 * Debug logging helpers gated by the DEBUG flag, plus status bar styling for an activity and a
 * simple elapsed-time stopwatch. Caller-located logs take the frame at index 1 of a fresh
 * Throwable's stack trace, which is the method that called l or detail. timeBegin stores a start
 * time under a key in the shared map, and timeEnd reads it, removes it and logs the difference, so
 * each key must be begun before it is ended.
 */
package com.dordenor.xiaodaomuyu.utils;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.util.HashMap;

public class L {
    private static boolean DEBUG = true;
    private static String LOG_TAG = "======Xiaodaomuyu===";
    /**
     * Shared by timeBegin and timeEnd; HashMap does no locking across threads.
     */
    public static HashMap<String, String> TimeMap = new HashMap<>();

    public static void title_white(Activity act) {
        Window window = act.getWindow();
        /** 顶部状态栏半透明 */
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }

    public static void title_black(Activity act) {
        Window window = act.getWindow();
        /** 顶部状态栏半透明，并使用深色状态栏图标 */
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // setSystemUiVisibility replaces the whole visibility value, so other system UI flags are
        // cleared; the light flag draws dark status bar icons.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

    }

    public static void logd(Context ctx, String content) {
        if (DEBUG) {
            // The tag is the context's simple class name, such as "MainActivity" for that
            // activity.
            Log.d(ctx.getClass().getSimpleName(), content);
        }
    }

    public static void loge(Context ctx, String content) {
        if (DEBUG) {
            Log.e(ctx.getClass().getSimpleName(), content);
        }
    }

    public static void l(String tag, String content) {
        if (DEBUG) {
            Log.i("====" + LOG_TAG + tag, content);
        }
    }

    public static void l(String content) {
        if (DEBUG) {
            StackTraceElement[] stackTrace = (new Throwable()).getStackTrace();
            // Index 0 is this method itself; index 1 is its caller.
            StackTraceElement ste = stackTrace[1];
            String filename = ste.getFileName();
            int linenum = ste.getLineNumber();
            String msg = String.format("[%s][%s][%s]", filename, linenum, content);
            Log.e(LOG_TAG, msg);

        }
    }

    /**
     * 输出内容:
     * 1	调用处的文件名
     * 2	调用处的方法名
     * 3	行数
     */
    public static void detail(String content) {
        if (DEBUG) {

            StackTraceElement[] stackTrace = (new Throwable()).getStackTrace();
            for (int id = 0; id < stackTrace.length; id++) {
                // The loop runs once per stack frame but always reads index 1, so the same caller
                // line is logged stackTrace.length times.
                StackTraceElement ste = stackTrace[1];
                String filename = ste.getFileName();
                String methodName = ste.getMethodName();
                int linenum = ste.getLineNumber();

                String msg = String.format("[%s][%s]%s[%s]", filename, methodName, linenum, content);
                Log.e(LOG_TAG, msg);

            }
        }
    }

    public static void timeBegin(String key) {
        // A key that is already running is not restarted; its first start time is kept.
        if (!TimeMap.containsKey(key)) {
            l("=====" + key + "====begin!");
            long nowTime = System.currentTimeMillis();
            // The start time is stored as a decimal string, which timeEnd reads back with
            // Long.parseLong.
            TimeMap.put(key, "" + nowTime);


        } else {
            l("====已经存在，请修改Tag或者封闭End====");

        }

    }

    public static void timeEnd(String key) {
        // -1 is logged when no timeBegin call started this key.
        long leftTime = -1;
        if (TimeMap.containsKey(key)) {
            long nowTime = System.currentTimeMillis();
            long oldTime = Long.parseLong(TimeMap.get(key));
            // A begin at 1000 ms and an end at 1250 ms logs 250.
            leftTime = nowTime - oldTime;
            TimeMap.remove(key);
        } else {
            l("====请先写Begin====");
        }

        l("===" + key + "===Waste Time:" + leftTime);


    }

}
