/*
 * Caches Typeface objects in one shared map keyed by asset name or file path, so each font is
 * loaded at most once while the process lives. The singleton must be taken through instance(),
 * which also creates the map that both lookups read and fill.
 */
package com.dordenor.xiaodaomuyu.template.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.io.File;
import java.util.HashMap;

public class FontManagerSingleInstance {
	private  HashMap<String, Typeface> TypefaceMap;
	private static FontManagerSingleInstance instance=null;
	public static FontManagerSingleInstance instance(){
		if(instance==null){
			instance=new FontManagerSingleInstance();
			instance.init();
		}
		return instance;
	}
	private void init(){
		TypefaceMap=new HashMap<String, Typeface>();
	}

	/**
	 * 得到assets里面字体
	 */
	public Typeface getTypefaceByAssetFontName(Context context,String assetFontName){
		Typeface tf;
		if(TypefaceMap.containsKey(assetFontName)){
			tf=TypefaceMap.get(assetFontName);
		}else{
			
			tf = Typeface.createFromAsset(context.getResources()
					.getAssets(),assetFontName);
			TypefaceMap.put(assetFontName, tf);
		}
		return tf;
	}
	/**
	 * 获取缓存，或者半缓存字体。所谓半缓存就是，如果是空的就，设为默认字体
	 */
	public Typeface getTypefaceByFontPath(Context context,String fontPath){
		Typeface typeface;
		if(TypefaceMap.containsKey(fontPath)){
			typeface=TypefaceMap.get(fontPath);
		}else{
			typeface=Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
			// The path "/Default" in any letter case and paths with no file return the normal
			// default face without caching it, so they are checked again on every call.
			if(!fontPath.equalsIgnoreCase("/Default")){
			File f=new File(fontPath);
			if(f.exists()){
				try {
					typeface=Typeface.createFromFile(fontPath);
					if(typeface!=null)
					TypefaceMap.put(fontPath, typeface);
				} catch (Exception e) {
					// If the file cannot be read as a font, it is marked for deletion when the VM
					// exits and the default face is returned without caching.
					f.deleteOnExit();
					typeface=Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
				}
				
			}
			}
		}
		return typeface;
	}
}
