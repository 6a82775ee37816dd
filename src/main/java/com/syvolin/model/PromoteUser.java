/*
 * Holds a promoted user's times, names, head-image URL and group id, formats times as dates and
 * loads the head image as a Bitmap, reading a cached file under MyConstance.ImageTempPath or
 * downloading it with ImageUtil.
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

public class PromoteUser {
	protected int from_time = -1;
	protected int end_time = -1;
	protected String username = null;
	protected String headimgurl = null;
	protected String nickname = null;
	/**
	 * The constructor always overwrites this default.
	 */
	protected int group_id = 7;

	
	public PromoteUser(int from_time,int end_time, String uname,String nickname,String url,int group_id) {
		this.from_time = from_time;
		this.end_time = end_time;
		this.username = uname;
		this.nickname = nickname;
		this.headimgurl = url;
		this.group_id = group_id;
	}

	public String getEndTime() {
		return end_time < 0 ? null : changeTime(end_time + "");
	}
	
	public String getFromTime() {
		return from_time < 0 ? null : changeTime(from_time + "");
	}
	
	public String changeTime(String in) {
		Date date = new Date(Long.valueOf(in) * 1000);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/M/d");
		return sdf.format(date) + "";
	}

	public String getUsername() {
		return this.username;
	}
	
	public int getGroupId() {
		return this.group_id;
	}

	public String getHeadimgurl() {
		return this.headimgurl;
	}

	public String getNickname() {
		return this.nickname;
	}

	public String getSmallImgUrl() {
		// Replaces the last path segment with 132, so a/b/0 becomes a/b/132; null and empty URLs
		// come back as they are, and a non-empty URL must contain a slash, since lastIndexOf
		// returning -1 makes substring throw.
		return this.headimgurl == null ? this.headimgurl
				: this.headimgurl.length() > 0 ? this.headimgurl.substring(0,
						this.headimgurl.lastIndexOf("/"))
						+ "/132"
						: this.headimgurl;
	}

	public Bitmap getHeadImgBitmap() {
		Bitmap bitmap = null;
		// The cache file is named after the username.
		String imgFileName = getUsername() + ".png";
		String imgFilePath = MyConstance.ImageTempPath;
		File imgFile = new File(imgFilePath + File.separator
				+ imgFileName);
		if (new File(MyConstance.ImageTempPath).exists()) {
			if (imgFile.exists()&&imgFile.length()>0) {
				bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
			} else {
				try {
					// deleteOnExit only marks the file for removal when the VM exits, so the empty
					// file stays for now; createNewFile then returns false without throwing and
					// the download writes into the same path.
					if (imgFile.exists()) {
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
		// Stays null when the download or decode fails or an exception was logged.
		return bitmap;
	}
}
