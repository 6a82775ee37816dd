/*
 * Stores a named money record with a trade number and two second-based timestamps; the time
 * getters return null for negative values and otherwise format through changeTime.
 */
package com.syvolin.model;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DrawDetail {
	protected int update_time = -1;
	protected int create_time = -1;
	protected String name;
	protected String money;
	protected String partner_trade_no;
	public DrawDetail(String name, String money, String partner_trade_no,int update_time,int create_time) {
		this.name = name;
		this.money = money;
		this.partner_trade_no = partner_trade_no;
		this.update_time = update_time;
		this.create_time = create_time;
	}

	public String getName() {
		return this.name;
	}
	
	public String getMoney() {
		return this.money;
	}
	
	public String getPartnerTradeNo(){
		return this.partner_trade_no;
	}
	
	public String getCreateTime(){
		return this.create_time < 0 ? null:changeTime("" + this.create_time);
	}
	
	public String getTime(){
		return this.update_time < 0 ? null:changeTime("" + this.update_time);
	}
	
	/**
	 * Formats seconds since the epoch as date and 24-hour time in the default time zone, so 3600
	 * in UTC gives 1970/1/1 01:00; subclasses reuse it for their own getters.
	 */
	protected String changeTime(String in) {
		Date date = new Date(Long.valueOf(in) * 1000);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/M/d HH:mm");
		return sdf.format(date) + "";
	}
}
