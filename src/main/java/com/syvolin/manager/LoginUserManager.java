/*
 * Manages login state held in the WeixinUser and SYWUser singletons: login, registration, logout,
 * token checks, group-rule refresh and restoring a saved session. Network calls go through
 * MyHttpHelper with hand-built form strings and block, so callers run them off the main thread.
 * Methods that touch the UI post to the main Looper. A WeixinUser with a web token wins over the
 * SYWUser in isLogin, getLogingUser and updateUserRules, and WeixinUser is passed wherever an
 * SYWUser is expected. Replies are JSON, mostly with an integer status, and successful parses
 * write fields straight into the singletons.
 */
package com.syvolin.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.syvolin.http.MyHttpHelper;
import com.syvolin.https.MyWeixinHtppUtil;
import com.syvolin.model.SYWUser;
import com.syvolin.model.VipUser;
import com.syvolin.model.WeixinUser;
import com.syvolin.utils.L;
import com.syvolin.utils.MyConstance;
import com.syvolin.utils.MyPreferenceUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginUserManager {

	// 根据web_token更新用户权限
	public static String updateUserGroupRules(String username, String web_token) {
		// Returns the raw reply, which updateInfoNow parses; updateUserRules and updateUserInfo
		// both end up here.
		String uri = MyConstance.SYSTEMUSER_UPDATE_INFO_URL;
		String param = "username=" + username + "&web_token=" + web_token;

		return MyHttpHelper.sendPost(uri, param);
	}

	// 检查web_token是否有效
	public static boolean checkWebTokenValid(Context mContext, String username, String web_token) {
		String uri = MyConstance.SYSTEMUSER_CHECK_TOKEN_URL;
		String param = "username=" + username + "&web_token=" + web_token;

		// Blocking network call, so this method runs off the main thread, which is why failures
		// are shown through showToast.
		String res_json = MyHttpHelper.sendPost(uri, param);

		if (res_json != null) {
			try {
				JSONObject json = new JSONObject(res_json);
				int tag = json.getInt("status");
				String data = json.getString("data");
				// Status 1 means valid, and -1, -2 and -3 show the server's data text and return
				// false. Any other status returns false without a message. A missing status or
				// data key lands in the catch with a generic message.
				if (tag == 1) {
					return true;
				} else if (tag == -1) {
					showToast(mContext, data);
					return false;
				} else if (tag == -2) {
					showToast(mContext, data);
					return false;
				} else if (tag == -3) {
					showToast(mContext, data);
					return false;
				}
			} catch (Exception e) {
				showToast(mContext, "未知网络错误!");
				return false;
			}
		}

		return false;
	}

	// 在主线程显示提示(检查在后台线程中进行)
	private static void showToast(final Context context, final String text) {
		// Posting to the main Looper lets callers on any thread show a Toast.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public static boolean isLogin() {
		boolean tag = false;
		// Logged in means either singleton holds a non-null web token; the token is not checked
		// with the server here.
		if (WeixinUser.Instance().getWebToken() != null || SYWUser.Instance().getWebToken() != null) {
			tag = true;
		}
		return tag;
	}

	// 判断当前用户是否是VIP用户
	public static boolean isVIP() {
		boolean tag = false;
		// Either singleton having group id 9 is enough, whether or not that singleton holds a web
		// token.
		if (WeixinUser.Instance().getGroupId() == 9 || SYWUser.Instance().getGroupId() == 9) {
			tag = true;
		}
		return tag;
	}

	public static SYWUser getLogingUser() {
		SYWUser user = null;

		// The WeixinUser is returned as an SYWUser and wins whenever both have tokens; null means
		// neither is logged in.
		if (WeixinUser.Instance().getWebToken() != null) {
			user = WeixinUser.Instance();
		} else if (SYWUser.Instance().getWebToken() != null) {
			user = SYWUser.Instance();
		}

		return user;
	}

	// 根据web_token更新用户权限
	public static String updateUserInfo(String username, String web_token) {
		return updateUserGroupRules(username, web_token);
	}

	// 更新用户权限
	public static void updateUserRules(final Context context) {
		// Runs on a new thread because updateUserGroupRules blocks on the network.
		new Thread(new Runnable() {

			@Override
			public void run() {

				if (WeixinUser.Instance().getWebToken() != null) {
					String updateRes = updateUserGroupRules(WeixinUser.Instance().getUsername(), WeixinUser.Instance()
							.getWebToken());
					updateInfoNow(WeixinUser.Instance(), updateRes);

					MyPreferenceUtil.setWeixinUserLocal(context, WeixinUser.Instance().toString());
				} else if (SYWUser.Instance() != null) {
					String updateRes = updateUserGroupRules(SYWUser.Instance().getUsername(), SYWUser.Instance()
							.getWebToken());
					updateInfoNow(SYWUser.Instance(), updateRes);

					MyPreferenceUtil.setSYWUserLocal(context, SYWUser.Instance().toString());
				}
			}

		}).start();
	}

	// 变更权限
	public static void updateInfoNow(SYWUser user, String updateRes) {
		// The user changes only when status is 1 and group_id is positive; a reply with group_id 0
		// leaves it as it was. All four keys are read before any setter runs, so a missing key
		// throws before the user is touched.
		if (updateRes != null) {
			try {
				JSONObject json = new JSONObject(updateRes);
				if (json.getInt("status") == 1) {

					int group_id = json.getInt("group_id");
					int from_time = json.getInt("from_time");
					int end_time = json.getInt("end_time");
					String rules = json.getString("rules");

					if (group_id > 0 && rules != null) {
						user.setGroupId(group_id);
						user.setRules(rules);
						user.setFromTime(from_time);
						user.setEndTime(end_time);
					}
				}
			} catch (JSONException e) {
				L.l("====json==e:" + e.toString());
			}
		}
	}

	public static String sysRegister(SYWUser user) {

		// Returns the raw reply, or an empty string if encoding fails before the post.
		String uri = MyConstance.SYSTEMUSER_REGISTER_URL;

		return registerWebApi(uri, user.getUsername(), user.getPassword(), user.getAgentTag());
	}

	public static boolean sywLogin(SYWUser user) {

		String uri = MyConstance.SYSTEMUSER_LOGIN_URL;

		// On success loginWebApi fills the SYWUser singleton.
		return loginWebApi(uri, user.getUsername(), user.getPassword());

	}

	public static boolean loginOut(String web_token, String username) {

		String uri = MyConstance.SYSTEMUSER_LOGOUT_URL;

		// web_token comes before username here, the reverse of the other methods in this class.
		return loginOutApi(uri, web_token, username);
	}

	/**
	 * 从本地保存的数据恢复登录用户. A stored Weixin user takes precedence, and the other stored
	 * user is read only when no Weixin string exists. The Weixin user is validated on a worker
	 * thread and filled only when valid; restored then runs on the main thread. The other branch
	 * runs restored at once, with or without a stored user.
	 */
	public static void initUserLogin(final Context context, final Runnable restored) {
		String userString = MyPreferenceUtil.getWeixinUserLocal(context);
		if(userString != null){
			try {
				JSONObject weixinUserObj;
				weixinUserObj = new JSONObject(userString);
				// Only the token fields are set before validation; the profile fields come from
				// the same stored string in fillWeixinUserData.
				final WeixinUser loginUser = WeixinUser.Instance();
				loginUser.setOpenId(weixinUserObj.getString("openid"));
				loginUser.setAccess_token(weixinUserObj.getString("access_token"));
				loginUser.setRefresh_token(weixinUserObj.getString("refresh_token"));
				loginUser.setExpires_in(weixinUserObj.getLong("expires_in"));
				new Thread(new Runnable() {

					@Override
					public void run() {
						// isUserValid makes network calls, hence the worker thread; when it
						// returns false, restored is never run on this branch.
						if (isUserValid(loginUser)) {
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								@Override
								public void run() {
									fillWeixinUserData(context);
									restored.run();
								}
							});
						}
					}
				}).start();

			} catch (JSONException e) {
				// A parse error here also means restored is never run.
				Toast.makeText(context, "微信登录失败", Toast.LENGTH_SHORT).show();
			}
			
		}else {
    		String sywuserString = MyPreferenceUtil.getSYWUserLocal(context);
    		if(sywuserString != null){
    			try {
    				JSONObject sywUserObj = new JSONObject(sywuserString);
    				SYWUser anUser = SYWUser.Instance();
    				anUser.setUserName(sywUserObj.getString("username"));
    				anUser.setWebToken(sywUserObj.getString("web_token"));
    				anUser.setRules(sywUserObj.getString("rules"));
    				anUser.setGroupId(sywUserObj.getInt("group_id"));
    				anUser.setFromTime(sywUserObj.getInt("from_time"));
    				anUser.setEndTime(sywUserObj.getInt("end_time"));
    				anUser.setMtId(sywUserObj.getString("mt_id"));
    				anUser.setAgentTag(sywUserObj.getString("agent_tag"));
    				// updateUserRules starts its own thread, so restored below runs before that
    				// refresh finishes.
    				updateUserRules(context);
    			} catch (JSONException e) {
    				Toast.makeText(context, "系统用户登录失败", Toast.LENGTH_SHORT).show();
    			}
    		}
    		restored.run();
    	}
	}

	/**
	 * A missing key throws JSONException after the earlier setters have already run. WeixinUser
	 * can then be left partly filled, and updateUserRules is skipped.
	 */
	private static void fillWeixinUserData(Context context){

		String userString = MyPreferenceUtil.getWeixinUserLocal(context);
		try {
			JSONObject weixinUserObj = new JSONObject(userString);
			WeixinUser loginUser = WeixinUser.Instance();
			loginUser.setNickName(weixinUserObj.getString("nickname"));
			loginUser.setSex(weixinUserObj.getString("sex"));
			loginUser.setLanguage(weixinUserObj.getString("language"));
			loginUser.setCity(weixinUserObj.getString("city"));
			loginUser.setProvince(weixinUserObj.getString("province"));
			// Reads the key county, the same name updateWeixinUserToServer sends for the country.
			loginUser.setCountry(weixinUserObj.getString("county"));
			loginUser.setHeadimgurl(weixinUserObj.getString("headimgurl"));
			loginUser.setUnionid(weixinUserObj.getString("unionid"));
			loginUser.setWebToken(weixinUserObj.getString("web_token"));
			loginUser.setUserName(weixinUserObj.getString("username"));
			loginUser.setGroupId(weixinUserObj.getInt("group_id"));
			loginUser.setFromTime(weixinUserObj.getInt("from_time"));
			loginUser.setEndTime(weixinUserObj.getInt("end_time"));
			loginUser.setRules(weixinUserObj.getString("rules"));
			updateUserRules(context);
		} catch (JSONException e) {
			Toast.makeText(context, "微信用户从本地获取数据登录失败.", Toast.LENGTH_SHORT).show();
		}	
	}

	// 判断是否保持登录状态
	public static boolean isUserValid(WeixinUser user) {
		if (user == null)
			return false;
		boolean tag;
		// The current access token is tried first, and the refresh token only when that fails;
		// both are blocking network calls.
		tag = MyWeixinHtppUtil.isAccessTokenValid(user.getAccess_token(), user.getOpenid());

		if (!tag) {
			tag = MyWeixinHtppUtil.refreshAccessToken(user.getOpenid(), user.getRefresh_token());
		}

		return tag;
	}

	public static boolean loginOutApi(String uri, String web_token, String username) {
		boolean tag = false;

		String param = "web_token=" + web_token + "&username=" + username;

		// This call uses GET, unlike the other server calls here.
		String res = MyHttpHelper.sendGet(uri, param);
		if (res != "") {
			try {
				JSONObject json = new JSONObject(res);
				int status = json.getInt("status");
				// Any status of 0 or more counts as logged out; an unparseable reply leaves false.
				if (status >= 0) {
					tag = true;
				}
			} catch (JSONException e) {
			}
		}

		return tag;
	}

	public static boolean updateWeixinUserToServer(WeixinUser user) {
		boolean tag = true;

		String uri = MyConstance.UPDATE_WEIXIN_USER_TO_SERVER_URL;

		String openid = user.getOpenid();
		String nickname = user.getNickname();
		// getSex(true) yields the int form that is sent as sex.
		int sex = user.getSex(true);
		String language = user.getLanguage();
		String city = user.getCity();
		String province = user.getProvince();
		String country = user.getCountry();
		String headimgurl = user.getHeadimgurl();// 获取头像
		String unionid = user.getUnionid();

		// Values are joined without URL encoding, unlike the password in registerWebApi and
		// loginWebApi.
		String post_params = "openid=" + openid + "&nickname=" + nickname + "&" + "sex=" + sex + "&" + "language="
				+ language + "&" + "city=" + city + "&" + "province=" + province + "&" + "county=" + country + "&"
				+ "headimgurl=" + headimgurl + "&" + "unionid=" + unionid;

		// true means only that sendPost did not throw; the reply is not read.
		try {
			MyHttpHelper.sendPost(uri, post_params);
		} catch (Exception e) {
			tag = false;
		}

		return tag;
	}

	/**
	 * 调用注册API
	 */
	public static String registerWebApi(String baseUrl, String username, String password, String agent_tag) {

		String retJson = "";
		String post_params = "";
		try {

			// Only the password is URL-encoded; mt_id comes from MyConstance.MT_ID.
			post_params = "username=" + username + "&" + "password=" + URLEncoder.encode(password, "utf-8") + "&"
					+ "mt_id=" + MyConstance.MT_ID + "&" + "agent_tag=" + agent_tag;

			retJson = MyHttpHelper.sendPost(baseUrl, post_params);

		} catch (UnsupportedEncodingException e) {
			L.l(e.toString());
		}

		return retJson;
	}

	/**
	 * 调用登录API
	 */
	public static boolean loginWebApi(String baseUrl, String username, String password) {
		boolean ret = false;

		String post_params = "";
		String result = "";

		try {

			post_params = "username=" + username + "&" + "password=" + URLEncoder.encode(password, "utf-8") + "&"
					+ "mt_id=" + MyConstance.MT_ID;

			result = MyHttpHelper.sendPost(baseUrl, post_params);

		} catch (UnsupportedEncodingException e1) {
			L.l(e1.toString());
		}

		if (result != "") {
			try {
				result = new String(result.getBytes(), "UTF-8");
				JSONObject json = new JSONObject(result);
				int status = json.getInt("status");
				// A status of 0 or more fills the SYWUser. A missing web_token, group_id or rules
				// key ends in the catch with false, possibly after earlier setters ran.
				if (status >= 0) {
					SYWUser.Instance().setUserName(username);
					SYWUser.Instance().setWebToken(json.getString("web_token"));
					SYWUser.Instance().setGroupId(json.getInt("group_id"));
					// from_time and end_time sit in their own try, so a reply without them still
					// logs in.
					try {
						SYWUser.Instance().setFromTime(json.getInt("from_time"));
						SYWUser.Instance().setEndTime(json.getInt("end_time"));
					} catch (Exception e) {
						L.l(e.toString());
					}
					SYWUser.Instance().setRules(json.getString("rules"));
					ret = true;
				} else if (status == -2) {
					ret = false;
					json.getString("data");
				}
			} catch (JSONException e) {
				L.l(e.toString());
			} catch (UnsupportedEncodingException e) {
				L.l(e.toString());
			}
		}

		return ret;
	}

	/**
	 * 根据返回的json获取用户信息
	 */
	public static boolean firstGetUserInfo(String serverHttpUrl) {

		boolean bSussess = false;
		// serverHttpUrl is a full URL fetched with GET; its reply carries the Weixin tokens and,
		// for status 1 or 2, the system account.
		String json = MyHttpHelper.sendGet(serverHttpUrl);

		try {

			JSONObject js = new JSONObject(json);
			String access_token = js.getString("access_token");
			String openid = js.getString("openid");

			String refresh_token = js.getString("refresh_token");
			long expires_in = js.getLong("expires_in");

			WeixinUser user = WeixinUser.Instance();

			// 保存系统用户信息
			int sysTag = js.getInt("status");
			// Status 1 also carries a password and status 2 omits it; any other status sets only
			// the Weixin token fields below.
			if (sysTag == 1 || sysTag == 2) {

				// 保存系统webtoken即登录状态
				String web_token = js.getString("web_token");
				user.setWebToken(web_token);

				String username = js.getString("username");
				int group_id = js.getInt("group_id");
				int from_time = js.getInt("from_time");
				int end_time = js.getInt("end_time");
				String rules = js.getString("rules");
				String mt_id = js.getString("mt_id");
				String agent_tag = js.getString("agent_tag");// 代理商标识
				user.setUserName(username);
				user.setMtId(mt_id);
				user.setAgentTag(agent_tag);
				if (sysTag == 1) {
					String password = js.getString("password");
					user.setPassword(password);
				}

				user.setGroupId(group_id);

				user.setRules(rules);
				user.setFromTime(from_time);
				user.setEndTime(end_time);
				user.setWebToken(web_token);
			}

			user.setAccess_token(access_token);
			user.setOpenId(openid);
			user.setRefresh_token(refresh_token);
			user.setExpires_in(expires_in);

			// The result depends on getUserInfo; any missing key before it gives false, possibly
			// with the singleton partly filled.
			bSussess = MyWeixinHtppUtil.getUserInfo(access_token, expires_in, openid);

		} catch (JSONException e) {
			L.l(e.toString());
			bSussess = false;
		}

		return bSussess;
	}

	public static ArrayList<VipUser> getBefore100VIP() {
		String uri = MyConstance.GET_BEFORE_100_VIP;
		// Posts an empty body; the returned list is empty, never null, on any failure.
		String res = MyHttpHelper.sendPost(uri, "");
		return parserVipUserResult(res);
	}

	/*
	 * 解析VIP用户列表的返回结果
	 */
	private static ArrayList<VipUser> parserVipUserResult(String json) {
		ArrayList<VipUser> userList = new ArrayList<VipUser>();
		if (json != null) {
			try {
				JSONObject obj = new JSONObject(json);
				// This reply uses return_code rather than status, and only 1 is parsed. data is
				// itself a JSON array string. A bad element ends the loop, keeping the users
				// already added.
				int return_code = obj.getInt("return_code");
				if (return_code == 1) {
					String data = obj.getString("data");
					if (data != null) {
						JSONArray jsonArray = new JSONArray(data);
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject jsonObject = jsonArray.getJSONObject(i);
							int end_time = jsonObject.getInt("end_time");
							String username = jsonObject.getString("username");
							String nickname = jsonObject.getString("nickname");
							String headimgurl = jsonObject.getString("headimgurl");

							VipUser user = new VipUser(end_time, username, nickname, headimgurl);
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
}
