/*
 * Each call builds a query, sends it through MyHttpHelper.sendGet and parses the reply with
 * org.json. A failed request returns "", which makes new JSONObject throw JSONException, so every
 * method returns false instead of throwing. refreshAccessToken and getUserInfo write what they
 * learn into the shared WeixinUser instance. isAccessTokenValid writes nothing.
 */
package com.syvolin.https;

import com.syvolin.http.MyHttpHelper;
import com.syvolin.model.WeixinUser;
import com.syvolin.utils.L;
import com.syvolin.utils.MyConstance;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * WeChat OAuth calls (sns/auth, sns/oauth2/refresh_token, sns/userinfo on the WeChat host of
 * MyConstance). Blocking; what they learn goes into WeixinUser.Instance().
 */
public class MyWeixinHtppUtil {
	public static final String APP_ID = "YOUR_WX_APP_ID";

	/** True while the access token is still valid for this openid (errcode 0). */
	public static boolean isAccessTokenValid(String accessToken, String openid) {
		try {
			JSONObject json = new JSONObject(MyHttpHelper.sendGet(MyConstance.CHECK_ACCESSTOKEN_VALID,
					"access_token=" + accessToken + "&openid=" + openid));
			// A missing errcode counts as -1, so only an explicit 0 passes.
			return json.optInt("errcode", -1) == 0;
		} catch (JSONException e) {
			L.l(e.toString());
			return false;
		}
	}

	/** Trades the refresh token for new tokens and keeps them in WeixinUser; false if refused. */
	public static boolean refreshAccessToken(String openid, String refreshToken) {
		try {
			// The openid argument is not sent. It serves only as the fallback when the reply
			// carries no openid.
			JSONObject json = new JSONObject(MyHttpHelper.sendGet(MyConstance.REFRESH_TOKEN,
					"appid=" + APP_ID + "&grant_type=refresh_token&refresh_token=" + refreshToken));
			WeixinUser user = WeixinUser.Instance();
			// getString throws on a missing key, for example in an error reply. Fields written
			// before that key stay changed and the method returns false.
			user.setAccess_token(json.getString("access_token"));
			user.setRefresh_token(json.getString("refresh_token"));
			user.setExpires_in(json.getLong("expires_in"));
			user.setOpenId(json.optString("openid", openid));
			return true;
		} catch (JSONException e) {
			L.l(e.toString());
			return false;
		}
	}

	/** Reads the WeChat profile into WeixinUser; false if the token is refused. */
	public static boolean getUserInfo(String accessToken, long expiresIn, String openid) {
		try {
			JSONObject json = new JSONObject(MyHttpHelper.sendGet(MyConstance.GET_USER_INFO,
					"access_token=" + accessToken + "&openid=" + openid));
			WeixinUser user = WeixinUser.Instance();
			// openid and nickname are required. The other keys become "" through optString when
			// absent.
			user.setOpenId(json.getString("openid"));
			user.setNickName(json.getString("nickname"));
			user.setSex(json.optString("sex"));
			user.setLanguage(json.optString("language"));
			user.setCity(json.optString("city"));
			user.setProvince(json.optString("province"));
			user.setCountry(json.optString("country"));
			user.setHeadimgurl(json.optString("headimgurl"));
			user.setUnionid(json.optString("unionid"));
			// The profile reply carries no token or expiry, so the caller's values are stored
			// alongside it.
			user.setAccess_token(accessToken);
			user.setExpires_in(expiresIn);
			return true;
		} catch (JSONException e) {
			L.l(e.toString());
			return false;
		}
	}
}
