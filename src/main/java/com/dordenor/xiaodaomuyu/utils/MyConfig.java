/*
 * Saves and reads app settings in one SharedPreferences file named by Tag, such as watermark look,
 * camera options, video ranges, counters and screen size. Four private helpers do the storage, and
 * each opens that file and reads or writes a single int or string with a synchronous commit.
 * Getters supply their own default when a key is absent, and several turn stored int flags into
 * booleans where only 1 counts as true. The size scale, status height and image watermark height
 * live only in static fields, so they start over with each process. The screen-size and
 * status-height getters return 0 until the matching init method has run from an Activity.
 */
package com.dordenor.xiaodaomuyu.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;

import com.syvolin.utils.SecurityUtil;
import com.dordenor.xiaodaomuyu.data.AllConstanceData;

import java.io.File;

public class MyConfig {
	/**
	 * Preference keys: each setter and getter below pairs with one of these strings, so changing a
	 * string's value leaves data already saved under the old key unreachable.
	 */
	public static final String SAVE_PICTURE_COUNT = "save_picture_count";
	public static final String HAVE_COMMENT = "have_comment";
	public static final String SAVE_VIDEO_COUNT = "save_video_count";
	public static final String CAMERA_PICTURE_SIZE_WIDTH = "camera_picture_size_width";
	public static final String CAMERA_PICTURE_SIZE_HEIGHT = "camera_picture_size_height";
	public static final String CURRENT_VIDEO_MIN = "current_video_min";
	public static final String CURRENT_VIDEO_MAX = "current_video_max";
	public static final String ALL_VIDEO_MIN = "all_video_min";
	public static final String ALL_VIDEO_MAX = "all_video_max";
	public static final String OPEN_ALL_TAG = "open_all_tag";
	public static final String CROP_VIDEO_TIME_MIN = "crop_video_time_min";
	public static final String CROP_VIDEO_TIME_MAX = "crop_video_time_max";
	public static final String SAVE_IS_HARD_DECODE = "save_is_hard_decode";
	public static final int MAX_SAVE_PICTURE_COUNT = 3;
	public static final int MAX_SAVE_VIDEO_COUNT = 3;
	/**
	 * Name of the one preference file every helper opens; being a mutable static, reassigning it
	 * sends all later reads and writes to a different file.
	 */
	public static String Tag = "shuiyin";
	public static String TEXT = "wenzi";
	public static String COLOR = "color";
	public static String POSITION = "position";
	public static String BACKGROUND_COLOR = "backgroundcolor";
	public static String SHADOW_COLOR = "shadowcolor";
	public static String ALPHA = "alpha";
	public static String WATERMARK_TYPE = "watermark_type";
	public static String DEFAUTL_WATERMARK_PATH = "default_watermark_path";
	public static String FONT_TYPEFACE = "font_typeface";
	public static String ISCOLOR_BACKGROUND = "iscolor_background";
	public static String VERSION = "version";
	public static String FASHMODE = "fashmode";
	public static String WIDTH_STRING = "width";
	public static String HEIGHT_STRING = "height";
	public static String LONG_PRESSED = "long_pressed";
	public static String lONG_PRESS_LIST_ITEM = "long_press_list_item";
	public static String CURRENT_MODEL = "current_model";
	public static String QUICK_SHUTTER = "quick_shutter";
	public static String SAVE_ORIGIN = "save_origin";
	public static String SAVE_FUNCTION_VIDEO = "function_video";
	/**
	 * Content-view top offset filled in by initStatusHeight; it stays 0 until that method runs.
	 */
	private static int STATUS_HEIGHT = 0;
	public static int Long_Pressed_Max = 3;
	/**
	 * Watermark type codes; WATERMARK_TYPE_WORD (0) is what getDefaultWatermarkWatermarkType
	 * returns when no type is stored.
	 */
	public static int WATERMARK_TYPE_WORD = 0;
	public static int WATERMARK_TYPE_PICTURE = 1;
	public static int WATERMARK_TYPE_TEMPLATE = 2;
	public static int WATERMARK_TYPE_STICK = 3;
	public static int WATERMARK_TYPE_VIDEO = 4;
	public static int BOTTOM_SQURE_WIDTH = 400;
	public static int BOTTOM_SQURE_HEIGHT = 400;
	/**
	 * Copied from BOTTOM_SQURE_HEIGHT (400) once, when the class initialises; later changes to
	 * that field do not reach this one.
	 */
	private static int mCurrentImgMarkHeight = BOTTOM_SQURE_HEIGHT;
	// 百分比
	public static int m_fSizePerScale = 100;

	public static void setRepaintVideoSaveCount(Context context, int value) {
		saveIntToSharePreference(context, SAVE_VIDEO_COUNT, value);
	}

	/**
	 * Like the other counters and range values here, an unset key reads back as 0.
	 */
	public static int getRepaintVideoSaveCount(Context context) {
		return getIntFromSharePrefenrence(context, SAVE_VIDEO_COUNT, 0);
	}

	public static int getCropVideoTimeMin(Context context) {
		return getIntFromSharePrefenrence(context, CROP_VIDEO_TIME_MIN, 0);
	}

	public static int getCropVideoTimeMax(Context context) {
		return getIntFromSharePrefenrence(context, CROP_VIDEO_TIME_MAX, 0);
	}

	public static void setCropVideoTimeMin(Context context, int min) {
		saveIntToSharePreference(context, CROP_VIDEO_TIME_MIN, min);
	}

	public static void setCropVideoTimeMax(Context context, int max) {
		saveIntToSharePreference(context, CROP_VIDEO_TIME_MAX, max);
	}

	public static void setIsHardDecode(Context context, int value) {
		saveIntToSharePreference(context, SAVE_IS_HARD_DECODE, value);
	}

	/**
	 * The stored int is decoded so that only exactly 1 gives true; 0 (also the default when
	 * unset), -1 and every other value give false.
	 */
	public static boolean getIsHardDecode(Context context) {
		boolean result = true;
		int tag = getIntFromSharePrefenrence(context, SAVE_IS_HARD_DECODE, 0);
		switch (tag) {
		case 0:
			result = false;
			break;
		case -1:
			result = false;
			break;
		case 1:
			result = true;
			break;
		default:
			result = false;
		}

		return result;
	}

	public static void setRepaintPictureSaveCount(Context context, int value) {
		saveIntToSharePreference(context, SAVE_PICTURE_COUNT, value);
	}

	public static int getRepaintPictureSaveCount(Context context) {
		return getIntFromSharePrefenrence(context, SAVE_PICTURE_COUNT, 0);
	}

	public static void setRepaintComment(Context context, int value) {
		saveIntToSharePreference(context, HAVE_COMMENT, value);
	}

	/**
	 * Same decoding as getIsHardDecode: true only when HAVE_COMMENT holds 1, so an unset key reads
	 * false.
	 */
	public static boolean getRepaintComment(Context context) {
		boolean result = true;
		int tag = getIntFromSharePrefenrence(context, HAVE_COMMENT, 0);
		switch (tag) {
		case 0:
			result = false;
			break;
		case -1:
			result = false;
			break;
		case 1:
			result = true;
			break;
		default:
			result = false;
		}

		return result;
	}

	public static void setCurrentVideoMin(Context context, int min) {
		saveIntToSharePreference(context, CURRENT_VIDEO_MIN, min);
	}

	public static void setCurrentVideoMax(Context context, int max) {
		saveIntToSharePreference(context, CURRENT_VIDEO_MAX, max);
	}

	public static void setAllVideoMin(Context context, int min) {
		saveIntToSharePreference(context, ALL_VIDEO_MIN, min);
	}

	public static void setAllVideoMax(Context context, int max) {
		saveIntToSharePreference(context, ALL_VIDEO_MAX, max);
	}

	public static void setOpenAllTag(Context context, int tag) {
		saveIntToSharePreference(context, OPEN_ALL_TAG, tag);
	}

	public static int getCurrentVideoMin(Context context) {
		return getIntFromSharePrefenrence(context, CURRENT_VIDEO_MIN, 0);
	}

	public static int getCurrentVideoMax(Context context) {
		return getIntFromSharePrefenrence(context, CURRENT_VIDEO_MAX, 0);
	}

	public static int getAllVideoMin(Context context) {
		return getIntFromSharePrefenrence(context, ALL_VIDEO_MIN, 0);
	}

	public static int getAllVideoMax(Context context) {
		return getIntFromSharePrefenrence(context, ALL_VIDEO_MAX, 0);
	}

	public static int getOpenALLTag(Context context) {
		return getIntFromSharePrefenrence(context, OPEN_ALL_TAG, 0);
	}

	public static void setCameraPictureSizeWidth(Context context, int width) {
		saveIntToSharePreference(context, CAMERA_PICTURE_SIZE_WIDTH, width);
	}

	public static int getCameraPictureSizeWidth(Context context) {
		return getIntFromSharePrefenrence(context, CAMERA_PICTURE_SIZE_WIDTH, 0);
	}

	public static void setCameraPictureSizeHeight(Context context, int height) {
		saveIntToSharePreference(context, CAMERA_PICTURE_SIZE_HEIGHT, height);
	}

	public static int getCameraPictureSizeHeight(Context context) {
		return getIntFromSharePrefenrence(context, CAMERA_PICTURE_SIZE_HEIGHT, 0);
	}

	public static void setDefaultWatermarkColor(Context context, int nColor) {
		saveIntToSharePreference(context, COLOR, nColor);
	}

	public static void setDefaultWatermarkBackgroundColor(Context context, int nColor) {
		saveIntToSharePreference(context, BACKGROUND_COLOR, nColor);
	}

	public static void setDefaultWatermarkShadowColor(Context context, int nColor) {
		saveIntToSharePreference(context, SHADOW_COLOR, nColor);
	}

	public static void setDefaultCurrentModel(Context context, String path) {
		saveStringToSharePreference(context, CURRENT_MODEL, path);
	}

	/**
	 * The boolean is stored as 1 or 0 so that the int helpers can write it and
	 * getDefaultIsColorBackground can read it back.
	 */
	public static void setDefaultIsColorBackground(Context context, boolean nYes) {
		if (nYes) {
			saveIntToSharePreference(context, ISCOLOR_BACKGROUND, 1);
		} else {
			saveIntToSharePreference(context, ISCOLOR_BACKGROUND, 0);
		}
	}

	public static void setDefaultWatermarkPosition(Context context, int nIndex) {
		saveIntToSharePreference(context, POSITION, nIndex);
	}

	public static void setDefaultWatermarkAlpha(Context context, int nIndex) {
		saveIntToSharePreference(context, ALPHA, nIndex);
	}

	public static void setDefaultWatermarkWatermarkType(Context context, int nIndex) {
		saveIntToSharePreference(context, WATERMARK_TYPE, nIndex);
	}

	public static void setDefaultFashMode(Context context, int nIndex) {
		saveIntToSharePreference(context, FASHMODE, nIndex);
	}

	public static void setDefaultWatermarkTex(Context context, String strText) {
		saveStringToSharePreference(context, TEXT, strText);
	}

	public static void setDefaultWatermarkPath(Context context, String path) {
		saveStringToSharePreference(context, DEFAUTL_WATERMARK_PATH, path);
	}

	public static void setDefautWaterFontTypeface(Context context, String path) {
		saveStringToSharePreference(context, FONT_TYPEFACE, path);
	}

	public static void setDefaultFunctionVideo(Context context, String data) {
		saveStringToSharePreference(context, SAVE_FUNCTION_VIDEO, data);
	}

	/**
	 * Returns false when no token is stored or when the deadline has passed, and an expired token
	 * is left in place; for example, with an end time of 1000, a call at second 999 returns true
	 * and clears it, while a call at second 1000 returns false.
	 */
	public static boolean getDefaultFunctionVideo(Context context,
			String web_token) {
		boolean flag = false;
		String data = getStringFromSharePrefenrence(context,
				SAVE_FUNCTION_VIDEO, null);
		if (data != null) {
			// 解密得到截止时间（秒），未过期则消耗一次
			String result = SecurityUtil.decrypt(data, web_token);
			// The decrypted text must be a decimal integer; any other text makes parseInt throw
			// NumberFormatException out of this method.
			int end_time = Integer.parseInt(result);
			if (System.currentTimeMillis() / 1000L < end_time) {
				// Putting null removes the key, so the next call finds no data and returns false;
				// this is what limits each stored token to one successful check.
				saveStringToSharePreference(context, SAVE_FUNCTION_VIDEO, null);
				flag = true;
			}
		}
		return flag;
	}

	/**
	 * Turns the saved font path into a Typeface; "/Default" (also the value when unset, compared
	 * ignoring case) or a path whose file no longer exists yields the normal default typeface.
	 */
	public static Typeface getDefaultTypeface(Context context) {
		Typeface typeface = Typeface
				.create(Typeface.DEFAULT, Typeface.NORMAL);
		String pathString = getStringFromSharePrefenrence(context,
				FONT_TYPEFACE, "/Default");
		if (!pathString.equalsIgnoreCase("/Default")) {
			File file = new File(pathString);
			if (file.exists()) {
				try {
					typeface = Typeface.createFromFile(pathString);
				} catch (Exception e) {
					// A file that cannot be loaded as a font is marked for deletion at VM exit,
					// and the default typeface is kept.
					file.deleteOnExit();
					typeface = Typeface.create(Typeface.DEFAULT,
							Typeface.NORMAL);
				}
			}
		}
		return typeface;
	}

	/**
	 * Returns the raw stored path, or "/Default" when unset, without the file check that
	 * getDefaultTypeface performs.
	 */
	public static String getDefautlFontPath(Context context) {
		return getStringFromSharePrefenrence(context, FONT_TYPEFACE,
				"/Default");
	}

	/**
	 * 获取默认的gif 水印的路径
	 */
	public static String getDefaultWatermarkPath(Context context) {
		// The bundled gif under the app's external files directory is only the fallback: a path
		// saved with setDefaultWatermarkPath wins, and with neither present the result is null.
		String path = null;
		File file = new File(context.getExternalFilesDir(null),
				"app_info/happy_day.gif");
		if (file.exists()) {
			path = file.getAbsolutePath();
		}
		return getStringFromSharePrefenrence(context, DEFAUTL_WATERMARK_PATH,
				path);
	}

	public static int getDefaultWatermarkColor(Context context) {
		return getIntFromSharePrefenrence(context, COLOR, Color.WHITE);
	}

	public static int getDefaultWatermarkBackgroundColor(Context context) {
		return getIntFromSharePrefenrence(context, BACKGROUND_COLOR, Color.TRANSPARENT);
	}

	public static String getDefaultWatermarkCurrentModel(Context context) {
		// When unset, the default is the template directory joined with the default model name by
		// the platform separator.
		return getStringFromSharePrefenrence(context, CURRENT_MODEL, AllConstanceData.TemplatePath + File.separator + AllConstanceData.CurrentModelDefaultName);
	}

	/**
	 * When the shadow preference (true when unset) is off, 0 is written to SHADOW_COLOR before
	 * reading, so the result is 0 and the saved color is replaced; once shadows are turned back
	 * on, that stored 0 is still returned instead of the black default.
	 */
	public static int getDefaultWatermarkShadowColor(Context context) {
		int color = 0;
		Boolean mIsShowShadow = (Boolean) SharedPreferencesUtils
				.getParam(context, SharedPreferencesUtils.PREF_VALUE_SHADOW,
						true);
		if (!mIsShowShadow) {
			setDefaultWatermarkShadowColor(context, 0);
			color = getIntFromSharePrefenrence(context, SHADOW_COLOR, 0);
		} else {
			color = getIntFromSharePrefenrence(context, SHADOW_COLOR,
					Color.BLACK);
		}
		return color;
	}

	/**
	 * Only a stored 1 means true; an unset key reads 0, so saving the original is off until 1 is
	 * stored.
	 */
	public static boolean getCameraSettingSaveOrigin(Context context) {
		boolean saveOrgin = false;
		int flag = getIntFromSharePrefenrence(context, SAVE_ORIGIN, 0);
		if (flag == 1) {
			saveOrgin = true;
		}
		return saveOrgin;
	}

	public static void setCameraSettingSaveOrigin(Context context, int tag) {
		saveIntToSharePreference(context, SAVE_ORIGIN, tag);
	}

	/**
	 * Unlike the save-origin flag, this one defaults to 1, so quick shutter is on until a value
	 * other than 1 is stored.
	 */
	public static boolean getCameraSettingQuickShutter(Context context) {
		boolean quickShutter = false;
		int flag = getIntFromSharePrefenrence(context, QUICK_SHUTTER, 1);
		if (flag == 1) {
			quickShutter = true;
		}
		return quickShutter;
	}

	public static void setCameraSettingQuickShutter(Context context, int tag) {
		saveIntToSharePreference(context, QUICK_SHUTTER, tag);
	}

	/**
	 * An unset key reads 1, so a color background is assumed until
	 * setDefaultIsColorBackground(false) stores 0.
	 */
	public static boolean getDefaultIsColorBackground(Context context) {
		boolean isColorBackground = true;
		int flag = getIntFromSharePrefenrence(context, ISCOLOR_BACKGROUND, 1);
		if (flag == 1) {
			isColorBackground = true;
		} else {
			isColorBackground = false;
		}
		return isColorBackground;
	}

	public static int getDefaultWatermarkPosition(Context context) {
		return getIntFromSharePrefenrence(context, POSITION, 0);
	}

	public static int getDefaultWatermarkWatermarkType(Context context) {
		return getIntFromSharePrefenrence(context, WATERMARK_TYPE,
				WATERMARK_TYPE_WORD);
	}

	public static int getDefaultWatermarkAlpha(Context context) {
		return getIntFromSharePrefenrence(context, ALPHA, 100);

	}

	public static int getDefaultFashMode(Context context) {
		return getIntFromSharePrefenrence(context, FASHMODE, 0);
	}

	public static String getDefaultWatermarkText(Context context) {
		return getStringFromSharePrefenrence(context, TEXT, AllConstanceData.DefaultWatermarkString);
	}

	public static void setNewVersion(Context context, int versionCode) {
		saveIntToSharePreference(context, VERSION, versionCode);
	}

	public static void setLongPressedCount(Context context, int count) {
		saveIntToSharePreference(context, LONG_PRESSED, count);
	}

	public static int getLongPressedCount(Context context) {
		return getIntFromSharePrefenrence(context, LONG_PRESSED, 0);
	}

	public static void setLongPressedListItemCount(Context context, int count) {
		saveIntToSharePreference(context, lONG_PRESS_LIST_ITEM, count);
	}

	public static int getLongPressedListItemCount(Context context) {
		return getIntFromSharePrefenrence(context, lONG_PRESS_LIST_ITEM, 0);
	}

	public static int getNewVersionCode(Context context) {
		return getIntFromSharePrefenrence(context, VERSION, 0);
	}

	/**
	 * 设置新的尺寸 以百分比为基准
	 */
	public static void setNewSize(int nPercentScale) {
		// Only 1 to 200 inclusive is accepted: for example, 150 replaces the value, while 0 or 250
		// is ignored and the previous value stays; the scale is never written to preferences.
		if (nPercentScale > 0 && nPercentScale <= 200) {
			m_fSizePerScale = nPercentScale;
		}
	}

	public static int getNewSize() {
		return m_fSizePerScale;
	}

	/**
	 * Every helper opens the same file in mode 0 (MODE_PRIVATE) on each call; commit writes
	 * synchronously, and its boolean result is dropped, so a failed write goes unreported.
	 */
	private static void saveIntToSharePreference(Context context, String key,
			int value) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(Tag,
				0);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt(key, value);
		editor.commit();
	}

	/**
	 * A null value removes the key rather than storing null, which getDefaultFunctionVideo relies
	 * on to use up its token.
	 */
	private static void saveStringToSharePreference(Context context,
			String key, String value) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(Tag,
				0);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(key, value);
		editor.commit();
	}

	/**
	 * The default is returned only when the key is absent; a key saved under another type makes
	 * getInt throw ClassCastException.
	 */
	private static int getIntFromSharePrefenrence(Context context, String key,
			int defaultValue) {
		SharedPreferences share = context.getSharedPreferences(Tag, 0);
		return share.getInt(key, defaultValue);
	}

	private static String getStringFromSharePrefenrence(Context context,
			String key, String defautValue) {
		SharedPreferences share = context.getSharedPreferences(Tag, 0);
		return share.getString(key, defautValue);
	}

	/** 设置屏幕的宽度和高度 */
	public static void initScreenWidthHeight(Activity activity, Context context) {
		// The activity supplies the display metrics and the context only the preference file; both
		// sizes are saved only when both are positive, so a bad query leaves any earlier values in
		// place.
		DisplayMetrics metric = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metric);
		int SCREEN_WIDTH = metric.widthPixels; // 屏幕宽度（像素）
		int SCREEN_HEIGHT = metric.heightPixels; // 屏幕高度（像素）
		if (SCREEN_WIDTH > 0 && SCREEN_HEIGHT > 0) {
			saveIntToSharePreference(context, WIDTH_STRING, SCREEN_WIDTH);
			saveIntToSharePreference(context, HEIGHT_STRING, SCREEN_HEIGHT);
		}
	}

	/**
	 * Returns 0 until initScreenWidthHeight has stored a width at least once.
	 */
	public static int getScreenWidth(Context context) {
		return getIntFromSharePrefenrence(context, WIDTH_STRING, 0);
	}

	public static int getScreenHeight(Context context) {
		return getIntFromSharePrefenrence(context, HEIGHT_STRING, 0);
	}

	/**
	 * Records the content view's top offset within the window; before the first layout pass getTop
	 * is still 0, so this must run after the window has been laid out.
	 */
	public static void initStatusHeight(Activity activity) {
		View v = activity.getWindow().findViewById(Window.ID_ANDROID_CONTENT);
		STATUS_HEIGHT = v.getTop();
	}

	/**
	 * Returns 0 until initStatusHeight has run in this process.
	 */
	public static int getStatusHeight() {
		return STATUS_HEIGHT;
	}

	/**
	 * Kept only in memory and not saved; it starts at 400 in each process.
	 */
	public static void setImgWatermarkHeight(int nHeight) {
		mCurrentImgMarkHeight = nHeight;
	}

	public static int getImgWatermarkHeight() {
		return mCurrentImgMarkHeight;
	}
}
