package com.welvevia.kuaiqu.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.welvevia.kuaiqu.model.BaiduImageInfo;
import com.welvevia.kuaiqu.view.WaitingProgressDialog;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Find an image: sends the chosen picture, or else the typed words, to the image-search host
 * (system property kuaiqu.imagesearch.host) and shows the results in ShowBaiduImageActivity
 * (Bundle "DATA", list "all_find").
 */
public class FindOriginalActivity extends Activity implements View.OnClickListener {
	private static final int SELECT_PICTURE = 1;
	private static final int MAX_SIDE = 256;

	private ImageView mImageView;
	private EditText mWordsEdit;
	private String mPicturePath;
	private Dialog mWaitingDialog;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	static String searchUrl() {
		return System.getProperty("kuaiqu.imagesearch.host", "https://imagesearch.example") + "/imagesearch/search";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_find_original);
		mImageView = (ImageView) findViewById(R.id.find_image);
		mWordsEdit = (EditText) findViewById(R.id.find_words);
		findViewById(R.id.back_find_original).setOnClickListener(this);
		findViewById(R.id.select_picture_find).setOnClickListener(this);
		findViewById(R.id.find_button).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.back_find_original) {
			finish();
		} else if (v.getId() == R.id.select_picture_find) {
			startActivityForResult(new Intent(this, SelectOriginalPictruesActivity.class), SELECT_PICTURE);
		} else if (v.getId() == R.id.find_button) {
			final String words = mWordsEdit.getText().toString().trim();
			if (mPicturePath == null && words.isEmpty()) {
				Toast.makeText(this, "请先选择图片或输入文字", Toast.LENGTH_SHORT).show();
				return;
			}
			mWaitingDialog = WaitingProgressDialog.createWaitingProgressDialog(this, "正在搜索，请稍等!");
			mWaitingDialog.show();
			final String picture = mPicturePath;
			new Thread(new Runnable() {
				@Override
				public void run() {
					ArrayList<BaiduImageInfo> found = null;
					try {
						found = search(picture, words);
					} catch (Exception e) {
						e.printStackTrace();
					}
					final ArrayList<BaiduImageInfo> result = found;
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							showResult(result);
						}
					});
				}
			}).start();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// the picker answers with result code 1 and the path under "image_path"
		if (requestCode == SELECT_PICTURE && resultCode == 1 && data != null && data.getStringExtra("image_path") != null) {
			mPicturePath = data.getStringExtra("image_path");
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(mPicturePath, opts);
			int maxSide = Math.max(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
			opts.inSampleSize = 1;
			while (opts.outWidth / opts.inSampleSize > maxSide || opts.outHeight / opts.inSampleSize > maxSide) {
				opts.inSampleSize *= 2;
			}
			opts.inJustDecodeBounds = false;
			mImageView.setImageBitmap(BitmapFactory.decodeFile(mPicturePath, opts));
		}
	}

	private void showResult(ArrayList<BaiduImageInfo> result) {
		mWaitingDialog.dismiss();
		if (result == null) {
			Toast.makeText(this, "搜索失败，请检查网络", Toast.LENGTH_SHORT).show();
		} else if (result.isEmpty()) {
			Toast.makeText(this, "没有找到相关图片", Toast.LENGTH_SHORT).show();
		} else {
			Intent intent = new Intent(this, ShowBaiduImageActivity.class);
			Bundle bundle = new Bundle();
			bundle.putParcelableArrayList("all_find", result);
			intent.putExtra("DATA", bundle);
			startActivity(intent);
		}
	}

	/** Posts the picture (a JPEG of at most MAX_SIDE px, Base64) or the words and reads the results. */
	static ArrayList<BaiduImageInfo> search(String picturePath, String words) throws Exception {
		String form;
		if (picturePath != null) {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(picturePath, opts);
			opts.inSampleSize = 1;
			while (opts.outWidth / opts.inSampleSize > MAX_SIDE || opts.outHeight / opts.inSampleSize > MAX_SIDE) {
				opts.inSampleSize *= 2;
			}
			opts.inJustDecodeBounds = false;
			Bitmap bitmap = BitmapFactory.decodeFile(picturePath, opts);
			ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 85, jpeg);
			form = "image=" + URLEncoder.encode(Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP), "UTF-8");
		} else {
			form = "word=" + URLEncoder.encode(words, "UTF-8");
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(searchUrl()).openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(20000);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = conn.getOutputStream();
		out.write(form.getBytes("UTF-8"));
		out.close();
		InputStream in = conn.getInputStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1;) {
			body.write(buffer, 0, n);
		}
		in.close();
		conn.disconnect();

		JSONArray data = new JSONObject(body.toString("UTF-8")).getJSONArray("data");
		ArrayList<BaiduImageInfo> list = new ArrayList<BaiduImageInfo>();
		for (int i = 0; i < data.length(); i++) {
			JSONObject o = data.getJSONObject(i);
			BaiduImageInfo info = new BaiduImageInfo();
			info.thumbURL = o.optString("thumbURL");
			info.objURL = o.optString("objURL");
			info.fromURL = o.optString("fromURL");
			info.width = o.optInt("width");
			info.height = o.optInt("height");
			info.textHost = o.optString("textHost");
			info.fromPageTitle = o.optString("fromPageTitle");
			info.fromURLHost = o.optString("fromURLHost");
			info.objType = o.optString("objType");
			info.flowURL = o.optString("flowURL");
			list.add(info);
		}
		return list;
	}
}
