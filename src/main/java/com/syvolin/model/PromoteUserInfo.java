/*
 * Names an invite code's owner by system account name and WeChat nickname, as public strings set
 * by the constructor.
 */
package com.syvolin.model;

/*
 * The user an invite code belongs to: account name and WeChat nickname.
 */
public class PromoteUserInfo {
	public String systemUserName;
	public String weixinUserName;

	public PromoteUserInfo(String systemUserName, String weixinUserName) {
		this.systemUserName = systemUserName;
		this.weixinUserName = weixinUserName;
	}
}
