/*
 * Goods subclass for a membership item that carries a group id and a number of days, set through
 * the seven-argument constructor or the plain setters.
 */
package com.syvolin.goods;

public class GoodsVip extends Goods {
	private int group_id;
	private int days;

	public GoodsVip(int id, int class_id ,int detail_id, String title, double price) {
		
		super(id, class_id, detail_id, title, price);
	}
	

	public GoodsVip(int id, int class_id, int detail_id, String name,double price, int group_id, int days) {
		super(id, class_id, detail_id, name, price);
		this.group_id=group_id;
		this.days=days;
	}

	public void setGroupId(int group_id)
	{
		this.group_id=group_id;
	}
	
	public void setDays(int days)
	{
		this.days=days;
	}
	
	public int getGroupId()
	{
		return group_id;
	}
	
	public int getDays()
	{
		return days;
	}

	/**
	 * Printing the item yields only its inherited name.
	 */
	@Override
	public String toString() {
		
		return super.name;
	}

	
}
