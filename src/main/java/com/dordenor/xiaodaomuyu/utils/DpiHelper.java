/*
 * Reads the screen density scale factor from a context's display metrics.
 */
package com.dordenor.xiaodaomuyu.utils;

import android.content.Context;
import android.util.DisplayMetrics;

public class DpiHelper {

    public static float getDpi(Context ctx) {
        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        return dm.density;

    }
}
