/*
 * Lazily created singleton that fetches sticker categories and a set of stickers from the server
 * and keeps them in static lists that its filter methods read. The first Instance call builds the
 * object, loads categories from the preference cache and server, then fetches common stickers with
 * count 6; later calls return the same object without reloading. Each category parse replaces the
 * category list, while the common sticker list only grows. clearStickManager empties both and
 * drops the instance, so the next Instance call reloads. getSticksListFromClassId queries the
 * server each time and leaves the stored lists untouched.
 */
package com.syvolin.manager;

import android.content.Context;

import com.syvolin.goods.GoodsClass;
import com.syvolin.goods.GoodsStick;
import com.syvolin.http.MyHttpHelper;
import com.syvolin.utils.L;
import com.syvolin.utils.MyConstance;
import com.syvolin.utils.MyPreferenceUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StickManager {
	private static StickManager stickManager = null;
	/**
	 * Static, so contents outlive any one instance until clearStickManager runs.
	 */
	private static ArrayList<GoodsClass> goodsClassArrayList = new ArrayList<GoodsClass>(); // 贴纸的所有类别
	private static ArrayList<GoodsStick> commonGoodsSticksArrayList = new ArrayList<GoodsStick>(); // 通用贴纸的使用

	public static StickManager Instance(Context context) {
		if (stickManager == null) {
			stickManager = new StickManager();
			stickManager.initStickManager(context);
			stickManager.initCommonClassBeforeSticks(6);
		}
		return stickManager;
	}

	public void clearStickManager() {
		goodsClassArrayList.clear();
		commonGoodsSticksArrayList.clear();
		// Nulling the instance makes the next Instance call create a new object and fetch both
		// lists again.
		stickManager = null;
	}

	/**
	 * 获取时尚贴纸的目录
	 * 
	 * @return
	 */
	public ArrayList<GoodsClass> getMainStickClassList() {
		// Parent id 14 is the same id whose children initStickManager requests.
		return getChildStickClassList(14);
	}

	/**
	 * 获取大类下的所有子类
	 * 
	 * @param myId
	 * @return
	 */
	public ArrayList<GoodsClass> getChildStickClassList(int myId) {
		// Returns a new list holding the same GoodsClass objects; it is empty before any
		// categories load.
		ArrayList<GoodsClass> mainList = new ArrayList<GoodsClass>();
		if (goodsClassArrayList.size() > 0 && goodsClassArrayList != null) {
			for (int i = 0; i < goodsClassArrayList.size(); i++) {
				if (goodsClassArrayList.get(i).getParentId() == myId) {
					mainList.add(goodsClassArrayList.get(i));
				}
			}
		}
		return mainList;
	}

	public ArrayList<GoodsClass> getGoodsClassArrayList() {
		// Hands out the shared list itself, so caller changes reach every filter, and the next
		// parserData clears it.
		return goodsClassArrayList;
	}

	/**
	 * 初始化
	 * 
	 * @param context
	 */
	public void initStickManager(Context context) {
		// With no cached copy, the server reply is parsed and saved. With a cache, the server is
		// still asked. Matching text is parsed without rewriting preferences, and differing text
		// replaces the cache; an empty reply (no server) leaves the cached list in use.
		String result = MyPreferenceUtil.getAllStickClassContent(context);
		if (result == null) { // 本地没有类型信息的时候
			result = GoodsClassFactory.getAllClassChildClasses("14");
			if (result != "") {
				parserData(context, result, true);
			}
		} else {
			String tempResult = GoodsClassFactory
					.getAllClassChildClasses("14");
			// Identical text is re-parsed from the cache without writing it back.
			if (result.equalsIgnoreCase(tempResult)) {
				parserData(context, result, false);
			} else if (result != "") {
				parserData(context, "".equals(tempResult) ? result : tempResult, true);
			}
		}

	}

	/**
	 * 直接拿到数据,需自己管理刷新问题。
	 * 
	 * @param class_id
	 * @return
	 */
	public ArrayList<GoodsStick> getSticksListFromClassId(int class_id) {
		String url = MyConstance.GET_STICKS_FROM_CLASS_ID;
		String result = MyHttpHelper.sendPost(url, "class_id=" + class_id);
		// A null or empty reply gives an empty list, a parse failure gives null, and saveTag false
		// keeps these stickers out of the common list.
		return result != null && result.length() > 0 ? parserStickData(result, false)
				: new ArrayList<GoodsStick>();
	}

	/**
	 * 拿到数据保存在本类中，可通过getCommonDetailClassStick(class_id)来获取查询结果
	 * @param count
	 */
	public void initCommonClassBeforeSticks(int count) {
		String url = MyConstance.GET_STICKS_BEFORE;
		String result = MyHttpHelper.sendPost(url, "count=" + count);
		if (result != "") {
			// Entries are appended, never replaced, so repeated calls accumulate copies until
			// clearStickManager.
			parserStickData(result, true);
		}
	}

	/**
	 * Linear filter over the common list by class id, returning a new list.
	 */
	public ArrayList<GoodsStick> getCommonDetailClassStick(int class_id) {
		ArrayList<GoodsStick> mainList = new ArrayList<GoodsStick>();
		if (commonGoodsSticksArrayList.size() > 0
				&& commonGoodsSticksArrayList != null) {
			for (int i = 0; i < commonGoodsSticksArrayList.size(); i++) {
				if (commonGoodsSticksArrayList.get(i).getClassId() == class_id) {
					mainList.add(commonGoodsSticksArrayList.get(i));
				}
			}
		}
		return mainList;
	}

	/**
	 * 解析贴纸数据
	 * 
	 * @param result
	 */
	private ArrayList<GoodsStick> parserStickData(String result, boolean saveTag) {
		// Returns the parsed list for return_code 1, an empty list for 0, and null otherwise or on
		// a JSON error; with saveTag, stickers parsed before an error stay in the common list.
		ArrayList<GoodsStick> goodsStickArrayList = new ArrayList<GoodsStick>();
		try {
			JSONObject object = new JSONObject(result);
			int status = object.getInt("return_code");
			if (status == 1) {
				String data = object.getString("data");
				if (data != null) {
					JSONArray jsonArray = new JSONArray(data);
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						int detail_id = jsonObject.getInt("id");
						int class_id = jsonObject.getInt("class_id");
						int score = jsonObject.getInt("score");
						String name = jsonObject.getString("name");
						String class_path = jsonObject.getString("class_path");
						String group_id_rules = jsonObject
								.getString("group_id_rules");
						String thumbnail_url = jsonObject
								.getString("thumbnail_url");
						String img_url = jsonObject.getString("img_url");
						GoodsStick goodsStick = new GoodsStick(-1, detail_id,
								class_id, name, score);
						goodsStick.setThumbnailUrl(thumbnail_url);
						goodsStick.setImgUrl(img_url);
						goodsStick.setGroupIdRules(group_id_rules);
						goodsStick.setClassPath(class_path);
						goodsStickArrayList.add(goodsStick);
						
						if (saveTag) {
							commonGoodsSticksArrayList.add(goodsStick);
						}
					}
				}
				return goodsStickArrayList;
			} else if (status == 0) {
				return goodsStickArrayList;
			}
		} catch (JSONException e) {
			L.l(e.toString());
		}
		return null;
	}

	/**
	 * 解析贴纸类别数据
	 * 
	 * @param context
	 * @param result
	 * @param needSave
	 * @return
	 */
	private String parserData(Context context, String result, boolean needSave) {
		// Cleared first, so a non-1 reply leaves no categories and a JSON error partway leaves
		// only those parsed before it.
		goodsClassArrayList.clear();
		try {
			JSONObject object = new JSONObject(result);
			int status = object.getInt("return_code");
			if (status == 1) {
				String string = object.getString("data");
				JSONArray jsonArray = new JSONArray(string);
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					int id = jsonObject.getInt("id");
					int parent_id = jsonObject.getInt("parent_id");
					String name = jsonObject.getString("name");
					String path = jsonObject.getString("path");
					String description = jsonObject.getString("description");
					int number = jsonObject.getInt("number");

					GoodsClass goodsClass = new GoodsClass(id, parent_id, name,
							description, path);
					goodsClass.setNumber(number);
					goodsClassArrayList.add(goodsClass);
				}
				// The cache is written only after the whole array parses, so a reply that failed
				// partway is never stored.
				if (needSave) {
					MyPreferenceUtil.setAllStickClassContent(context, result);
				}
				// initStickManager ignores this return value; only the side effects on the list
				// and cache matter there.
				return string;
			} else if (status == 0) {
				return object.getString("data");
			}
		} catch (JSONException e) {
			L.l(e.toString());
		}
		return null;
	}
}
