/*
 * Mutable record of one order, with a setter and a getter for each field and no checks or logic.
 * Values are kept exactly as given, so the caller decides their meaning and their ranges.
 */
package com.syvolin.goods;

public class Order {
	private int id;
	private String name;
	private String user_openid;
	private String user_name;
	/**
	 * price is a whole int here, while the goods types carry a double price, so converting between
	 * them needs an explicit rounding choice.
	 */
	private int price;
	private int status;
	/**
	 * buy_status is kept apart from status and has its own setBuyStatus and getBuyStatus pair.
	 */
	private int buy_status;
	private int class_id;
	private int detail_id;
	private String paymethod;
	public void setId(int id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public void setUserOpenId(String userOpenId)
	{
		this.user_openid=userOpenId;	
	}
	public void setUserName(String user_username)
	{
		this.user_name=user_username;	
	}
	
	public void setPrice(int price) {
		this.price = price;
	}

	public void setStatus(int status) {
		this.status = status;
	}
	
	public void setBuyStatus(int status)
	{
		this.buy_status=status;
	}
	
	public void setClassId(int classId)
	{
		this.class_id=classId;
	}
	
	public void setDetailId(int detailId)
	{
		this.detail_id=detailId;
	}

	public void setPaymethod(String paymethod) {
		this.paymethod = paymethod;
	}

	public int getId() {
		return id;
	}

	public int getPrice() {
		return price;
	}

	public int getStatus() {
		return status;
	}
	public int getBuyStatus() {
		return buy_status;
	}
	public int getClassId()
	{
		return class_id;
	}
	public int getDetailId()
	{
		return detail_id;
	}
	public String getName() {
		return name;
	}

	public String getUserOpenId()
	{
		return user_openid;
	}
	public String getUserName()
	{
		return user_name;
	}
	public String getPaymethod() {
		return paymethod;
	}

}
