/*
 * Holds a VIP user's expiry time, names and head-image URL; formats the expiry as a date and loads
 * the head image as a Bitmap from a cached file under MyConstance.ImageTempPath, named after the
 * username, or by downloading it with ImageUtil.
 */
package com.syvolin.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dordenor.xiaodaomuyu.utils.ImageUtil;
import com.syvolin.utils.L;
import com.syvolin.utils.MyConstance;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class VipUser {
	private int end_time = -1;
	private String username = null;
	private String headimgurl = null;
	private String nickname = null;
	
	public VipUser(int time, String uname,String nickname,String url) {
		this.end_time = time;
		this.username = uname;
		this.nickname = nickname;
		this.headimgurl = url;
	}

	public String getEndTime() {
		return end_time < 0 ? null : changeTime(end_time + "");
	}

	/**
	 * Prefixes a fixed word and writes year, month and day with markers, so 0 in UTC gives
	 * 至1970年/1月/1日.
	 */
	private String changeTime(String in) {
		Date date = new Date(Long.valueOf(in) * 1000);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy年/M月/d日");
		return "至" + sdf.format(date) + "";
	}

	public String getUsername() {
		return this.username;
	}

	public String getHeadimgurl() {
		return this.headimgurl;
	}

	public String getNickname() {
		return this.nickname;
	}

	public String getSmallImgUrl() {
		// Swaps the last path segment for 132; null or empty URLs come back unchanged, and a
		// non-empty URL without a slash makes substring throw.
		return this.headimgurl == null ? this.headimgurl
				: this.headimgurl.length() > 0 ? this.headimgurl.substring(0,
						this.headimgurl.lastIndexOf("/"))
						+ "/132"
						: this.headimgurl;
	}

	public Bitmap getHeadImgBitmap() {
		Bitmap bitmap = null;
		String imgFileName = getUsername() + ".png";
		String imgFilePath = MyConstance.ImageTempPath;
		File imgFile = new File(imgFilePath + File.separator
				+ imgFileName);
		if (new File(MyConstance.ImageTempPath).exists()) {
			if (imgFile.exists()&&imgFile.length()>0) {
				bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
			} else {
				try {
					if (imgFile.exists()) {
						// deleteOnExit defers removal to VM exit, so an empty cached file is kept
						// and the download writes into it.
						imgFile.deleteOnExit();
					}
					imgFile.createNewFile();
					boolean tag = ImageUtil.downloadImgByUrl(
							getHeadimgurl(), imgFile);
					if (tag) {
						bitmap = BitmapFactory.decodeFile(imgFile
								.getAbsolutePath());
					}
				} catch (Exception e) {
					L.l("======e:" + e.toString());
				}
			}
		} else {
			boolean tag = ImageUtil.downloadImgByUrl(
					getHeadimgurl(), imgFile);
			if (tag) {
				bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
			}
		}
		// Null when the download or decode fails, or when an exception was logged.
		return bitmap;
	}
}
