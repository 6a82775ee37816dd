/*
 * Describes an app package for display: the constructor stores the given strings and replaces the
 * raw minimum SDK and byte size with readable text through getMinSdk and getFileSize.
 */
package com.syvolin.model;

import com.syvolin.manager.AgentManager;

public class AgentAppInfo {
	/**
	 * Not set by the constructor, so it stays null unless assigned directly.
	 */
	public String UMENG_KEY;
	public String UMENG_CHANEL;
	public String AGENT_TAG;
	public String packageName;
	public String versionName;
	public String versionCode;
	public String minSdk;
	public String fileSize;
	public String appName;

	public AgentAppInfo(String UMENG_CHANEL, String AGENT_TAG,
			String appName, String packageName, String versionName,
			String versionCode, String minSdk, int fileSize) {
		this.UMENG_CHANEL = UMENG_CHANEL;
		this.AGENT_TAG = AGENT_TAG;
		this.appName = appName;
		this.packageName = packageName;
		this.versionName = versionName;
		this.versionCode = versionCode;
		this.minSdk = getMinSdk(minSdk);
		this.fileSize = getFileSize(fileSize);
	}

	public String getMinSdk(String minSdk) {
		// Looks the value up in the map from AgentManager and falls back to the raw string when it
		// has no entry.
		String result = AgentManager.getAndroidLevelHashMap().get(minSdk);
		if (result == null) {
			result = "" + minSdk;
		}
		return result;
	}

	public String getFileSize(int fileSize) {
		// Zero or negative sizes yield the fixed placeholder text instead of a number.
		return fileSize > 0 ? convertFileSize(fileSize) : "空文件";
	}

	/**
	 * 转换文件大小
	 * 
	 * @param fileS
	 * @return
	 */
	public String convertFileSize(long fileS) {// 转换文件大小
		String fileSizeString;
		long kb = 1024;
		long mb = kb * 1024;
		long gb = mb * 1024;
		// Above 100 units the decimal is dropped: 204800 bytes gives 200 KB while 1536 gives 1.5
		// KB; under 1024 the byte count is shown as is.
		if (fileS >= gb) {
			fileSizeString = String.format("%.1f GB", (float) fileS / gb);
		} else if (fileS >= mb) {
			float f = (float) fileS / mb;
			fileSizeString = String.format(f > 100 ? "%.0f MB"
					: "%.1f MB", f);
		} else if (fileS >= kb) {
			float f = (float) fileS / kb;
			fileSizeString = String.format(f > 100 ? "%.0f KB"
					: "%.1f KB", f);
		} else
			fileSizeString = String.format("%d B", fileS);
		return fileSizeString;
	}
}
