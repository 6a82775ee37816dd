/*
 * Wraps the server's promotion endpoints as static calls that keep no state. Each public method
 * posts user_name and web_token, plus any call-specific field, as a form body through
 * MyHttpHelper.sendPost, then passes the reply text to a private parser. The parsers read a JSON
 * envelope whose status code picks success and take fields from it, giving null or an empty list
 * otherwise. Posting an invite code also writes a flag to preferences when the server accepts it.
 */
package com.syvolin.manager;

import android.content.Context;

import com.syvolin.http.MyHttpHelper;
import com.syvolin.model.PromoteCode;
import com.syvolin.model.PromoteUser;
import com.syvolin.model.PromoteUserInfo;
import com.syvolin.utils.L;
import com.syvolin.utils.MyConstance;
import com.syvolin.utils.MyPreferenceUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PromoteManager {

	/**
	 * Returns the invite and comment codes, or null when return_code is not 1 or the reply is not
	 * valid JSON.
	 */
	public static PromoteCode getPromoteCode(String user_name, String web_token) {
		String url = MyConstance.GET_PROMOTE_CODE;
		String jsonData = MyHttpHelper.sendPost(url, "user_name=" + user_name
				+ "&web_token=" + web_token);
		return paraserResult(jsonData);
	}

	/**
	 * The reply's data text comes back for both return_code 1 and 0, so callers cannot tell
	 * success from the string alone.
	 */
	public static String postDataToServer(Context context, String user_name,
			String web_token, String invite_code) {
		String url = MyConstance.UPDATE_CODE_TO_SERVER;
		String result = MyHttpHelper.sendPost(url, "user_name=" + user_name
				+ "&web_token=" + web_token + "&invite_code=" + invite_code);
		return parserData(context, result);
	}

	/**
	 * Returns an empty list for null input, a return_code other than 1, or invalid JSON; a JSON
	 * error partway through keeps the users already added.
	 */
	private static ArrayList<PromoteUser> parserPromoteUserResult(String result) {
		ArrayList<PromoteUser> userList = new ArrayList<PromoteUser>();
		if (result != null) {
			try {
				JSONObject object = new JSONObject(result);
				int status = object.getInt("return_code");
				if (status == 1) {
					String data = object.getString("data");
					if (data != null) {
						JSONArray jsonArray = new JSONArray(data);
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject jsonObject = jsonArray.getJSONObject(i);
							// Both reads share one try, so if from_time parses but end_time fails,
							// from_time keeps its value and end_time stays -1; catching here still
							// lets the user be added.
							int from_time = -1;
							int end_time = -1;
							try {
								from_time = jsonObject.getInt("from_time");
								end_time = jsonObject.getInt("end_time");
							} catch (Exception e) {
							}
							// Unlike the times, a missing name, image or group_id throws
							// JSONException, which ends the whole loop.
							String username = jsonObject
									.getString("username");
							String nickname = jsonObject
									.getString("nickname");
							String headimgurl = jsonObject
									.getString("headimgurl");
							int group_id = jsonObject.getInt("group_id");

							PromoteUser user = new PromoteUser(from_time,
									end_time, username, nickname, headimgurl,
									group_id);
							userList.add(user);
						}
					}
				}

			} catch (JSONException e) {
				L.l("=========json exception:" + e.toString());
			}
		}

		return userList;
	}

	public static ArrayList<PromoteUser> getUserPromoteList(String user_name,
			String web_token, String secondName) {
		String url = MyConstance.GET_USER_PROMOTE_LIST;
		String result = MyHttpHelper.sendPost(url, "user_name=" + user_name
				+ "&web_token=" + web_token + "&second_name=" + secondName);
		L.l("===result:" + result);
		// A null reply skips parsing and yields an empty list.
		return result != null ? parserPromoteUserResult(result)
				: new ArrayList<PromoteUser>();
	}

	public static String getUserPromoteOrderList(String user_name,
			String web_token) {
		String url = MyConstance.GET_USER_PROMOTE_ORDER_LIST;
		// The reply is only written to the log.
		String orders = MyHttpHelper.sendPost(url, "user_name=" + user_name
				+ "&web_token=" + web_token);
		L.l("====orders:" + orders);
		return null;
	}

	private static String parserData(Context context, String result) {
		try {
			JSONObject object = new JSONObject(result);
			int status = object.getInt("return_code");
			if (status == 1) {
				String string = object.getString("data");
				// Written only when return_code is 1, so a rejected code leaves the stored value
				// unchanged.
				MyPreferenceUtil.setUserLongClickCode(context, 1);
				return string;
			} else if (status == 0) {
				return object.getString("data");
			}
		} catch (JSONException e) {
			L.l(e.toString());
		}
		return null;
	}

	public static PromoteUserInfo getPromoteUserInfo(String user_name,
			String web_token, String promote_code) {
		String url = MyConstance.GET_PROMOTE_USER;
		String result = MyHttpHelper.sendPost(url, "user_name=" + user_name
				+ "&web_token=" + web_token + "&code=" + promote_code);
		return paserUserInfo(result);
	}

	/**
	 * Uses result_code rather than return_code and reads both fields from the top-level object,
	 * not from data; returns null on any other code or a JSON error.
	 */
	private static PromoteUserInfo paserUserInfo(String result) {
		try {
			JSONObject object = new JSONObject(result);
			L.l("=======code==result:" + result);

			int code = object.getInt("result_code");
			if (code == 1) {
				String invite_code = object.getString("system_username");
				String comment_code = object.getString("weixin_nickname");

				PromoteUserInfo info = new PromoteUserInfo(invite_code,
						comment_code);
				return info;
			}
		} catch (JSONException e) {
			L.l(e.toString());
		}
		return null;
	}

	private static PromoteCode paraserResult(String result) {
		try {
			JSONObject object = new JSONObject(result);
			L.l("=======code==result:" + result);

			int code = object.getInt("return_code");
			if (code == 1) {
				// Here data is a nested object, while the list parsers re-parse data as an array
				// string.
				JSONObject dataObject = object.getJSONObject("data");
				String invite_code = dataObject.getString("invite_code");
				String comment_code = dataObject.getString("comment_code");

				PromoteCode promoteCode = new PromoteCode(invite_code,
						comment_code);
				return promoteCode;
			}

		} catch (JSONException e) {
			L.l(e.toString());
		}
		return null;
	}

}
