/*
 * Loads template categories and static templates from a remote service into two static lists that
 * every caller shares, and encrypts or decrypts template files with AES. Instance builds the
 * single object once. It first fills the category list from the cached response or the service,
 * then fetches a few static templates into the common list. The lookup methods filter these lists,
 * while getStaticTemplateListFromClassId posts to the service on every call. clearTemplateManager
 * empties both lists and drops the object, so the next Instance call reloads everything.
 */
package com.syvolin.manager;

import android.content.Context;
import android.os.Environment;

import com.syvolin.goods.GoodsClass;
import com.syvolin.goods.GoodsStaticTemplate;
import com.syvolin.http.MyHttpHelper;
import com.syvolin.utils.L;
import com.syvolin.utils.MyConstance;
import com.syvolin.utils.MyPreferenceUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TemplateManager {
	
	// The template file host is a setting (system property "syvolin.template.host"), the literal its default.
	public final static String SYW_TEMPLATE_URL = System.getProperty("syvolin.template.host", "http://www.templates.example") + "/app/";
	
	/**
	 * Computed at class load from the external storage directory, and every path below is built
	 * from it.
	 */
	public static String RootPath = Environment.getExternalStorageDirectory() + "/Shuiyinwang";
	public static String SaveFileExs = ".st";
	public static String StaticTemplatePath = RootPath + "/Template/Static";
	public static String StaticTemplateTempPath = StaticTemplatePath +"/DownloadTemp";
	
	private static int TEMPLATE_CLASS_TAG = 8;
	
	private static TemplateManager templateManager = null;
	/**
	 * Shared by every instance: parserClassData replaces the category list's contents on each
	 * call, while the common list only grows through parserStickData with saveTag true and empties
	 * only in clearTemplateManager.
	 */
	private static ArrayList<GoodsClass> goodsTemplateClassArrayList = new ArrayList<GoodsClass>();
	private static ArrayList<GoodsStaticTemplate> commonGoodsSticksArrayList = new ArrayList<GoodsStaticTemplate>();
	
	/**
	 * Not synchronized, and the context matters only on the first call; that call runs both
	 * network loads on the calling thread before it returns.
	 */
	public static TemplateManager Instance(Context context){
		if(templateManager == null) {
			templateManager = new TemplateManager();
			templateManager.initTemplateManager(context);
			// Runs after the category load and asks for 4 templates; the parser appends them to
			// the common list and its returned list is discarded.
			templateManager.initCommonClassBeforeStaticTemplate(4);
		}
		return templateManager;
	}
	
	public void initCommonClassBeforeStaticTemplate(int count) {
		
		String url = MyConstance.GET_STATIC_TEMPLATE_BEFORE;
		String params = "count="+count;
		String result = MyHttpHelper.sendPost(url, params);
		if(result != "") {
			parserStickData(result,true);
		}
	}
	
	/**
	 * Objects obtained before this call still work, but they see the now empty static lists.
	 */
	public void clearTemplateManager() {
		goodsTemplateClassArrayList.clear();
		commonGoodsSticksArrayList.clear();
		templateManager = null;
	}
	
	/**
	 * Returns the live shared list, not a copy, so a later parserClassData clears and refills what
	 * the caller holds.
	 */
	public ArrayList<GoodsClass> getGoodsTemplateClassArrayList() {
		return goodsTemplateClassArrayList;
	}
	

	
	/**
	 * 实例方法调用的初始化方法
	 * @param context
	 */
	public void initTemplateManager(Context context) {
		// With no cached response, this fetches, parses and caches. With a cache, it fetches
		// again: if the two match ignoring case, it parses the cache without rewriting it;
		// otherwise it parses and saves the fresh response.
		String result = MyPreferenceUtil.getAllTemplateClassContent(context);
		if(result == null) {
			result = GoodsClassFactory.getAllClassChildClasses(TEMPLATE_CLASS_TAG+"");
			if(result != "") {
				parserClassData(context,result,true);
			}
		} else {
			String tempResult = GoodsClassFactory.getAllClassChildClasses(TEMPLATE_CLASS_TAG+"");
			if(result.equalsIgnoreCase(tempResult)) {
				parserClassData(context, result, false);
			} else {
				if(result != "") {
					// If the service returned an empty string, the cached response is parsed
					// instead and written back to the cache unchanged.
					parserClassData(context, "".equals(tempResult) ? result : tempResult, true);
				}
			}
		}
	}
	
	/**
	 *  从内存中获取商品模板智能分类
	 * @param myId
	 * @return
	 */
	public ArrayList<GoodsClass> getChildTemplateClassList(int myId) {
		// Linear scan that keeps list order; a parent with no children yields a new empty list.
		ArrayList<GoodsClass> mainList = new ArrayList<GoodsClass>();
		if(goodsTemplateClassArrayList.size() > 0 && goodsTemplateClassArrayList != null) {
			for (int i = 0; i < goodsTemplateClassArrayList.size(); i++) {
				if(goodsTemplateClassArrayList.get(i).getParentId() == myId) {
					mainList.add(goodsTemplateClassArrayList.get(i));
				}
			}
		}
		return mainList;
	}
	
	public ArrayList<GoodsClass> getMainStaticTemplateClassList() {
		// Children of parent id 9.
		return getChildTemplateClassList(9);
	}
	
	public ArrayList<GoodsStaticTemplate> getStaticTemplateListFromClassId(int class_id) {
		String url = MyConstance.GET_STATIC_TEMPLATE_FROM_CLASS_ID;
		L.l("==========url:"+url);
		String params = "class_id="+class_id; 
		String result = MyHttpHelper.sendPost(url, params);
		L.l("======result:"+result);

		// The parser returns null for a return_code other than 1 or 0 and for malformed JSON, so
		// callers can still get null here.
		if(result != null && result.length() > 0) {
			return parserStickData(result,false);
		} else {
			return new ArrayList<GoodsStaticTemplate>();
		}
	}
	
	/**
	 * Only templates loaded by initCommonClassBeforeStaticTemplate are searched, with no network
	 * call.
	 */
	public ArrayList<GoodsStaticTemplate> getCommonDetailClassStaticTemplate(int class_id) {
		ArrayList<GoodsStaticTemplate> mainList = new ArrayList<GoodsStaticTemplate>();
		if(commonGoodsSticksArrayList.size() > 0 && commonGoodsSticksArrayList != null) {
			for (int i = 0; i < commonGoodsSticksArrayList.size(); i++) {
				if(commonGoodsSticksArrayList.get(i).getClassId() == class_id) {
					mainList.add(commonGoodsSticksArrayList.get(i));
				}
			}
		}
		return mainList;
	}
	
	/**
	 * return_code 1 parses the data array, 0 gives an empty list, and any other code or a
	 * JSONException gives null. Every entry needs all nine keys; a missing key throws and returns
	 * null, but entries already appended to the common list stay there.
	 */
	private ArrayList<GoodsStaticTemplate> parserStickData(String result,boolean saveTag) {
		ArrayList<GoodsStaticTemplate> goodsStickArrayList = new ArrayList<GoodsStaticTemplate>();
		
		try {
			JSONObject object = new JSONObject(result);
			int status = object.getInt("return_code");
			if(status == 1) {
				String data = object.getString("data");
				if(data != null) {
					JSONArray jsonArray = new JSONArray(data);
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						int detail_id = jsonObject.getInt("id");
						int class_id = jsonObject.getInt("class_id");
						int score = jsonObject.getInt("score");
						String name = jsonObject.getString("name");
						String class_path = jsonObject.getString("class_path");
						String group_id_rules = jsonObject.getString("group_id_rules");
						String preview_url = jsonObject.getString("preview_url");
						String real_url = jsonObject.getString("real_url");
						int size = jsonObject.getInt("size");
						
						GoodsStaticTemplate goodsStaticTemplate = new GoodsStaticTemplate(-1, detail_id, class_id, name, score);
						goodsStaticTemplate.setPreviewUrl(preview_url);
						goodsStaticTemplate.setRealUrl(real_url);
						goodsStaticTemplate.setGroupIdRules(group_id_rules);
						goodsStaticTemplate.setClassPath(class_path);
						goodsStaticTemplate.setSize(size);
						
						goodsStickArrayList.add(goodsStaticTemplate);
						
						if(saveTag) {
							commonGoodsSticksArrayList.add(goodsStaticTemplate);
						}
					}	
				}
				
				
			} else if(status == 0) {
				return goodsStickArrayList;
			} else {
				return null;
			}
		}catch (JSONException e) {
			L.l(e.toString());
			return null;
		}
		return goodsStickArrayList;
	}

	/**
	 * Lines are joined without separators, so "a\nb" becomes "ab". Errors are swallowed and
	 * whatever was read is returned, which is an empty string for a missing file.
	 */
	public static String readFile(String path, Context mContext) {
		StringBuilder returnString = new StringBuilder();
		InputStream fIn = null;
		InputStreamReader isr = null;
		BufferedReader input = null;
		try {
			fIn = new FileInputStream(new File(path));
			isr = new InputStreamReader(fIn);
			input = new BufferedReader(isr);
			String line = "";
			while ((line = input.readLine()) != null) {
				returnString.append(line);
			}
		} catch (Exception e) {
			e.getMessage();
		} finally {
			try {
				if (isr != null)
					isr.close();
				if (fIn != null)
					fIn.close();
				if (input != null)
					input.close();
			} catch (Exception e2) {
				e2.getMessage();
			}
		}
		return returnString.toString();
	}
	/**
	 * 模板分类数据的解析， 加载到内存
	 * @param result
	 * 
	 * @param loadLocalTag tag为 true 表示将数据保存到缓存,tag为false表示不保存
	 * @return data 字段的内容
	 */
	private String parserClassData(Context context,String result,boolean loadLocalTag) {
		goodsTemplateClassArrayList.clear();
		try {
			JSONObject object = new JSONObject(result);
			int status = object.getInt("return_code");
			if(status == 1) {
				String string = object.getString("data");
				JSONArray jsonArray = new JSONArray(string);
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					// 遍历商品分类
					int id = jsonObject.getInt("id");
					int parent_id = jsonObject.getInt("parent_id");
					String name = jsonObject.getString("name");
					String path = jsonObject.getString("path");
					String description = jsonObject.getString("description");
					int number=  jsonObject.getInt("number");
					
					GoodsClass goodsClass = new GoodsClass(id, parent_id, name, description, path);
					goodsClass.setNumber(number);
					goodsTemplateClassArrayList.add(goodsClass);
				}
				// 如果 tag表示 保存数据，则替换缓存
				if(loadLocalTag) {
					// Stores the whole response, not just data, because initTemplateManager
					// compares the cached text with a fresh full response. It runs only after
					// every entry has parsed.
					MyPreferenceUtil.setAllTemplateClassContent(context, result);
				}
				return string;
			} else if(status == 0) {
				return object.getString("data");
			}
			else {
				return null;
			}
		}catch (JSONException e) {
			L.l(e.toString());
			return null;
		}
	}
	
	private static final String AES_KEY = "PLACEHOLDER_KEY0";
	private static final String BYTE_KEY ="BYTE_KEY_PLACEHOLDER";

	/**
	 * Uses "AES" with the provider's default mode and padding, and key bytes from getBytes in the
	 * default charset. The input is streamed in 1024-byte chunks, and exceptions are only printed,
	 * which can leave a partial output file.
	 */
	public static void aesTemplateEncrypt(String filePath, String outPath) {

		try {
			FileInputStream fis = new FileInputStream(filePath);
			FileOutputStream fos = new FileOutputStream(outPath);
			SecretKeySpec sks = new SecretKeySpec(AES_KEY.getBytes(), "AES");			
			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.ENCRYPT_MODE, sks);

			CipherOutputStream cos = new CipherOutputStream(fos, cipher);
			int b;
			byte[] d = new byte[1024];
			while ((b = fis.read(d)) != -1) {
				cos.write(d, 0, b);
			}
			cos.flush();
			// Closing the cipher stream writes the final padded block and closes fos as well.
			cos.close();
			fis.close();

		} catch (Exception e) {
	
	        e.printStackTrace();
		}
	}	        

	/**
	 * Must use the same key and transformation as aesTemplateEncrypt. The whole plaintext is
	 * buffered in memory and decoded with the default charset, and any failure returns null.
	 */
	public static String aesTempateDecrypt(String outPath) {

		try {      
			FileInputStream fis = new FileInputStream(outPath);  
			ByteArrayOutputStream out = new ByteArrayOutputStream(1024);            
			SecretKeySpec sks = new SecretKeySpec(AES_KEY.getBytes(), "AES");            
			Cipher cipher = Cipher.getInstance("AES");            
			cipher.init(Cipher.DECRYPT_MODE, sks);            
			CipherInputStream cis = new CipherInputStream(fis, cipher);            
			int b;            
			byte[] d = new byte[1024];            
			while ((b = cis.read(d)) != -1) {               
				out.write(d, 0, b);            
			}            
			out.flush();            
			out.close();            
			cis.close();            
			byte[] bytes = out.toByteArray();   

			return new String(bytes);

		} catch (Exception e) {       
			e.printStackTrace();
			return null;
		}
	}
	         
	         

}
