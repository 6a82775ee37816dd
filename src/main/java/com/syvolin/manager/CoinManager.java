/*
 * Client-side calls for coins, payments and withdrawals. Each method posts user_name and
 * web_token, plus its own fields, to a MyConstance URL through MyHttpHelper.sendPost. Some methods
 * return the raw reply for the caller to interpret. getCoinInfo and the two list methods run the
 * reply through parsers that accept only return_code 1, and AgentManager reuses the public list
 * parsers for agent earnings.
 */
package com.syvolin.manager;

import com.syvolin.http.MyHttpHelper;
import com.syvolin.model.Coin;
import com.syvolin.model.DrawDetail;
import com.syvolin.model.MoneyDetail;
import com.syvolin.utils.L;
import com.syvolin.utils.MyConstance;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CoinManager {
	//从服务器获取总的金币数
	public static Coin getCoinInfo(String user_name,String web_token)
	{
		String url=MyConstance.GET_USER_COIN;
		String param="user_name="+user_name+"&"+ "web_token="+web_token;
		String result= MyHttpHelper.sendPost(url, param);
		// Yields a Coin only when return_code is 1; any other code or a JSON error gives null.
		return parserResult(result);
	}
	//客户下单
	public static String payCustomerOder(String user_name,String web_token,final String mt_id,final String openid , final String pay_method,final String money,String real_name  )
	{
		String url=MyConstance.PAY_CUSTOMER_ORDER;
		// Only real_name goes through encodeParam, and the reply string is returned without being
		// checked.
		String param="user_name="+user_name+"&"+ "web_token="+web_token+ "&user_openid="+openid+"&mt_id="+mt_id+"&pay_method="+pay_method+"&money="+money+"&real_name="+encodeParam(real_name);
		return MyHttpHelper.sendPost(url, param);
	}
	//代理商下单
	public static String payAgentOderPre(String user_name,String web_token,final String mt_id,final String openid , final String pay_method,final String money,String real_name,String self_agent_tag )
	{
		String url=MyConstance.PAY_AGENT_ORDER_PRE;
		// Sends the same fields as payCustomerOder plus agent_tag to the agent pre-order URL; the
		// reply is logged and returned as is.
		String param="user_name="+user_name+"&"+ "web_token="+web_token+ "&user_openid="+openid+"&mt_id="+mt_id+"&pay_method="+pay_method+"&money="+money+"&real_name="+encodeParam(real_name)+"&agent_tag="+self_agent_tag;
		String result= MyHttpHelper.sendPost(url, param);
		L.l("====pay result:"+result);
		return result;
	}

	//得到自己的使用赚钱详细列表
	public static ArrayList<MoneyDetail> getUserMakeMoneyList(String user_name,String web_token)
	{
		String url=MyConstance.GET_USER_MAKE_MONEY_ORDERS;
		String param="user_name="+user_name+"&"+ "web_token="+web_token;
		String result= MyHttpHelper.sendPost(url, param);
		return parserMoneyDetail(result);
	}
	//提现列表请求
	public static ArrayList<DrawDetail> getUserDrawMoneyList(String user_name,String web_token)
	{
		String url=MyConstance.GET_USER_DRAW_MONEY_ORDERS;
		String param="user_name="+user_name+"&"+ "web_token="+web_token;
		String result= MyHttpHelper.sendPost(url, param);
		L.l("====draw detail:"+result);
		return parserDrawDetail(result);
	}
	//同步积分
	public static String getPrepayAdjust(String user_name,String web_token,int is_agent_user)
	{
		String url=MyConstance.GET_COIN_DRAW_PRE_ADJUST;
		// is_agent_user is sent as the integer is_agent, so the server receives exactly the number
		// passed in.
		String param="user_name="+user_name+"&"+ "web_token="+web_token+ "&is_agent="+is_agent_user;
		return MyHttpHelper.sendPost(url, param);
	}

	//准备支付func
	public static String getPrepayCoin(String user_name,String web_token,int goodId)
	{
		String url=MyConstance.GET_PREPAY_FUNCTION;
		String param= "user_name="+user_name+"&"+ "web_token="+web_token+ "&id="+goodId;
		return MyHttpHelper.sendPost(url, param);
	}

	private static String encodeParam(String value)
	{
		try {
			// String.valueOf turns a null value into the text "null" before encoding, so a null
			// name is sent as that word. UTF-8 is always supported, so the fallback branch that
			// returns the value unencoded is reached only in theory.
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return String.valueOf(value);
		}
	}

	private static Coin parserResult(String result)
	{
		try {
			JSONObject object=new JSONObject(result);
			int return_code=object.getInt("return_code");
			if(return_code==1)
			{
				// All three totals are read as strings; a missing key throws and falls through to
				// the null return.
				String total_score=object.getString("total_score");
				String total_money=object.getString("total_money");
				String update_time=object.getString("update_time");
				return new Coin(total_score, total_money, update_time);
			}
			
		} catch (JSONException e) {
			
			L.l(e.toString());
		}
		return null;
	}
	
	public static ArrayList<MoneyDetail> parserMoneyDetail(String result)
	{
		// An empty list comes back when return_code is not 1. A bad entry stops the loop and keeps
		// only the entries parsed before it: if the third entry lacks money, two details are
		// returned.
		ArrayList<MoneyDetail> list=new ArrayList<>();
		try {
			JSONObject object=new JSONObject(result);
			int return_code=object.getInt("return_code");
			if(return_code==1)
			{
				String data=object.getString("data");
				if(data!=null)
				{
					JSONArray jsonArray=new JSONArray(data);
					for(int i=0;i<jsonArray.length();i++)
					{
						JSONObject jsonObject=jsonArray.getJSONObject(i);
						String name=jsonObject.getString("name");
						String money=jsonObject.getString("money");
						int update_time=jsonObject.getInt("update_time");
						MoneyDetail moneyDetail=new MoneyDetail(name, money,update_time);
						list.add(moneyDetail);
					}
				}
			}
		}catch (JSONException e)
		{
			L.l(e.toString());
			
		}
		return list;
	}
	
	//提现明细
	public static ArrayList<DrawDetail> parserDrawDetail(String result)
	{
		// Follows the same pattern as parserMoneyDetail, adding partner_trade_no and create_time;
		// unlike the agent draw parser in AgentManager, it does not read status or return_message.
		ArrayList<DrawDetail> list=new ArrayList<>();
		try {
			JSONObject object=new JSONObject(result);
			int return_code=object.getInt("return_code");
			if(return_code==1)
			{
				String data=object.getString("data");
				if(data!=null)
				{
					JSONArray jsonArray=new JSONArray(data);
					for(int i=0;i<jsonArray.length();i++)
					{
						JSONObject jsonObject=jsonArray.getJSONObject(i);
						String name=jsonObject.getString("name");
						String money=jsonObject.getString("money");
						String partner_trade_no=jsonObject.getString("partner_trade_no");
						int update_time = jsonObject.getInt("update_time");
						int create_time = jsonObject.getInt("create_time");
						DrawDetail drawDetail=new DrawDetail(name, money, partner_trade_no,update_time, create_time);
						list.add(drawDetail);
					}
				}
			}
		}catch (JSONException e)
		{
			L.l(e.toString());
		}
		return list;
	}
	
	
}
