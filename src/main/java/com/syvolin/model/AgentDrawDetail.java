/*
 * Adds a status code and return message to the DrawDetail record, passing the other fields to its
 * constructor; the getters read the inherited fields.
 */
package com.syvolin.model;

public class AgentDrawDetail extends DrawDetail{
	protected int status;
	protected String returnMessage;
	public AgentDrawDetail(String name, String money, String partner_trade_no,int update_time,int create_time,int status,String returnMessage) {
		super(name,money,partner_trade_no,update_time,create_time);
		this.status = status;
		this.returnMessage = returnMessage;
	}
	public int getStatus(){
		return status;
	}
	public String getReturnMessage(){
		return returnMessage;
	}
	public String getName(){
		return this.name;
	}
	
	public String getMoney(){
		return this.money;
	}
	
	public String getPartnerTradeNo(){
		return this.partner_trade_no;
	}
	
	/**
	 * Both time getters use DrawDetail.changeTime, so they give date plus 24-hour time, or null
	 * for negative values.
	 */
	public String getCreateTime(){
		return this.create_time < 0 ? null:changeTime("" + this.create_time);
	}

	@Override
	public String getTime() {
		return this.update_time < 0 ? null:changeTime("" + this.update_time);
	}
}
