/*
 * Holds one image search result's URLs, pixel size and source metadata, and carries it between
 * components as a Parcelable.
 */
package com.welvevia.kuaiqu.model;

import android.os.Parcel;
import android.os.Parcelable;

public class BaiduImageInfo implements Parcelable{
	/**
	 * 缩略图
	 */
	public String thumbURL;// String类型 缩略图地址
	
	/**
	 * url
	 */
	public String objURL;
	
	/**
	 * 来源页面
	 */
	public String fromURL;  //String类型  来源页面
	
	
	public int width;  //int类型  宽度
	
	public int height ;  //int类型  高度
	
	public String textHost ; // String类型 地址
	public String fromPageTitle; // String类型  pageTitle  来源页面标题
	public String fromURLHost;//String类型   主机地址
	public String objType;//String类型 图片类型 gif png
	public String flowURL ;// String类型    flow流媒体地址
	
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The parcel stores values without names, so this write order must match the Parcel
		// constructor exactly; reordering either side shifts every later field.
		out.writeString(objURL);
		out.writeString(thumbURL);
		out.writeString(fromURL);
		out.writeString(fromPageTitle);
		out.writeString(textHost); 
		out.writeString(objType);
		out.writeInt(width);
		out.writeInt(height);
		out.writeString(fromURLHost); 
		out.writeString(flowURL);
	}
	public BaiduImageInfo(Parcel in){
		// Reads fields in the same order writeToParcel writes them; the two ints sit between
		// objType and fromURLHost.
		objURL = in.readString();
		thumbURL = in.readString();
		fromURL = in.readString();
		fromPageTitle = in.readString();
		textHost = in.readString(); 
		objType = in.readString();
		width = in.readInt();
		height = in.readInt();
		fromURLHost = in.readString(); 
		flowURL = in.readString();
		
	}
	/**
	 * Leaves every field null or 0 so a caller can fill them directly.
	 */
	public BaiduImageInfo(){
	}
	
	/**
	 * Android looks up this static CREATOR to rebuild instances from a parcel; it delegates to the
	 * Parcel constructor.
	 */
	public static final Parcelable.Creator<BaiduImageInfo>CREATOR = new Parcelable.Creator<BaiduImageInfo>(){

		@Override
		public BaiduImageInfo[] newArray(int size) {
			return new BaiduImageInfo[size];
		}

		@Override
		public BaiduImageInfo createFromParcel(Parcel in) {
			return new BaiduImageInfo(in);
			}
		};
}
