/*
 * Stores app settings as ints in the private SharedPreferences file named by Tag, with typed
 * getters and setters that each map to one key constant. Every setter goes through
 * saveIntToSharePreference, which writes with commit. Every getter goes through
 * getIntFromSharePrefenrence with a per-key default, so a key never written reads back as that
 * default. Screen size is cached by initScreenWidthHeight, and getScreenWidth and getScreenHeight
 * return 0 until it has run with a positive size.
 */
package com.welvevia.kuaiqu.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.DisplayMetrics;

public class KuaiquConfig {
	/**
	 * Keys are public non-final statics, so reassigning one changes where every later read and
	 * write goes, and values stored under the old key are no longer read.
	 */
	public static String WIDTH_STRING = "screen_width";
	public static String HEIGHT_STRING = "screen_height";
	public static String Tag = "kuaiqu";
	public static String VERSION = "version";
	public static String DRAW_STYLE = "style";
	public static String DRAW_COLOR = "color";
	public static String DRAW_PENSIZE = "pensize";
	public static String DRAW_ALPHA = "alpha";

	public static String OPEN_TIME = "open_times";
	public static int MAX_SAVE_COUNT = 3;
	public static int MAX_SAVE_VIDEO_COUNT = 2;
	public static String SAVE_COUNT = "save_count";
	public static String SAVE_VIDEO_COUNT = "save_video_count";
	
	public static String HAVE_COMMENT = "have_comment";
	
	public static String SAVE_DOUYIN_VIDEO_COUNT = "save_douyin_video_count";
	
	public static void setDouyinVideoSaveCount(Context context,int value){
		saveIntToSharePreference(context, SAVE_DOUYIN_VIDEO_COUNT, value);
	}
	
	
	public static int getDouyinVideoSaveCount(Context context){
		return getIntFromSharePrefenrence(context, SAVE_DOUYIN_VIDEO_COUNT, 0);
	}
	
	public static void initScreenWidthHeight(Activity activity,Context context){
		DisplayMetrics metric = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metric);
		int SCREEN_WIDTH = metric.widthPixels; // 屏幕宽度（像素）
		int SCREEN_HEIGHT = metric.heightPixels; // 屏幕高度（像素）
		// Writes only when both sides are positive; otherwise any previously stored size is kept.
		if(SCREEN_WIDTH > 0 && SCREEN_HEIGHT > 0){
			saveIntToSharePreference(context, WIDTH_STRING, SCREEN_WIDTH);
			saveIntToSharePreference(context, HEIGHT_STRING, SCREEN_HEIGHT);
		}
	}

	public static int getScreenWidth(Context context) {
		return getIntFromSharePrefenrence(context, WIDTH_STRING, 0);
	}

	public static int getScreenHeight(Context context) {
		return getIntFromSharePrefenrence(context, HEIGHT_STRING, 0);
	}
	
	/**
	 * 画笔的属性
	 */
	public static int getDrawToolStyle(Context context) {
		return getIntFromSharePrefenrence(context, DRAW_STYLE, 0);
	}

	public static int getDrawToolColor(Context context) {
		// The default is the packed int from Color.parseColor; a six-digit string gets full alpha.
		return getIntFromSharePrefenrence(context, DRAW_COLOR,
				Color.parseColor("#ff1472"));
	}

	public static int getDrawToolPensize(Context context) {
		// Until set, the pen size reads as 10 and the alpha as 255, which is fully opaque on the 0
		// to 255 scale.
		return getIntFromSharePrefenrence(context, DRAW_PENSIZE, 10);
	}

	public static int getDrawToolAlpha(Context context) {
		return getIntFromSharePrefenrence(context, DRAW_ALPHA, 255);
	}

	public static void setDrawToolStyle(Context context, int style) {
		saveIntToSharePreference(context, DRAW_STYLE, style);
	}

	public static void setDrawToolColor(Context context, int color) {
		saveIntToSharePreference(context, DRAW_COLOR, color);
	}

	public static void setDrawToolPensize(Context context, int pensize) {
		saveIntToSharePreference(context, DRAW_PENSIZE, pensize);
	}

	public static void setDrawToolAlpha(Context context, int alpha) {
		saveIntToSharePreference(context, DRAW_ALPHA, alpha);
	}

	public static void setInpaintOpenTime(Context context,int count){
		saveIntToSharePreference(context, OPEN_TIME, count);
	}
	
	public static int getInpaintOpenTime(Context context){
		// The open count defaults to 1, not 0, so a fresh install reads as already opened once.
		return getIntFromSharePrefenrence(context, OPEN_TIME, 1);
	}
	
	public static void setInpaintSaveCount(Context context,int count){
		saveIntToSharePreference(context, SAVE_COUNT, count);
		
	}
	
	public static int getInpaintSaveCount(Context context){
		return getIntFromSharePrefenrence(context, SAVE_COUNT, 0);
	}

	public static void setRepaintVideoSaveCount(Context context,int count){
		saveIntToSharePreference(context, SAVE_VIDEO_COUNT, count);
		
	}
	
	public static int getRepaintVideoSaveCount(Context context){
		return getIntFromSharePrefenrence(context, SAVE_VIDEO_COUNT, 0);
	}
	
	public static void setInpaintComment(Context context,int value){
		saveIntToSharePreference(context, HAVE_COMMENT, value);
	}
	
	public static boolean getInpaintComment(Context context){
		// Only a stored 1 means true; 0, -1, any other value, or no value at all give false.
		int have = getIntFromSharePrefenrence(context, HAVE_COMMENT, 0);
		switch(have){
		case 1:
			return true;
		case 0:
			return false;
		case -1:
			return false;
		}
		return false;
	}
	

	private static int getIntFromSharePrefenrence(Context context, String key,
			int defaultValue) {
		// MODE_PRIVATE keeps the file readable only by this app.
		SharedPreferences share = context.getSharedPreferences(Tag,
				Context.MODE_PRIVATE);
		return share.getInt(key, defaultValue);
	}

	private static String getStringFromSharePrefenrence(Context context,
			String key, String defautValue) {
		SharedPreferences share = context.getSharedPreferences(Tag,
				Context.MODE_PRIVATE);
		return share.getString(key, defautValue);
	}

	private static void saveIntToSharePreference(Context context, String str,
			int code) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(Tag,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt(str, code);
		// commit writes to disk before returning, so each setter blocks its calling thread for the
		// write.
		editor.commit();
	}

	public static int getNewVersionCode(Context context) {
		// Reads 0 until setNewVersion has stored a code.
		return getIntFromSharePrefenrence(context, VERSION, 0);
	}

	public static void setNewVersion(Context context, int versionCode) {
		saveIntToSharePreference(context, VERSION, versionCode);
	}

}
