/*
 * Static helpers backed by SharedPreferences, plus logging, bitmap and string utilities. Audio and
 * video min/max values go through one private getter/setter pair on the file named by Tag,
 * defaulting to 0. Ad state (open_ads, count, jifen) lives in a separate "ads" file, and
 * getShowAds and getJifenCountAccess compare it against SHOW_TIMES and the JIFEN limits. isValid
 * reads its own "sina_token" file. All writes use commit, so each call blocks until the value is
 * written.
 */
package com.welvevia.kuaiqu.ad;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;

public class MyConfig {
	/**
	 * Gates both l and ll; when false, neither builds a stack trace nor logs anything.
	 */
	public static boolean flag = true;
	/**
	 * Also the SharedPreferences file name for the audio/video keys, so changing it leaves
	 * previously stored values unreadable.
	 */
	public static String Tag = "kuaiqu";
	public static final String CURRENT_VIDEO_MIN = "current_video_min";
	public static final String CURRENT_VIDEO_MAX = "current_video_max";
	public static final String CURRENT_AUDIO_MIN = "current_audio_min";
	public static final String CURRENT_AUDIO_MAX = "current_audio_max";
	public static String WIDTH_STRING = "width";
	public static String HEIGHT_STRING = "height";

	/**
	 * Byte multipliers used by getFileSizeM.
	 */
	static int KB = 1024;
	static int MB = 1024 * 1024;
	/**
	 * Threshold on the stored count: at or above it getShowAds returns true and
	 * getJifenCountAccess stops passing on count alone.
	 */
	public static int SHOW_TIMES = 4;
	public static int JIFEN_MAX = 1000;
	public static int JIFEN_MAX_END = 1200;

	public static int getCurrentAudioMin(Context context) {
		return getIntFromSharePrefenrence(context, CURRENT_AUDIO_MIN, 0);
	}

	public static int getCurrentAudioMax(Context context) {
		return getIntFromSharePrefenrence(context, CURRENT_AUDIO_MAX, 0);
	}

	public static int getCurrentVideoMin(Context context) {
		return getIntFromSharePrefenrence(context, CURRENT_VIDEO_MIN, 0);
	}

	public static void setCurrentAudioMin(Context context, int min) {
		saveIntToSharePreference(context, CURRENT_AUDIO_MIN, min);
	}

	public static void setCurrentAudioMax(Context context, int max) {
		saveIntToSharePreference(context, CURRENT_AUDIO_MAX, max);
	}

	/**
	 * Reads from the Tag-named file and returns defaultValue when the key has never been stored.
	 */
	private static int getIntFromSharePrefenrence(Context context, String key,
			int defaultValue) {
		SharedPreferences share = context.getSharedPreferences(Tag,
				Context.MODE_PRIVATE);
		int i = share.getInt(key, defaultValue);
		return i;
	}

	public static int getCurrentVideoMax(Context context) {
		return getIntFromSharePrefenrence(context, CURRENT_VIDEO_MAX, 0);
	}

	public static void setCurrentVideoMin(Context context, int min) {
		saveIntToSharePreference(context, CURRENT_VIDEO_MIN, min);
	}

	public static void setCurrentVideoMax(Context context, int max) {
		saveIntToSharePreference(context, CURRENT_VIDEO_MAX, max);
	}

	/**
	 * Writes synchronously through commit on the Tag-named file, the same file the getter above
	 * reads.
	 */
	private static void saveIntToSharePreference(Context context, String key,
			int value) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(Tag,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt(key, value);
		editor.commit();
	}

	// 打印log
	public static void l(String info) {
		if (flag) {
			StackTraceElement[] sts = (new Throwable()).getStackTrace();
			StackTraceElement st = sts[1];

			String LogCat = String.format("[%s]%s[%s]", st.getMethodName(),
					st.getLineNumber(), info);
			Log.e("Mouge:======", LogCat);
		}
	}

	public static void ll(String info) {
		if (flag) {
			// Same caller lookup as l, but the output also includes the caller's file name and is
			// logged under a different tag.
			StackTraceElement[] sts = (new Throwable()).getStackTrace();
			StackTraceElement st = sts[1];

			String LogCat = String.format("[%s][%s]%s[%s]", st.getFileName(),
					st.getMethodName(), st.getLineNumber(), info);
			Log.e("RecoveryPicture", LogCat);
		}
	}

	/** bitmap合成的方法 */
	public static Bitmap createBitmap(Bitmap src, Bitmap watermark) {

		// A null src returns null, but watermark must be non-null or getHeight throws. The result
		// is src's width by the combined height: a 100x80 src over a 60x20 watermark gives
		// 100x100, with the watermark drawn from y=80.
		if (src == null) {
			return null;
		}
		int w = src.getWidth();
		int h = src.getHeight();
		int wh = watermark.getHeight();

		Bitmap newb = Bitmap.createBitmap(w, h + wh, Bitmap.Config.ARGB_8888);// 宽度同src，高度为src加水印的高度
		Canvas cv = new Canvas(newb);
		cv.drawBitmap(src, 0, 0, null);// 在 0，0坐标开始画入src

		cv.drawBitmap(watermark, 0, h, null);// 在src的下方画入水印
		cv.save(Canvas.ALL_SAVE_FLAG);// 保存

		cv.restore();
		return newb;
	}

	/** 判断是否还在有效的token的范围内类型 */
	public static boolean isValid(Context context) {
		// Valid while now is at or before stored current_time plus expires_in, so both must be in
		// milliseconds. With nothing stored the sum is 0 and the result is false. A non-numeric
		// expires_in throws NumberFormatException.
		SharedPreferences sharedata = context.getSharedPreferences("sina_token",
				Context.MODE_PRIVATE);
		String expires_in = sharedata.getString("expires_in", null);
		long current_time = sharedata.getLong("current_time", 0);
		long expires_in_long = 0;
		if (expires_in != null) {
			expires_in_long = Long.parseLong(expires_in);
		}
		long beforeTime = current_time + expires_in_long;

		long thisCurrentTime = System.currentTimeMillis();

		if (thisCurrentTime <= beforeTime) {
			return true;
		} else {
			return false;
		}
	}

	public static String getRealPath(String fileUrl) {
		fileUrl.toString();
		String fileName = fileUrl.toString().replace("file://", "");
		if (!fileName.startsWith("/mnt")) {
			fileName = "/mnt" + fileName;
		}
		return fileName;
	}

	public static String getFileSizeM(long in){
		String result;
		String M;
		// The comparison is strict, so exactly 1048576 bytes prints 1024KB, while 1572864 prints
		// 1M512KB. Remainders under 1 KB are dropped.
		if(in>MB){
			M = in/MB+"M"+ (in%MB)/KB+"KB";
		}else{
			M = in/KB+"KB";
		}
		result  = M;
		return result;
	}
	
	/**
	 * Stores the jifen value that getJifen and getJifenCountAccess read from the "ads" file.
	 */
	public static void setYoumiJifen(Context context,int value){
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				"ads", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt("jifen", value);
		editor.commit();
	}
	public static void setOpenAds(Context context,int num){
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				"ads", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt("open_ads", num);
		editor.commit();
	}
	public static boolean getOpenAds(Context context){
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				"ads", Context.MODE_PRIVATE);
		int open_ads = sharedPreferences.getInt("open_ads", 0);
		// Only the exact value 1 counts as on; the default 0 and every other value read as off.
		if(open_ads==1){
			return true;
		}else{
			return false;
		}
		
	}
	/**
	 * Stores the count that getShowAds, getCount and getJifenCountAccess compare or return.
	 */
	public static void setPlayCount(Context context ,int num){
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				"ads", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt("count", num);
		editor.commit();		
	}
	public static boolean getShowAds(Context context){
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				"ads", Context.MODE_PRIVATE);
		int count = sharedPreferences.getInt("count", 0);
		if(count>=SHOW_TIMES){
			return true;
		}else{
			return false;
		}		
	}
	public static int getCount(Context context){
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				"ads", Context.MODE_PRIVATE);
		int count = sharedPreferences.getInt("count", 0);
		return count;
	}
	public static int getJifen(Context context){
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				"ads", Context.MODE_PRIVATE);
		int jifen = sharedPreferences.getInt("jifen", 0);
		return jifen;
	}
	public static boolean getJifenCountAccess(Context context){
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				"ads", Context.MODE_PRIVATE);
		int jifen = sharedPreferences.getInt("jifen", 0);
		int count = sharedPreferences.getInt("count", 0);
		// Passes if ads are off, count is below SHOW_TIMES, or jifen reaches JIFEN_MAX_END or
		// JIFEN_MAX. With defaults, ads on, count 4 and jifen 999 gives false, and jifen 1000
		// gives true.
		if(!getOpenAds(context)){
			return true;
		}
		if(count<SHOW_TIMES){
			return true;
		}
		if(jifen>=JIFEN_MAX_END){
			return true;
		}
		if(jifen>= JIFEN_MAX){
			return true;
		}
		return false;
	}
}
