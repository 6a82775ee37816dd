/*
 * Goods subclass for a downloadable static template, filled in through setters that return the
 * object so they can be chained. Setting the real URL also sets the download state: EXITS when the
 * matching local file is already on disk, NO_DOWNLOAD otherwise. The local path comes from an MD5
 * hex of the template base URL joined to the real URL. Callers move the state on with
 * setDownloadTag, and convertFileSize turns the byte size into a display label.
 */
package com.syvolin.goods;

import com.syvolin.manager.TemplateManager;
import com.syvolin.utils.MD5Config;

import java.io.File;

/*
 * 静态模板
 */
public class GoodsStaticTemplate extends Goods{

	private int size;
	private String group_id_rules;
	private String class_path;
	private String preview_url;
	private String real_url;
	private int update_time;

	public static final int NO_DOWNLOAD = -1;			//未下载
	public static final int EXITS = 0;					//已经存在
	public static final int DOWNLOADING = 1;			//正在下载
	public static final int DOWNLOADED = 2;				//完成下载
	private int downloadTag = NO_DOWNLOAD;				//表示下载状态

	public int  currentValue =0 ;									//已经下载的进度计数
	private int score;


	public GoodsStaticTemplate()
	{

	}
	public GoodsStaticTemplate(int goodsId, int class_id,int detailId, String name, double price) {
		super(goodsId, class_id, detailId, name, price);

	}

	/**
	 * The stick_id argument fills the third super slot, which the other constructor names
	 * detailId, and price is fixed at 0.
	 */
	public GoodsStaticTemplate(int goods_id, int stick_id, int class_id, String name, int score) {
		super(goods_id, class_id, stick_id, name, 0f);
		this.score=score;
	}

	public GoodsStaticTemplate setDownloadTag(int tag)
	{
		downloadTag=tag;
		return this;
	}

	/**
	 * Every branch returns the stored tag unchanged.
	 */
	public int getDownloadTag()
	{
		if(downloadTag == DOWNLOADING) return DOWNLOADING;
		if(downloadTag == DOWNLOADED) return DOWNLOADED;
		return downloadTag;
	}

	//通过保存的模板文件，判断下载类型
	public int defaultDownloadTag(  )
	{
		// The path comes from getSaveName, so real_url must already be set; any existing file at
		// that path counts as present, whatever its contents.
		File saveFile = new File(getStaticTemplateAbsolutePath());
		if(saveFile.exists())
		{
			return EXITS;
		}else {
			return NO_DOWNLOAD;
		}
	}

	public String getStaticTemplateAbsolutePath()
	{
		return  TemplateManager.StaticTemplatePath + File.separator + getSaveName();
	}

	/**
	 * Hashing the full URL gives a fixed file name per template URL, so the same URL always maps
	 * to the same local file.
	 */
	private String getSaveName() {
		//保存到本地名称
		String real_path = TemplateManager.SYW_TEMPLATE_URL + getRealUrl();
		//MD5加密后
		String fileName = MD5Config.md5Hex(real_path) + TemplateManager.SaveFileExs;
		return fileName;
	}

	public GoodsStaticTemplate setClassPath(String classPath)
	{
		this.class_path = classPath;
		return this;
	}

	public GoodsStaticTemplate setGroupIdRules(String groupIdRules)
	{
		this.group_id_rules = groupIdRules;
		return this;
	}

	public GoodsStaticTemplate setSize(int size)
	{
		this.size = size;
		return this;
	}

	public GoodsStaticTemplate setPreviewUrl(String previewUrl)
	{
		this.preview_url = previewUrl;
		return this;
	}

	/**
	 * The state is recomputed here from the new URL, so a tag set earlier with setDownloadTag is
	 * overwritten; set the URL before marking a download in progress.
	 */
	public GoodsStaticTemplate setRealUrl(String realUrl)
	{
		this.real_url = realUrl;
		this.downloadTag = defaultDownloadTag();
		return this;
	}

	public GoodsStaticTemplate setUpdateTime(int updateTime)
	{
		this.update_time = updateTime;
		return this;
	}

	public String getPreviewUrl()
	{
		return this.preview_url;
	}
	public String getGroup_id_rules() {
		return group_id_rules;
	}

	public String getClass_path() {
		return class_path;
	}
	public String getRealUrl()
	{
		return real_url;
	}

	public int getSize()
	{
		return this.size;
	}

	public String getSizeName()
	{
		return convertFileSize(getSize());
	}

	@Override
	public int getScore() {
		return score;
	}

	/**
	 * Thresholds are powers of 1024, and the decimal is dropped above 100 units. Example: 1536
	 * gives "1.5 KB", 150 × 1048576 gives "150 MB", 500 gives "500 B". String.format uses the
	 * default locale, so the decimal separator can vary.
	 */
	public static String convertFileSize(long size)
	{
		long kb = 1024;
		long mb = kb * 1024;
		long gb = mb * 1024;

		if (size >= gb) {
			return String.format("%.1f GB", (float) size / gb);
		} else if (size >= mb) {
			float f = (float) size / mb;
			return String.format(f > 100 ? "%.0f MB" : "%.1f MB", f);
		} else if (size >= kb) {
			float f = (float) size / kb;
			return String.format(f > 100 ? "%.0f KB" : "%.1f KB", f);
		} else
			return String.format("%d B", size);
	}

	public int getUpdate_time() {
		return update_time;
	}
}
