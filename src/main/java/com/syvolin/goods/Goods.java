/*
 * A value object for one shop item: its own id, its class and detail ids, name and price, all
 * fixed by the constructor. score is the only field changed later. The fields are protected so
 * subclasses can set them directly.
 */
package com.syvolin.goods;

/*
 * 商品: the shop item that an order is made for (VIP, coins, agent status, sticks, templates).
 */
public class Goods {
	protected int id;
	protected int class_id;
	protected int detail_id;
	protected String name;
	protected double price;
	/**
	 * score stays 0 unless setScore is called; neither constructor sets it.
	 */
	protected int score;

	/**
	 * The no-argument constructor leaves numbers at 0 and name null.
	 */
	public Goods() {
	}

	public Goods(int id, int class_id, int detail_id, String name, double price) {
		this.id = id;
		this.class_id = class_id;
		this.detail_id = detail_id;
		this.name = name;
		this.price = price;
	}

	public int getId() {
		return id;
	}

	public int getClassId() {
		return class_id;
	}

	public int getDetailId() {
		return detail_id;
	}

	public String getName() {
		return name;
	}

	public double getPrice() {
		return price;
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}
}
