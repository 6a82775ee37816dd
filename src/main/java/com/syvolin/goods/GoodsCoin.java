/*
 * Goods subclass for coin items that stores an optional score next to the inherited id, class,
 * detail, name and price values.
 */
package com.syvolin.goods;

//挖币
public class GoodsCoin extends Goods{


	private int score;

	public GoodsCoin(int id, int class_id ,int detail_id, String title, double price) {
		
		super(id, class_id, detail_id, title, price);
	}
	

	public GoodsCoin(int id, int class_id,int detail_id, String name, double price, int score) {
		super(id, class_id, detail_id, name, price);
		this.score=score;
	}

	@Override
	public void setScore(int score)
	{
		this.score=score;
	}
	/**
	 * Printing the item yields only its inherited name.
	 */
	@Override
	public String toString() {
		
		return super.name;
	}


}
