/*
 * Holds permission codes and tests a user's rules text against them, with one check, for code 56.
 */
package com.syvolin.manager;

/**
 * 权限判断类
 * 
 */
public class RulesAccessManager {

	private final static int NO_ADS = 40; // 去除开屏广告

	private final static int MUTIPLE_WATERMARK_VIDEO = 41; // 可以批量生成视频和水印

	private final static int DOWNLOAD_PUTONGVIP_FON = 42; // 可以下载除VIP专属外所有字体

	private final static int WORD_WATERMARK_SETTING = 43; // 可以生成文字水印

	private final static int VIP_VIDEO_WATERMARK = 56; // 可以生成无水印视频

	public final static int USER_PUTONG = 7;// 用户默认权限码

	public final static int USER_VIP = 9;// 用户VIP权限码

	/**
	 * 是否拥有vip无水印视频下载
	 * 
	 * @param rules
	 * @return
	 */
	public static boolean hasVipVideoWatermark(String rules) {
		// Matches the code's decimal text as a substring, so no separator format is needed; a null
		// rules throws NullPointerException.
		if (rules.contains(VIP_VIDEO_WATERMARK + "")) {
			return true;
		}
		return false;
	}
}
