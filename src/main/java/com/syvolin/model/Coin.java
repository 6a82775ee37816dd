/*
 * Holds the coin total, money total and update time exactly as received, as public mutable strings
 * that are never parsed here.
 */
package com.syvolin.model;

/*
 * 用户挖币: balance in coins and money, and the time it was last updated.
 */
public class Coin {
	public String totalScore;
	public String totalMoney;
	public String updateTime;

	public Coin(String totalScore, String totalMoney, String updateTime) {
		this.totalScore = totalScore;
		this.totalMoney = totalMoney;
		this.updateTime = updateTime;
	}
}
