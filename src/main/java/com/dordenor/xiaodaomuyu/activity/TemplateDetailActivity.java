/*
 * Lists the templates of one class in a grid; the class comes from the CLASS_ID and CLASS_NAME
 * intent extras. It returns either a picked template's image path or the editor's result to its
 * caller. A loader thread posts BEGIN_LOADING and then LIST_LOADED to mHandler, which builds the
 * adapter on the UI thread. Downloads go through a bound DownloadService, and its broadcasts
 * become downloadHandler messages that update each item's progress in the adapter. onCreate binds
 * the service and registers the receiver, and onDestroy undoes both.
 */
package com.dordenor.xiaodaomuyu.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.syvolin.goods.GoodsStaticTemplate;
import com.syvolin.manager.CoverImageManager;
import com.syvolin.manager.TemplateManager;
import com.syvolin.utils.MD5Config;
import com.dordenor.xiaodaomuyu.R;
import com.dordenor.xiaodaomuyu.data.AllConstanceData;
import com.dordenor.xiaodaomuyu.download.DownloadService;
import com.dordenor.xiaodaomuyu.download.DownloaderServiceConnection;
import com.dordenor.xiaodaomuyu.template.CustomizeMainActivity;
import com.dordenor.xiaodaomuyu.ui.view.store.TemplateGridViewContentAdapter;
import com.dordenor.xiaodaomuyu.utils.MyConfig;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class TemplateDetailActivity extends Activity implements TemplateGridViewContentAdapter.MyItemEditButtonClickListener, TemplateGridViewContentAdapter.MyItemButtonClickListener {
	private GridView gridView;
	private ProgressBar loadingStickView;
	private TextView titleTextView;
	private Button backButton;
	private int class_id;
	private String class_name;
	private final int BEGIN_LOADING = 1;
	private final int FINISH_ACTIVITY = 2;
	private final int LIST_LOADED = 3;
	/**
	 * Request code for the editor that clickEditButton opens; onActivityResult forwards that
	 * editor's RESULT_OK data.
	 */
	public static final int FROM_TEMPLATE_DETAIL = 1;
	private TemplateGridViewContentAdapter kindAdapter = null;
	/**
	 * Holds the same list given to the adapter in updateGridView; it stays null until the first
	 * LIST_LOADED message.
	 */
	private ArrayList<GoodsStaticTemplate> mList;
	private DownloaderServiceConnection Connection;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_template_detail);
		gridView = (GridView) findViewById(R.id.getStickDetailGridView);
		// A fully transparent selector (alpha 0), so tapped cells show no highlight.
		gridView.setSelector(new ColorDrawable(0x00000000));
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				TemplateGridViewContentAdapter adapter = (TemplateGridViewContentAdapter) gridView.getAdapter();

				if ( adapter != null ) {
					// The cover comes from the row's view holder. The bitmap is null if the
					// ImageView holds no BitmapDrawable yet, and saveBitmap then loads the preview
					// from its URL instead.
					ImageView img = ((TemplateGridViewContentAdapter.KindViewHolder) view.getTag()).coverImageView;
					Bitmap bitmap = img.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) img.getDrawable()).getBitmap() : null;
					// Saves this template's path as the current default model before the image is
					// saved and the activity finishes.
					MyConfig.setDefaultCurrentModel(TemplateDetailActivity.this, adapter.getBsList().get(position).getStaticTemplateAbsolutePath());
					saveBitmap(bitmap, adapter.getBsList().get(position));
				}
			}
		});
		titleTextView = (TextView) findViewById(R.id.detail_title);
		loadingStickView = (ProgressBar) findViewById(R.id.loading_stick_detail_progress);
		backButton = (Button) findViewById(R.id.back_stick);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				TemplateDetailActivity.this.finish();
			}
		});
		getIntentValue();
		if ( class_name != null ) {
			titleTextView.setText(class_name);
		}
		// getIntExtra falls back to 0 when CLASS_ID is missing, so no load starts and the grid
		// stays empty.
		if ( class_id != 0 ) {
			initCommonClassContentView(class_id);
		}
		// The connection is fetched before binding because bindService needs it and onDestroy
		// unbinds it again.
		Connection = DownloaderServiceConnection.instance(this);
		bindDownloadService(this);
	}

	private void bindDownloadService(Context context) {
		Intent service = new Intent(context, DownloadService.class);
		context.bindService(service, Connection, Context.BIND_AUTO_CREATE);
		IntentFilter filter = new IntentFilter();
		filter.addAction(DownloadService.DOCIN_ACTION_DOWN);
		context.registerReceiver(broadIntent, filter);

	}

	@Override
	protected void onDestroy() {
		// Pairs with the bindService and registerReceiver calls in bindDownloadService.
		unbindService(Connection);
		unregisterReceiver(broadIntent);
		super.onDestroy();
	}

	/**
	 * Saves a bitmap that is already available at once; otherwise it fetches the template preview
	 * and saves it in the callback. Both paths end by posting FINISH_ACTIVITY with the path, which
	 * is null on failure.
	 */
	public void saveBitmap(Bitmap mJpegImageData, GoodsStaticTemplate template) {
		if ( mJpegImageData != null ) {
			String path = saveScreenshot(mJpegImageData);
			Message message = new Message();
			message.what = FINISH_ACTIVITY;
			message.obj = path;
			mHandler.sendMessage(message);
		} else {
			CoverImageManager coverImageManager = new CoverImageManager();
			coverImageManager.loadBitmapZone(TemplateDetailActivity.this,
				template.getPreviewUrl(),
				new CoverImageManager.ImageCallback() {
					public void imageLoaded(Bitmap bitmap, String imageUrl) {
						String path = saveScreenshot(bitmap);
						Message message = new Message();
						message.what = FINISH_ACTIVITY;
						message.obj = path;
						mHandler.sendMessage(message);
					}
				},
				0,
				0);
		}
	}

	/**
	 * Writes to the same TemplatePath plus "/template.png" file as
	 * TemplateActivity.saveScreenshot, overwriting it. It returns null after logging a
	 * FileNotFoundException or IOException.
	 */
	public String saveScreenshot(Bitmap mJpegImageData) {
		File file = null;
		String filename = AllConstanceData.TemplatePath + "/template.png";
		file = new File(filename);
		FileOutputStream fos;
		try {
			fos = new FileOutputStream(file);
			mJpegImageData.compress(Bitmap.CompressFormat.PNG, 100, fos);

			fos.close();

			return filename;
		} catch (FileNotFoundException e) {
			Log.e("Panel", "FileNotFoundException", e);
		} catch (IOException e) {
			Log.e("Panel", "IOEception", e);
		}

		return null;
	}

	private void finishActivity(String bitmapPath) {
		Intent intent = new Intent();
		intent.putExtra("bitmapPath", bitmapPath);
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Leaves class_id at 0 and class_name null when there is no intent; onCreate then skips the
	 * title and the load.
	 */
	private void getIntentValue() {
		Intent intent = getIntent();
		if ( intent != null ) {
			class_id = intent.getIntExtra("CLASS_ID", 0);
			class_name = intent.getStringExtra("CLASS_NAME");
		}
	}

	private void updateGridView(ArrayList<GoodsStaticTemplate> list) {
		mList = list;
		kindAdapter = new TemplateGridViewContentAdapter(TemplateDetailActivity.this, list);
		kindAdapter.setMyItemEditButtonClickListener(TemplateDetailActivity.this);
		kindAdapter.setMyItemButtonClickListener(TemplateDetailActivity.this);
		gridView.setAdapter(kindAdapter);
	}

	/**
	 * The list message arrives with what == LIST_LOADED, which is distinct from BEGIN_LOADING and
	 * FINISH_ACTIVITY whatever the class id.
	 */
	private void initCommonClassContentView(final int tagClass) {
		// The template list is fetched on a new thread; it reaches the views only through
		// mHandler.
		new Thread(new Runnable() {
			public void run() {
				Message beginLoadingMessage = new Message();
				beginLoadingMessage.what = BEGIN_LOADING;
				mHandler.sendMessage(beginLoadingMessage);
				Message message = new Message();
				message.what = LIST_LOADED;
				message.obj = TemplateManager.Instance(TemplateDetailActivity.this).getStaticTemplateListFromClassId(tagClass);
				mHandler.sendMessage(message);
			}
		}).start();
	}

	protected Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if ( msg.what == LIST_LOADED ) {
				loadingStickView.setVisibility(View.GONE);
				// The unchecked cast relies on getStaticTemplateListFromClassId returning an
				// ArrayList of GoodsStaticTemplate.
				updateGridView((ArrayList<GoodsStaticTemplate>) msg.obj);
			} else if ( msg.what == BEGIN_LOADING ) {
				loadingStickView.setVisibility(View.VISIBLE);
			} else if ( msg.what == FINISH_ACTIVITY ) {
				finishActivity((String) msg.obj);
			}
		}
	};

	@Override
	public void clickEditButton(String jsonPath) {
		// Opens the editor with ACTIVITY_TAG set to "TEMPLATE" and the template's JSON path.
		Intent intent = new Intent(TemplateDetailActivity.this, CustomizeMainActivity.class);
		intent.putExtra("ACTIVITY_TAG", "TEMPLATE");
		intent.putExtra("TEMPLATE_PATH", jsonPath);
		startActivityForResult(intent, FROM_TEMPLATE_DETAIL);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,
								 Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if ( data != null ) {
			if ( resultCode == RESULT_OK && requestCode == FROM_TEMPLATE_DETAIL ) {
				setResult(RESULT_OK, data);
				finish();
			}
		}
	}

	@Override
	public void clickDownloadButton(String nameUrl, String savaFileName) {
		// Marks the item as started with progress 0 before the service is asked to download. The
		// file lands in StaticTemplateTempPath as savaFileName plus SaveFileExs, from
		// SYW_TEMPLATE_URL plus nameUrl.
		updateGridViewAdapter(nameUrl, 0, DownloadService.BEGIN_DOWNLOAD);
		Connection.beingDownload(
			TemplateManager.SYW_TEMPLATE_URL + nameUrl,
			TemplateManager.StaticTemplateTempPath,
			savaFileName + TemplateManager.SaveFileExs);
		Toast.makeText(TemplateDetailActivity.this, "开始下载"+savaFileName, Toast.LENGTH_SHORT).show();
	}

	private Handler downloadHandler = new Handler() {
		public void handleMessage(Message msg) {
			// what carries the service tag, arg1 the progress and obj the URL, as packed by
			// broadIntent.
			updateGridViewAdapter((String) msg.obj, msg.arg1, msg.what);
		}
	};

	/**
	 * Maps BEGIN_DOWNLOAD and DOWNLOAD_ING to 1 and END_DOWNLOAD to 2; other tags pass through
	 * unchanged. Each item whose SYW_TEMPLATE_URL plus real URL matches url, ignoring case, gets
	 * the progress and tag, and the grid is refreshed. It does nothing while kindAdapter is still
	 * null before the list loads.
	 */
	public synchronized void updateGridViewAdapter(String url, int currentValue, int tag) {
		if ( kindAdapter != null ) {
			// map download service states onto the adapter's item states
			if ( tag == DownloadService.DOWNLOAD_ING ) {
				tag = 1;
			} else if ( tag == DownloadService.END_DOWNLOAD ) {
				tag = 2;
			} else if ( tag == DownloadService.BEGIN_DOWNLOAD ) {
				tag = 1;
			}
			ArrayList<GoodsStaticTemplate> list = kindAdapter.getBsList();
			for ( int i = 0; i < mList.size(); i++ ) {
				if ( (TemplateManager.SYW_TEMPLATE_URL + list.get(i).getRealUrl()).equalsIgnoreCase(url) ) {
					list.get(i).currentValue = currentValue;
					list.get(i).setDownloadTag(tag);
					kindAdapter.setBsList(list);
					kindAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	private BroadcastReceiver broadIntent = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String nameString = intent.getStringExtra("name");
			// Missing extras give -1 for tag and progress, so such a broadcast matches no download
			// state.
			int tag = intent.getIntExtra("tag", -1);
			int currenetValue = intent.getIntExtra("current_value", -1);
			String url = intent.getStringExtra("url");
			// The finished temp file is encrypted into StaticTemplatePath, named by the MD5 hex of
			// the URL plus SaveFileExs, and then deleted. This happens only on END_DOWNLOAD and
			// only when the name resolves inside the temp folder.
			if ( tag == DownloadService.END_DOWNLOAD && isInsideFolder(TemplateManager.StaticTemplateTempPath, nameString) ) {
				TemplateManager.aesTemplateEncrypt(TemplateManager.StaticTemplateTempPath + File.separator + nameString,
					TemplateManager.StaticTemplatePath + File.separator + MD5Config.md5Hex(url) + TemplateManager.SaveFileExs);
				File fileTemp = new File(TemplateManager.StaticTemplateTempPath + File.separator + nameString);
				if ( fileTemp.exists() ) fileTemp.delete();
			}
			// Every broadcast is forwarded to downloadHandler, including END_DOWNLOAD and unknown
			// tags.
			Message mMessage = new Message();
			mMessage.what = tag;
			mMessage.arg1 = currenetValue;
			mMessage.obj = url;
			downloadHandler.sendMessage(mMessage);
		};
	};

	/**
	 * Canonical paths resolve ".." segments, so the name "../x" lands outside the folder and
	 * yields false. The separator suffix stops a sibling such as "tempX" from matching the base
	 * "temp". A null name or an IOException also gives false.
	 */
	private static boolean isInsideFolder(String folder, String name) {
		if ( name == null ) return false;
		try {
			String base = new File(folder).getCanonicalPath();
			String target = new File(folder, name).getCanonicalPath();
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
}
