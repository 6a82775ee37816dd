/*
 * Posts the user's credentials, plus the packet and class ids when opening, to the red-packet
 * endpoints and returns the server's raw reply text unparsed, leaving all interpretation to the
 * caller.
 */
package com.syvolin.manager;

import com.syvolin.http.MyHttpHelper;
import com.syvolin.utils.MyConstance;

public class RedpacketManager {

	public static String getPreRedpacketOrder(String user_name,String web_token){
		String url = MyConstance.GET_PRE_REDPACKET_ORDER;
		return MyHttpHelper.sendPost(url, "user_name="+user_name+"&web_token="+web_token);
	}
	
	public static String openPreRedpacket(String user_name,String web_token,int redpacket_id,int redpacket_class_id){
		String url = MyConstance.OPEN_PRE_REDPACKET;
		return MyHttpHelper.sendPost(url, "user_name="+user_name+"&web_token="+web_token+"&redpacket_id="+redpacket_id+"&redpacket_class_id="+redpacket_class_id);
	}
}
