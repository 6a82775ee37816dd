/*
 * A lazily created singleton that MyWeixinHtppUtil fills with tokens and profile fields. toString
 * serialises these together with the inherited SYWUser fields into the JSON kept in the
 * preferences. clear wipes that stored copy and drops the instance, so the next Instance() returns
 * an empty object. Code still holding the old object keeps its values. getHeadImgBitmap downloads
 * the avatar only once and reads the cached file afterwards.
 */
package com.syvolin.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.syvolin.utils.L;
import com.syvolin.utils.MyConstance;
import com.syvolin.utils.MyPreferenceUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * User signed in through WeChat: the WeChat tokens and profile on top of the system account that
 * the server links to it. Shared through its own Instance(), apart from SYWUser's; the inherited
 * setters return SYWUser's instance, so they are not chained here. sex holds WeChat's code: "1"
 * male, "2" female, anything else unknown.
 */
public class WeixinUser extends SYWUser {
	/**
	 * This is null until the first Instance() call, and null again after clear.
	 */
	private static WeixinUser weixinUser = null;

	private String openid;
	private String access_token;
	private String refresh_token;
	/**
	 * Stored and serialised only. Nothing here compares it with a clock.
	 */
	private long expires_in;
	private String nickname;
	private String sex;
	private String language;
	private String city;
	private String province;
	private String country;
	private String headimgurl;
	private String unionid;

	protected WeixinUser() {
	}

	/**
	 * The first call creates the instance. Later calls return that same object until clear.
	 */
	public static WeixinUser Instance() {
		if (weixinUser == null) {
			weixinUser = new WeixinUser();
		}
		return weixinUser;
	}

	public String getOpenid() {
		return openid;
	}

	public void setOpenId(String openid) {
		this.openid = openid;
	}

	public String getAccess_token() {
		return access_token;
	}

	public void setAccess_token(String access_token) {
		this.access_token = access_token;
	}

	public String getRefresh_token() {
		return refresh_token;
	}

	public void setRefresh_token(String refresh_token) {
		this.refresh_token = refresh_token;
	}

	public void setExpires_in(long expires_in) {
		this.expires_in = expires_in;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickName(String nickname) {
		this.nickname = nickname;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	/**
	 * The code as a number (asNumber true, for the server) or as a word for display; the type is
	 * the one the caller takes, Integer or a text.
	 */
	@SuppressWarnings("unchecked")
	public <T> T getSex(boolean asNumber) {
		// Unparsable text, including null, becomes 0. So "2" gives 2 or "女", while null or "x"
		// gives 0 or "未知".
		int code;
		try {
			code = Integer.parseInt(sex);
		} catch (Exception e) {
			code = 0;
		}
		// T is inferred at the call site. Asking for the wrong type, such as assigning
		// getSex(true) to a String, throws ClassCastException there.
		return (T) (asNumber ? Integer.valueOf(code) : code == 1 ? "男" : code == 2 ? "女" : "未知");
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getHeadimgurl() {
		return headimgurl;
	}

	public void setHeadimgurl(String headimgurl) {
		this.headimgurl = headimgurl;
	}

	public String getUnionid() {
		return unionid;
	}

	public void setUnionid(String unionid) {
		this.unionid = unionid;
	}

	/**
	 * Blocking: run off the UI thread. The head image is cached as "<username>.png" under
	 * MyConstance.ImageTempPath; null when there is no URL or the download fails.
	 */
	public Bitmap getHeadImgBitmap() {
		// With no URL it returns null without touching the disk.
		if (headimgurl == null || headimgurl.length() == 0) {
			return null;
		}
		// The file is named after the inherited getUsername(). A null username gives "null.png".
		File imgFile = new File(MyConstance.ImageTempPath, getUsername() + ".png");
		try {
			// An empty file counts as missing and is downloaded again. A non-empty one is reused
			// as it is, never refreshed.
			if (!imgFile.exists() || imgFile.length() == 0) {
				imgFile.getParentFile().mkdirs();
				InputStream in = new URL(headimgurl).openStream();
				FileOutputStream out = new FileOutputStream(imgFile);
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0;) {
					out.write(buffer, 0, n);
				}
				out.close();
				in.close();
			}
			// decodeFile returns null when the file is not a readable image.
			return BitmapFactory.decodeFile(imgFile.getAbsolutePath());
		} catch (Exception e) {
			L.l("head image: " + e);
			// The partial file is deleted so the next call tries the download again.
			imgFile.delete();
			return null;
		}
	}

	/**
	 * Clears the stored local copy, then drops this instance (SYWUser's stays).
	 */
	@Override
	public void clear(Context context) {
		// Passes null to setWeixinUserLocal. super.clear is not called, so SYWUser's state is left
		// untouched.
		MyPreferenceUtil.setWeixinUserLocal(context, null);
		weixinUser = null;
	}

	/**
	 * The JSON saved to the "weixin" preference and read back at start ("county" holds the
	 * country, as the readers spell it).
	 */
	@Override
	public String toString() {
		// The array alternates keys and values and is read two at a time below. The last eight
		// pairs are inherited SYWUser fields. expires_in is boxed to a Long.
		Object[] fields = { "openid", openid, "access_token", access_token, "refresh_token", refresh_token,
				"expires_in", expires_in, "nickname", nickname, "sex", sex, "language", language, "city", city,
				"province", province, "county", country, "headimgurl", headimgurl, "unionid", unionid,
				"web_token", web_token, "username", username, "group_id", group_id, "from_time", from_time,
				"end_time", end_time, "rules", rules, "mt_id", mt_id, "agent_tag", agent_tag };
		JSONObject json = new JSONObject();
		try {
			for (int i = 0; i < fields.length; i += 2) {
				// Null values become JSONObject.NULL so the key is still written as null. A plain
				// null passed to put would drop the key instead.
				json.put((String) fields[i], fields[i + 1] == null ? JSONObject.NULL : fields[i + 1]);
			}
		} catch (JSONException e) {
			// An exception here stops the loop, and the JSON holds only the keys put so far.
			L.l(e.toString());
		}
		return json.toString();
	}
}
