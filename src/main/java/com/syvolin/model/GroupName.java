/*
 * Maps group ids, kept as strings, to labels: 7 ordinary user, 9 VIP, 10 agent. Any other id looks
 * up as null.
 */
package com.syvolin.model;

import java.util.HashMap;
import java.util.Map;

/*
 * 用户组名: display name of each user group id (as a string).
 */
public class GroupName {
	public static Map<String, String> groupNames = new HashMap<String, String>();
	static {
		groupNames.put("7", "普通用户");
		groupNames.put("9", "VIP");
		groupNames.put("10", "代理");
	}
}
