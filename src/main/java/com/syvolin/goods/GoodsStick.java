/*
 * Goods subclass for a static sticker that holds its size, group rules, class path, thumbnail and
 * image URLs, update time and score. The set methods return the object so they can be chained
 * after construction. Unlike the template type, it keeps no download state.
 */
package com.syvolin.goods;

/*
 * 静态贴纸
 */
public class GoodsStick extends Goods{


	private int size;
	private String group_id_rules;
	private String class_path;
	private String thumbnail_url;
	private String img_url;

	private int update_time;
	private int score;

	public GoodsStick()
	{

	}

	public GoodsStick(int id, int class_id ,int detail_id, String title, double price) {
		
		super(id, class_id, detail_id, title, price);
	}
	

	/**
	 * stick_id is passed as the third super argument, the slot the five-argument constructor calls
	 * detail_id, and price is fixed at 0.
	 */
	public GoodsStick(int goods_id, int stick_id, int class_id, String name, int score) {
		super(goods_id, class_id, stick_id, name, 0f);
		this.score=score;
	}

	public GoodsStick setClassPath(String classPath)
	{
		this.class_path = classPath;
		return this;
	}

	public GoodsStick setGroupIdRules(String groupIdRules)
	{
		this.group_id_rules = groupIdRules;
		return this;
	}

	public GoodsStick setSize(int size)
	{
		this.size = size;
		return this;
	}
	public GoodsStick setThumbnailUrl(String thumbnail_url)
	{
		this.thumbnail_url = thumbnail_url;
		return this;
	}

	public GoodsStick setImgUrl(String imgUrl)
	{
		this.img_url = imgUrl;
		return this;
	}

	public GoodsStick setUpdateTime(int updateTime)
	{
		this.update_time = updateTime;
		return this;
	}

	public String getThumbnail_url()
	{
		return this.thumbnail_url;
	}

	public String getGroup_id_rules()
	{
		return group_id_rules;
	}
	public String getClass_path()
	{
		return class_path;
	}

	public String getImg_url() {
		return img_url;
	}
	public int getSize()
	{
		return this.size;
	}

	@Override
	public int getScore() {
		return score;
	}

	public int getUpdate_time() {
		return update_time;
	}
}
