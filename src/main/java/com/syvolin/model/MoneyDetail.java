/*
 * Holds a name, an amount kept as text and a second-based update time; getTime gives null for
 * negative times and otherwise a date-only string from changeTime, such as 1970/1/2 for 86400 in
 * UTC.
 */
package com.syvolin.model;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MoneyDetail {
	private int update_time = -1;
	private String name;
	private String money;

	public MoneyDetail(String name, String money, int update_time) {
		this.name = name;
		this.money = money;
		this.update_time = update_time;
	}

	public String getName() {
		return this.name;
	}
	
	public String getMoney() {
		return this.money;
	}
	public String getTime(){
		return this.update_time < 0 ? null:changeTime("" + this.update_time);
	}
	

	private String changeTime(String in) {
		Date date = new Date(Long.valueOf(in) * 1000);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/M/d");
		return sdf.format(date) + "";
	}
}
