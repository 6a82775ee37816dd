/*
 * Sends order requests for goods to the server: cancelling an unpaid order, and posting a
 * pre-order for a system user or a Weixin user. Both pre-order entry points gather the user's
 * name, web token and agent tag and delegate to postData, which builds and posts the form. The
 * Weixin path also sends the openid, and the system path an empty one.
 */
package com.syvolin.manager;

import com.syvolin.goods.Goods;
import com.syvolin.http.MyHttpHelper;
import com.syvolin.model.SYWUser;
import com.syvolin.model.WeixinUser;
import com.syvolin.utils.L;
import com.syvolin.utils.MyConstance;

public class PostUnpayOrderManager {

	/*
	 * 取消待支付订单
	 */
	public static boolean cancelPayOrder(int order_id, String web_token) {

		String post_url = MyConstance.CANCEL_PAY_ORDER;
		String arg = "order_id=" + order_id + "&web_token=" + web_token;

		String return_json = MyHttpHelper.sendPost(post_url, arg);
		L.l("=========cancel pay order:" + return_json);
		// Only a reply of exactly success, in any letter case, counts; a JSON or null reply gives
		// false.
		if ("success".equalsIgnoreCase(return_json)) {
			return true;
		} else {
			return false;
		}
	}

	/*
	 * 提交支付信息至服务器
	 */
	public static String PostGoodsBySYW(Goods goods, SYWUser user, String paymethod, int pay_tag) {
		String user_openid = "";
		String user_name = user.getUsername();
		String webToken = user.getWebToken();
		String agent_tag = user.getAgentTag();

		return postData(goods, paymethod, agent_tag, webToken, user_openid, user_name, pay_tag);
	}

	private static String postData(Goods goods, String paymethod, String agent_tag, String webToken,
			String user_openid, String user_name, int pay_tag) {
		String return_json = "";
		String post_url = MyConstance.POST_PRE_ORDER_TO_SERVER;
		String good_name = goods.getName();
		int good_id = goods.getId();
		// The cast drops any fraction, so a price of 9.9 is sent as 9.
		int price = (int) goods.getPrice();// 购买的商品价格
		String pay_method = paymethod;

		L.l("====web_token present:" + (webToken != null));
		// Without a web token nothing is sent and the empty string is returned.
		if (webToken != null) {
			String param = "name=" + good_name + "&good_id=" + good_id + "&price=" + price + "&user_openid="
					+ user_openid + "&user_name=" + user_name + "&pay_method=" + pay_method;
			param += "&agent_tag=" + agent_tag;
			param += "&web_token=" + webToken;
			param += "&mt_id=" + MyConstance.MT_ID;
			// pay_tag is passed through unchanged from the PostGoods caller.
			param += "&pay_tag=" + pay_tag;
			L.l("===url:" + post_url);
			return_json = MyHttpHelper.sendPost(post_url, param);
		}

		return return_json;
	}

	public static String PostGoodsByWeixin(Goods goods, WeixinUser user, String paymethod, int pay_tag) {
		String user_openid = user.getOpenid();
		String user_name = user.getUsername();
		String webToken = user.getWebToken();
		String agent_tag = user.getAgentTag();

		return postData(goods, paymethod, agent_tag, webToken, user_openid, user_name, pay_tag);
	}

}
