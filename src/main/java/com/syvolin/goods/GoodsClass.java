/*
 * One node of the goods class tree. The constructor fixes everything except number, which stays 0
 * until setNumber and is never counted here.
 */
package com.syvolin.goods;

/*
 * 商品类别: a node of the goods class tree; number is how many goods it holds.
 */
public class GoodsClass {
	private int id;
	/**
	 * parent_id points at another node's id, which is how the tree is built.
	 */
	private int parent_id;
	private String name;
	private String description;
	/**
	 * path is kept as given and is never parsed here.
	 */
	private String path;
	private int number;

	public GoodsClass(int id, int parent_id, String name, String description, String path) {
		this.id = id;
		this.parent_id = parent_id;
		this.name = name;
		this.description = description;
		this.path = path;
	}

	public void setNumber(int number) {
		this.number = number;
	}

	public int getId() {
		return id;
	}

	public int getParentId() {
		return parent_id;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getPath() {
		return path;
	}

	public int getNumber() {
		return number;
	}
}
