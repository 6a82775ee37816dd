/*
 * Fetches all child classes for a class tag by posting class_tag and returning the raw, unparsed
 * response string.
 */
package com.syvolin.manager;

import com.syvolin.http.MyHttpHelper;
import com.syvolin.utils.MyConstance;

public class GoodsClassFactory {

	public static String getAllClassChildClasses(String class_tag){
		
		String uri = MyConstance.GET_CLASS_ALL_CHILD_CLASS;
		String param = "class_tag="+class_tag;
		
		return MyHttpHelper.sendPost(uri,param);
	}
}
