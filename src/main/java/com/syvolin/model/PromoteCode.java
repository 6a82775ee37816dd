/*
 * Pairs the user's invite code with their comment code, as public strings set by the constructor.
 */
package com.syvolin.model;

/*
 * 推广码: the user's own invite code and comment code.
 */
public class PromoteCode {
	public String invited_code;
	public String comment_code;

	public PromoteCode(String invited_code, String comment_code) {
		this.invited_code = invited_code;
		this.comment_code = comment_code;
	}
}
