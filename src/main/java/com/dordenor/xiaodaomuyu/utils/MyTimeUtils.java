/*
 * Formats the current local time as a 14-digit stamp; Locale.US keeps the digits ASCII whatever
 * the device language.
 */
package com.dordenor.xiaodaomuyu.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 时间工具
 */
public class MyTimeUtils {

	/**
	 * 当前时间，用于文件名，如 20170102150405
	 */
	public static String getNowDateString() {
		return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
	}
}
