/*
 * Holds app-wide static settings: folders under the external storage root, the default watermark
 * and title text, colour-picker selector codes and template file names. Each path is built from
 * the external storage directory when the class first loads. Reassigning RootPath later does not
 * change the paths already derived from it.
 */
package com.dordenor.xiaodaomuyu.data;

import android.os.Environment;

public class AllConstanceData {
	public static String RootPath = Environment.getExternalStorageDirectory()
			+ "/小道木鱼";
	public static String PicturePath = RootPath + "/Picture";
	/**
	 * Videos are saved straight into the root folder, not into a subfolder.
	 */
	public static String VideoPath = RootPath;
	public static String ImageTempPath = RootPath + "/Image";
	public static String FontTypeFacePath = RootPath + "/Font";
	public static String FontOfficialTypeFacePath = FontTypeFacePath
			+ "/official_ttf";
	public static String TemplatePath = RootPath + "/Template";
	public static String DefaultWatermarkString = "小\n道\n木\n鱼";
	public static String DefaultTitleString = "@TaoFish";

	public static String DefaultSavePathPrefix = "";
	/**
	 * This is a "font" folder directly under the external storage root, not under RootPath; the
	 * font list scans it alongside FontTypeFacePath.
	 */
	public static String DefaultSystemFontPath = Environment
			.getExternalStorageDirectory().toString() + "/" + "font";

	//用于拾取颜色
	public static int SETTING_WORD_COLOR = 0;
	public static int SETTING_BACKGROUND_COLOR = 1;
	public static int SETTING_SHADOW_COLOR = 2;

	//用于导出模板，当前使用的模板
	public static String CurrentModelDefaultName = "current.json";
	public static String CurrentTemplateTempName = "temp.json";
	public static String CurrentTemplateDefaultName = "current.st";
	
	//模板
	public static String MODEL_PATH = TemplatePath + "/module";

}
