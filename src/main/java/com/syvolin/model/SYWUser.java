/*
 * Keeps the logged-in user's account data in one lazily created shared instance: Instance()
 * creates it, setSYWUser and the chained setters fill it, getters read it, toString writes it out
 * as text, and clear removes it from preferences and memory.
 */
package com.syvolin.model;

import android.content.Context;

import com.syvolin.utils.MyPreferenceUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SYWUser {
	protected static SYWUser user = null;

	/**
	 * Placeholder name kept until a real username is set.
	 */
	protected String username = "未登录";
	protected String password = null;
	protected String email;
	protected String mobile;
	protected String web_token;
	protected String agent_tag;
	protected String mt_id;
	protected String rules;
	protected int group_id;
	/**
	 * -1 marks an unset time; getFromTime and getEndTime return null for any negative value.
	 */
	protected int from_time = -1;
	protected int end_time = -1;

	protected SYWUser() {
	}
	
	

	public static SYWUser Instance() {
		if (user == null) {
			user = new SYWUser();
		}
		return user;
	}

	public void setSYWUser(String username, String password, String email,
			String mobile, String web_token) {
		this.username = username;
		this.password = password;
		this.email = email;
		this.mobile = mobile;
		this.web_token = web_token;
	}

	public String getUsername() {
		return this.username;
	}
	
	public String getPassword(){
		return this.password;
	}
	
	public String getEmail(){
		return this.email;
	}
	
	public String getWebToken(){
		return this.web_token;
	}

	public String getAgentTag() {
		return this.agent_tag;
	}
	
	public String getMtId(){
		return this.mt_id;
	}
	
	/**
	 * Setters return the static instance, not this; after clear() that is null until Instance() is
	 * called again.
	 */
	public SYWUser setRules(String rules){
        this.rules=rules;
        return user;
	}
    
	public String getRules(){
        return this.rules;
	}
	
	public SYWUser setAgentTag(String agent_tag) {
		this.agent_tag = agent_tag;
		return user;
	}
	

	public SYWUser setMtId(String mt_id) {
		this.mt_id = mt_id;
		return user;
	}

	public SYWUser setGroupId(int group_id) {
		this.group_id = group_id;
		return user;
	}

	public SYWUser setFromTime(int from_time) {
		this.from_time = from_time;
		return user;
	}

	public String getFromTime() {
		return from_time < 0 ? null : changeTime(from_time + "");
	}

	public SYWUser setEndTime(int end_time) {
		this.end_time = end_time;
		return user;
	}

	public String getEndTime() {
		return end_time < 0 ? null : changeTime(end_time + "");
	}
	
	/**
	 * Reads seconds since the epoch and gives a date only, in the default time zone, such as
	 * 1970/1/2 for 86400 in UTC.
	 */
	private String changeTime(String in) {
		Date date = new Date(Long.valueOf(in) * 1000);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/M/d");
		return sdf.format(date);
	}
	
	public int getGroupId(){
		return this.group_id;
	}
	
	public SYWUser setUserName(String userName){
		this.username = userName;
		return user;
	}
	
	public SYWUser setPassword(String password){
		this.password = password;
		return user;
	}
	
	public SYWUser setMobile(String mobile){
		this.mobile = mobile;
		return user;
	}
	
	public SYWUser setWebToken(String webToken){
		this.web_token = webToken;
		return user;
	}
	
	public void clear(Context context){
		// Passing null to MyPreferenceUtil clears the stored user; dropping the static reference
		// makes the next Instance() start from default field values, while old references keep
		// their data.
		MyPreferenceUtil.setSYWUserLocal(context, null);
		user = null;
	}
	 
	@Override
	public String toString(){
		// Builds a brace-wrapped key:value text with unquoted keys and every value in double
		// quotes, numbers included; the password is left out, nulls appear as null inside quotes,
		// and values are inserted without escaping.
		String str = "{username:" + "\"" + username + "\"" 
				+ ",email:" +"\"" + email + "\"" 
				+ ",mobile:" + "\"" + mobile + "\"" 
				+ ",group_id:" + "\""+ group_id + "\"" 
				+ ",from_time:" + "\"" + from_time + "\"" 
				+ ",end_time:" + "\"" + end_time + "\"" 
				+ ",rules:" + "\"" + rules +"\""
				+ ",web_token:" +"\"" + web_token + "\""
				+ ",mt_id:" + "\"" + mt_id + "\""
				+ ",agent_tag:" + "\"" + agent_tag + "\""
				+"}";
		
		return str;
	}
}
