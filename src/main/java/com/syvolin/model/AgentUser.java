/*
 * Adds an update time to PromoteUser; getUpdateTime formats it with the inherited date-only
 * changeTime and returns null while it is negative.
 */
package com.syvolin.model;

public class AgentUser extends PromoteUser {
	private int update_time = -1;

	public AgentUser(int from_time, int end_time, String uname,
                     String nickname, String url, int group_id, int update_time) {
		super(from_time, end_time, uname, nickname, url, group_id);
		this.update_time = update_time;
	}

	public String getUpdateTime() {
		return update_time < 0 ? null : changeTime(update_time + "");
	}

}
