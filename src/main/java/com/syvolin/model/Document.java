/*
 * Holds one document record: the constructor takes the four core fields, the chained setters fill
 * the rest and return this, and getRealThumb chooses between a cached image file and a remote
 * thumbnail URL.
 */
package com.syvolin.model;

import com.syvolin.utils.MD5Config;

import java.io.File;

public class Document {
	public Document(String id,String author,String title,String description){
		this.id = id;
		this.author = author;
		this.title = title;
		this.description = description;
	}

	protected String id;
	protected String author;
	protected String title;
	protected String thumb;
	/**
	 * Times are kept as the server's strings, unparsed.
	 */
	protected String create_time;
	protected String update_time;
	protected String description;
	protected String keyword;
	protected String category_name;

	public Document setThumb(String thumb) {
		this.thumb = thumb;
		return this;
	}

	public Document setCreateTime(String create_time) {
		this.create_time = create_time;
		return this;
	}

	public Document setUpdateTime(String updateTime) {
		this.update_time = updateTime;
		return this;
	}

	public Document setKeyword(String keyword) {
		this.keyword = keyword;
		return this;
	}

	public Document setCategory_Name(String category_name) {
		this.category_name = category_name;
		return this;
	}


	public String getId() {
		return this.id;
	}

	public String getAuthor() {
		return this.author;
	}

	public String getTitle() {
		return this.title;
	}

	public String getThumb() {
		return this.thumb;
	}

	public String getCreate_time() {
		return this.create_time;
	}

	public String getUpdate_time() {
		return this.update_time;
	}

	public String getDescription() {
		return this.description;
	}

	public String getKeyword() {
		return this.keyword;
	}

	public String getCategory_name() {
		return this.category_name;
	}

	/**
	 * Prefers a cached local image whose name comes from MD5Config.md5Hex of the thumb
	 * path.
	 */
	public String getRealThumb(){
		String imgFileName = MD5Config.md5Hex(getThumb()) + ".png";
		String imgFilePath = DocumentFactory.ImageTempPath;
		File imgFile = new File(imgFilePath + File.separator
				+ imgFileName);
		File rootFile = new File(DocumentFactory.ImageTempPath);
		if(!rootFile.exists()){
			return getThumb().startsWith("https://")?getThumb():DocumentFactory.IMAGE_ROOT_URL+getThumb();
		}else{
			// Only a non-empty cached file counts, so a zero-length file falls back to the URL.
			if (imgFile.exists() && imgFile.length() > 0) {
				return imgFile.getAbsolutePath();
			}else{
				return getThumb().startsWith("https://")?getThumb():DocumentFactory.IMAGE_ROOT_URL+getThumb();
			}
		}
	}
}
