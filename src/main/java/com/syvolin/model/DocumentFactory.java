/*
 * Fetches document lists and single documents with MyHttpHelper.sendGet and turns the JSON replies
 * into Document objects. getFirstDocuments may cache the list reply through DocumentLocalSaveUtil,
 * and parseDocument stores paging totals in the static fields that getNextDocument and
 * leftDocumentCount read. A successful list parse must come first: with the fields still -1,
 * getNextDocument asks for page 0 with list_rows -1 and leftDocumentCount returns 0. Parse
 * failures are swallowed, giving an empty list or null.
 */
package com.syvolin.model;

import android.content.Context;
import android.os.Environment;

import com.syvolin.http.L;
import com.syvolin.http.MyHttpHelper;
import com.syvolin.myutils.DocumentLocalSaveUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DocumentFactory {
	// The docs host is a setting (system property "docs.host"), the literal its default.
	public static final String ROOT_URL = System.getProperty("docs.host", "https://www.docs-host.example");
	public static final String IMAGE_ROOT_URL = ROOT_URL;
	public static final String GET_DOCUMENT_CONTENT = ROOT_URL
			+ "/index.php/v1/document_factory/get_document_content/?";
	public static final String GET_DOCUMENT_PROFILE = ROOT_URL
			+ "/index.php/v1/document_factory/get_document_category/?";

	/**
	 * Base folder on external storage; ImageTempPath under it is where Document.getRealThumb looks
	 * for cached thumbnails.
	 */
	public static String RootPath = Environment.getExternalStorageDirectory()
			+ "/小道木鱼";
	public static String ImageTempPath = RootPath + "/Image";

	/**
	 * Paging state from the last successful list reply; -1 until then and overwritten by each
	 * later one.
	 */
	public static int total = -1;
	public static int per_page = -1;
	public static int current_page = -1;

	public static ArrayList<Document> getFirstDocuments(Context context,String page,String list_rows,boolean isUpdate,boolean throughNet) {
		String param = "";

		// Parameters are joined as text: with page null but list_rows set the string starts with
		// &list_rows=, and with both null it is empty.
		if (page != null) {
			param = "page=" + page;
		}
		if (list_rows != null) {
			param = param + "&list_rows=" + list_rows;
		}
		String result;
		// With throughNet false, a cached category response is used when present. Otherwise, and
		// always with isUpdate true, the response is fetched and stored only when return_code is 1.
		// With throughNet true and isUpdate false, it always goes to the network.
		if(!throughNet||isUpdate){
			if(isUpdate || DocumentLocalSaveUtil.getDocumentCategory(context) == null){
				result = MyHttpHelper.sendGet(GET_DOCUMENT_PROFILE, param);
				try {
					JSONObject object = new JSONObject(result);
					int return_code = object.getInt("return_code");
					// Only a reply with return_code 1 is cached, but a failed reply is still
					// parsed below and yields an empty list.
					if(return_code == 1){
						DocumentLocalSaveUtil.setDocumentCategory(context, result);
					}
				}catch (Exception e) {
				}
			}else{
				result = DocumentLocalSaveUtil.getDocumentCategory(context);
			}
		}else{
			result = MyHttpHelper.sendGet(GET_DOCUMENT_PROFILE, param);
		}
		return parseDocument(result);
	}

	public static DocumentDetail getDocumentDetailById(String id) {
		String param = "id=" + id;
		String result = MyHttpHelper.sendGet(GET_DOCUMENT_CONTENT, param);
		return parseDocumentDetail(result);
	}

	private static DocumentDetail parseDocumentDetail(String result) {
		DocumentDetail document;
		try {
			JSONObject object = new JSONObject(result);
			int return_code = object.getInt("return_code");
			if (return_code == 1) {
				// Any field missing from the reply throws, and the whole detail is dropped as
				// null.
				String id = object.getInt("id")+ "";
				String author = object.getString("author");
				String title = object.getString("title");
				String thumb = object.getString("thumb");
				String create_time = object.getString("create_time");
				String update_time = object.getString("update_time");
				String description = object.getString("description");
				String keyword = object.getString("keyword");
				String category_name = object.getString("category_name");
				String content = object.getString("content");
				document = new DocumentDetail(id,author,title,description);
				document.setContent(content).setThumb(thumb).setCreateTime(create_time)
					.setUpdateTime(update_time).setKeyword(keyword).setCategory_Name(category_name);
				return document;
			}
		} catch (Exception e) {
		}
		return null;
	}

	public static ArrayList<Document> getNextDocument(Context context) {
		// Uses throughNet true with isUpdate false, so later pages always come from the network
		// and are never cached.
		return getFirstDocuments(context,(current_page + 1) + "", per_page + "", false, true);
	}
	
	public static int leftDocumentCount(){
		int left_number = 0;
		if(total>0&&per_page>0&&current_page>0){
			int shownRows ;
			// Both branches equal current_page times per_page; for total 45, per_page 10 and
			// current_page 2, 20 rows are shown and 25 remain, and when total does not exceed the
			// shown rows 0 is returned.
			if(current_page == 1){
				shownRows = DocumentFactory.per_page;
			}else{
				shownRows = (current_page-1)*DocumentFactory.per_page + DocumentFactory.per_page;
			}
			if(total >shownRows){
				left_number = total - shownRows;
			}
		}
		return left_number;
	}

	private static ArrayList<Document> parseDocument(String result) {
		ArrayList<Document> documentList = new ArrayList<Document>();
		try {
			JSONObject jsonObject = new JSONObject(result);
			int return_code = jsonObject.getInt("return_code");
			if (return_code == 1) {
				// The paging fields are set before the items are read, so they change even if an
				// item later fails to parse.
				DocumentFactory.total = jsonObject.getInt("total");
				DocumentFactory.per_page = jsonObject.getInt("per_page");
				DocumentFactory.current_page = jsonObject
						.getInt("current_page");
				L.l("=======total:" + DocumentFactory.total + "======per page:"
						+ DocumentFactory.per_page + "====current_page:"
						+ DocumentFactory.current_page);
				JSONArray array = jsonObject.getJSONArray("data");
				for (int i = 0; i < array.length(); i++) {
					// A missing field in any item stops the loop; items added before it stay in
					// the returned list.
					JSONObject object = new JSONObject(array.getString(i));
					String id = object.getInt("id")+ "";
					String author = object.getString("author");
					String title = object.getString("title");
					String thumb = object.getString("thumb");
					String create_time = object.getString("create_time");
					String update_time = object.getString("update_time");
					String description = object.getString("description");
					String keyword = object.getString("keyword");
					String category_name = object.getString("category_name");
					Document document = new Document(id,author,title,description);
					document.setThumb(thumb).setCreateTime(create_time)
						.setUpdateTime(update_time).setKeyword(keyword).setCategory_Name(category_name);
					documentList.add(document);
				}
			}
		} catch (Exception e) {
		}
		return documentList;
	}
}
