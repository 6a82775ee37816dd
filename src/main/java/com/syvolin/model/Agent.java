/*
 * Holds the current agent's account data in one lazily created shared instance: Instance() creates
 * it on first call, setAgentUser or the chained setters fill it, and the getters read it back,
 * turning second-based timestamps into date strings.
 */
package com.syvolin.model;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Agent {
	protected static Agent user = null;

	protected int agent_group_id;
	protected String mt_id;
	protected String self_agent_tag;
	protected int from_time = -1;
	protected int end_time = -1;
	protected String agent_money = "0";

	protected Agent() {
	}

	public static Agent Instance() {
		if (user == null) {
			user = new Agent();
		}
		return user;
	}

	public void setAgentUser(int group_id, String mt_id, String self_agent_tag,
			String agent_money, int fromTime, int endTime) {
		this.agent_group_id = group_id;
		this.mt_id = mt_id;
		this.self_agent_tag = self_agent_tag;
		this.agent_money = agent_money;
		this.from_time = fromTime;
		this.end_time = endTime;
	}

	/**
	 * Setters return the static shared instance rather than this, so a chain started from
	 * Instance() keeps writing to that one object.
	 */
	public Agent setAgentTag(String agent_tag) {
		this.self_agent_tag = agent_tag;
		return user;
	}

	public Agent setMtId(String mt_id) {
		this.mt_id = mt_id;
		return user;
	}

	public Agent setAgentGroupId(int group_id) {
		this.agent_group_id = group_id;
		return user;
	}

	public Agent setFromTime(int from_time) {
		this.from_time = from_time;
		return user;
	}

	/**
	 * A negative time, such as the initial -1, means unset and gives null.
	 */
	public String getFromTime() {
		return from_time < 0 ? null : changeTime(from_time + "");
	}

	public Agent setEndTime(int end_time) {
		this.end_time = end_time;
		return user;
	}

	public Agent setAgentMoney(String agent_money) {
		this.agent_money = agent_money;
		return user;
	}

	public String getEndTime() {
		return end_time < 0 ? null : changeTime(end_time + "");
	}

	/**
	 * Treats the input as seconds since the epoch and formats it in the default time zone; for
	 * example 86400 in UTC gives 1970/1/2.
	 */
	private String changeTime(String in) {
		Date date = new Date(Long.valueOf(in) * 1000);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/M/d");
		return sdf.format(date);
	}

	public int getAgentGroupId() {
		return this.agent_group_id;
	}

	public String getAgentMoney() {
		return this.agent_money;
	}

	public String getSelfAgentTag() {
		return this.self_agent_tag;
	}
}
