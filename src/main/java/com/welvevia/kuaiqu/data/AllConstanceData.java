/*
 * Builds the app's folder paths under the external storage root: a root folder plus Video,
 * TempVideoThumbnail and Image subfolders, computed once when the class loads.
 */
package com.welvevia.kuaiqu.data;

import android.os.Environment;

public class AllConstanceData {

	public static String RootPath = Environment.getExternalStorageDirectory() + "/小道木鱼";// SD卡根目录
	public static String SavePath = RootPath + "/Video";// 存放下载好的视频
	public static String VideoPath = RootPath + "/TempVideoThumbnail";// 存放热门视频第一帧图片
	public static String ImageTmepPath = RootPath + "/Image";// 最热模块，图片的缩略图
	public static String APP_TAG = "小道木鱼";


}
