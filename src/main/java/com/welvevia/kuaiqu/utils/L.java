/*
 * Combines debug logging, bitmap and file-size helpers, and SharedPreferences checks for a token
 * expiry and for ad display counters. Logging is switched by the static flag. It finds the caller
 * by taking the second frame of a new Throwable's stack trace. The ad helpers share the "ads"
 * preferences file: setPlayCount and setYoumiJifen store the values that getShowAds and
 * getJifenCountAccess compare against the static thresholds SHOW_TIMES, JIFEN_MAX and
 * JIFEN_MAX_END.
 */
package com.welvevia.kuaiqu.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;

public class L {
	public static boolean flag = true;
	static int KB = 1024;
	static int MB = 1048576;
	/** Log with the caller's file name */
	public static void l(String info) {
		if (flag) {
			StackTraceElement[] stackT = new Throwable().getStackTrace();
			// Frame 0 is this method and frame 1 is its direct caller; calling through another
			// wrapper would report the wrapper instead.
			StackTraceElement ste = stackT[1];
			String param = String.format("[%s][%s]",ste.getFileName(), info);
			Log.e("====kuaiqudev=====", param);
		}
	}

	public static void ll(String info) {
		if (flag) {
			StackTraceElement[] stackT = new Throwable().getStackTrace();
			StackTraceElement ste = stackT[1];
			// Produces text such as "[Foo.java][onCreate]42[msg]": file, method and line of the
			// caller, then the message.
			String param = String.format("[%s][%s]%s[%s]",ste.getFileName(),ste.getMethodName(), ste.getLineNumber(), info);
			Log.e("RecoveryPicture", param);
		}
	}

	/**
	 * Stacks the watermark under the source at y = h: a 100x50 source with a 20-pixel-tall
	 * watermark yields 100x70. The width always comes from the source, so a wider watermark is cut
	 * off. Only src is checked for null.
	 */
	public static Bitmap createBitmap(Bitmap src, Bitmap watermark) {
		if (src == null) {
			return null;
		}
		int w = src.getWidth();
		int h = src.getHeight();
		int wh = watermark.getHeight();
		Bitmap newb = Bitmap.createBitmap(w, h + wh, Bitmap.Config.ARGB_8888); 
		Canvas cv = new Canvas(newb);
		cv.drawBitmap(src, 0, 0, null); 
		cv.drawBitmap(watermark, 0, h, null);
		cv.save(Canvas.ALL_SAVE_FLAG);
		cv.restore();
		return newb;
	}

	/**
	 * 应用界面内，判断授权信息是否还存在
	 */
	public static boolean isValid(Context context){
		boolean result = false;
		// Valid while now is at most the stored current_time plus expires_in, with the two added
		// directly. With nothing stored the sum is 0, so the result is false. A non-numeric
		// expires_in makes parseLong throw.
		SharedPreferences sharedata = context.getSharedPreferences("sina_token", 0);  
		  
		String expires_in=sharedata.getString("expires_in", null);  
		long current_time = sharedata.getLong("current_time", 0);  
		
		long expires_in_long=0;
		 if (expires_in!= null)  
		    	{  
		    		expires_in_long=Long.parseLong(expires_in);  
		    	}  
		long beforeTime = (current_time+expires_in_long);		
		long thisCurrentTime = System.currentTimeMillis();
		if(thisCurrentTime<=beforeTime)//表示时间更长  
		{
			result = true;
		}
		return result;
	}
	// 从URI中解析出Video图片的路径
	public static String getRealPath(String fileUrl) {
		String real_path;
		String real_url = fileUrl.toString();
		String fileName = real_url.toString().replace("file://", "") ;
		if(!fileName.startsWith("/mnt")){
			 fileName = "/mnt" + fileName;
				}
		real_path = fileName;
		return real_path;
	}
	public static String getFileSizeM(long in){
		String M = "";
		// Example: 1572864 bytes gives "1M512KB". Exactly 1048576 is not greater than MB and gives
		// "1024KB", and sizes under 1024 give "0KB".
		if(in>MB){
			M = (in/MB) + "M" + (in%MB/KB) + "KB";
		}else{
			M =  (in/KB) + "KB";
		}
		return M;
	}

	// SHOW_TIMES和积分限制
	public static int SHOW_TIMES = 0 ;
	public static int JIFEN_MAX = 1;
	public static int JIFEN_MAX_END = 200;

	public static void setYoumiJifen(Context context,int value){
		SharedPreferences sharedPreferences = context.getSharedPreferences("ads", 0);  
		SharedPreferences.Editor editor = sharedPreferences.edit() ; 
		editor.putInt("jifen", value) ; 
		editor.commit() ; 
	}
	
	public static void setPlayCount(Context context,int value){
		SharedPreferences sharedPreferences = context.getSharedPreferences("ads", 0);  
		SharedPreferences.Editor editor = sharedPreferences.edit() ; 
		editor.putInt("count", value) ; 
		editor.commit() ; 
	}
	
	public static boolean getShowAds(Context context){
		boolean flag = false ; 
		int count =  context.getSharedPreferences("ads", 0).getInt("count", 0) ;
		// With SHOW_TIMES at 0, any non-negative count, including the default 0, returns true.
		if(count>= SHOW_TIMES){
			flag = true;
		}else {
			flag = false;
		}
		return flag;
	}

	public static int getCount(Context context){
		int count =  context.getSharedPreferences("ads", 0).getInt("count", 0) ;
		return count;
	}

	public static int getJifen(Context context){
		int jifen =  context.getSharedPreferences("ads", 0).getInt("jifen", 0) ;
		return jifen;
	}
	
	

	/**
	 * Jifen限制和showtime限制。通过检查他们的取值来判断是否可以显示广告。
	 */
	public static boolean getJifenCountAccess(Context context){
		SharedPreferences sharedPreferences = context.getSharedPreferences("ads", 0);  
		int jifen =  sharedPreferences.getInt("jifen", 0);
		int count =  sharedPreferences.getInt("count", 0);
		// With JIFEN_MAX at 1, the JIFEN_MAX_END test adds nothing, so access is granted when
		// count is below SHOW_TIMES or jifen is at least 1. A stored jifen and count of 0 give
		// false.
		if(count < L.SHOW_TIMES||jifen >= L.JIFEN_MAX_END||jifen >= L.JIFEN_MAX){
			return true;
		}
		return false;
	}
}
