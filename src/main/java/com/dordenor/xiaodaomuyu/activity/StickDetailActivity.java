/*
 * Shows every sticker of one class in a grid and, when one is tapped, downloads and saves it and
 * finishes with RESULT_OK. The class id and title arrive as the CLASS_ID and CLASS_NAME extras. A
 * background thread fetches the class's sticker list and hands it to mHandler, which swaps in a
 * new adapter on the main thread. The result carries no path; StickActivity, which starts this
 * screen, reports its own fixed path.
 */
package com.dordenor.xiaodaomuyu.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syvolin.goods.GoodsStick;
import com.syvolin.manager.CoverImageManager;
import com.syvolin.manager.StickManager;
import com.dordenor.xiaodaomuyu.R;
import com.dordenor.xiaodaomuyu.ui.view.store.StickGridViewContentAdapter;

import java.util.ArrayList;

public class StickDetailActivity extends Activity{
	private Button backButton;
	private GridView gridView;
	private TextView titleTextView;
	
	private int class_id;
	private String class_name;
	private ProgressBar loadingStickView;
	
    /**
     * The loaded list arrives with what == LIST_LOADED, which is distinct from these codes
     * whatever the class id.
     */
    private final int BEGIN_LOADING = 1;
    private final int FINISH_ACTIVITY = 2;
    private final int LIST_LOADED = 3;

	/**
	 * Created with the activity on the main thread, so it is bound to the main looper. View
	 * changes posted from the loader thread and the image callback run here.
	 */
	protected Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	
    		if (msg.what == LIST_LOADED) {
	            loadingStickView.setVisibility(View.GONE);
	            // The cast relies on msg.obj holding the list set in initCommonClassContentView.
	            @SuppressWarnings("unchecked")
				ArrayList<GoodsStick> mSticksListFromClassList = (ArrayList<GoodsStick>)msg.obj;
	            updateGridView(mSticksListFromClassList);
	        } else if(msg.what == BEGIN_LOADING){
	        	loadingStickView.setVisibility(View.VISIBLE);
	        }else if(msg.what == FINISH_ACTIVITY){
	        	String path = (String)msg.obj;
	        	finishActivity(path);
	        }
        }
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stick_detail);

		gridView = (GridView) findViewById(R.id.getStickDetailGridView);
		// A transparent selector removes the default press highlight on grid cells.
		gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				StickGridViewContentAdapter kindAdapter = (StickGridViewContentAdapter) gridView.getAdapter();
				// The adapter is null until the list has loaded, so taps before then are ignored;
				// position indexes the adapter's own list.
				if (kindAdapter != null) {
					setStickBitmap(kindAdapter.getBsList().get(position).getImg_url());
				}
			}
		});

		titleTextView = (TextView)findViewById(R.id.detail_title);
		loadingStickView = (ProgressBar) findViewById(R.id.loading_stick_detail_progress);
		backButton = (Button) findViewById(R.id.back_stick);
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				StickDetailActivity.this.finish();
			}
		});
		
		// Must run before the checks below, which read the fields it fills.
		getIntentValue();
		
		if(class_name != null){
			titleTextView.setText(class_name);
		}
		// A missing CLASS_ID extra defaults to 0, in which case nothing is loaded and the grid
		// stays empty.
		if(class_id!=0){
			initCommonClassContentView(class_id);
		}
	}

	private void setStickBitmap(final String urlPath) {
		CoverImageManager mExecutor = new CoverImageManager();
		mExecutor.loadBitmapZone(StickDetailActivity.this, urlPath, new CoverImageManager.ImageCallback() {

			@Override
			public void imageLoaded(final Bitmap bitmap, final String url) {
				// Only the requested URL is handled. The finish is routed through mHandler so it
				// runs on the main thread.
				if(urlPath.equalsIgnoreCase(url)){
					CoverImageManager.saveStickEncrypt(bitmap);
					Message msg = new Message();
					msg.obj = urlPath;
					mHandler.sendEmptyMessage(FINISH_ACTIVITY);
				}
			}
		},200,200);
	}
	
	private void finishActivity(String path){
		Intent intent = new Intent();
		// StickActivity acts only on RESULT_OK with non-null data, so even this empty Intent is
		// needed.
		setResult(RESULT_OK, intent);
		StickDetailActivity.this.finish();
	}

	private void getIntentValue() {
		Intent intent = getIntent();
		if(intent!=null){
			class_id= intent.getIntExtra("CLASS_ID",0);
			class_name = intent.getStringExtra("CLASS_NAME");
		}
	}
	
	private void updateGridView(
		final ArrayList<GoodsStick> mSticksListFromClassList) {
		StickGridViewContentAdapter kindAdapter = new StickGridViewContentAdapter(this,mSticksListFromClassList);
		gridView.setAdapter(kindAdapter);
	}

    private void initCommonClassContentView(final int tagClass) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                // BEGIN_LOADING is posted before the fetch, which runs on this background thread.
                // The resulting list travels to the handler in msg.obj.
                Message beginLoadingMsg = new Message();
                beginLoadingMsg.what = BEGIN_LOADING;
                mHandler.sendMessage(beginLoadingMsg);
                Message msg = new Message();
                msg.what = LIST_LOADED;
                msg.obj = StickManager.Instance(StickDetailActivity.this).getSticksListFromClassId(tagClass);
                mHandler.sendMessage(msg);
            }
        }).start();
    }
}
