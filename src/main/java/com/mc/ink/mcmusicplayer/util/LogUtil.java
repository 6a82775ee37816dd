/*
 * Passes tag and message unchanged to android.util.Log.i.
 */
package com.mc.ink.mcmusicplayer.util;

import android.util.Log;

/** Logging shortcut of the music player. */
public class LogUtil {
	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}
}
