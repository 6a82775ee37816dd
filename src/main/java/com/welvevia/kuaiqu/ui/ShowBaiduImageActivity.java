/*
 * Shows a grid of image results passed in by the launching intent, and opens a preview screen when
 * one is tapped. InitData copies the parcelable list from the "DATA" bundle into the inherited
 * grid list, binds an adapter to that list, and routes item taps to openPreviewActivity. InitData
 * relies on initView having already assigned mGridView.
 */
package com.welvevia.kuaiqu.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;

import com.welvevia.kuaiqu.model.BaiduImageInfo;
import com.welvevia.kuaiqu.ui.adapter.ShowBaiduImageAdapter;

import java.util.ArrayList;

public class ShowBaiduImageActivity extends com.dordenor.xiaodaomuyu.activity.AbstractGridViewActivity<BaiduImageInfo, android.widget.BaseAdapter>{
	/**
	 * Request code for the preview activity. It is public, static and not final, so any code can
	 * reassign it.
	 */
	public static int FROM_BAIDU = 1;

	private Button mBackButton;
	private Button mDownloadAllButton;


	@Override
	protected void InitData(){
		Intent arg = getIntent();
		if(arg != null){
			Bundle bundle = arg.getBundleExtra("DATA");
			if(bundle != null){
				ArrayList<BaiduImageInfo> data = bundle.getParcelableArrayList("all_find");
				// The adapter is built on this same list, so grid positions and list indexes stay
				// in step.
				mGridViewDataList.addAll(data);
				mAdapter = new ShowBaiduImageAdapter(this, mGridViewDataList, R.layout.baiduimage_grid_view);
				mGridView.setAdapter(mAdapter);	
				
				mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// The preview takes a list, so the single tapped URL is wrapped in a
						// one-element list.
						ArrayList<String> tempArrayList = new ArrayList<String>();
						BaiduImageInfo bts = mGridViewDataList.get(position);
						tempArrayList.add(bts.objURL);
						openPreviewActivity(tempArrayList);						
					}
					
				});

			}
		}
	
	
	}	
	
	private void openPreviewActivity(ArrayList<String> selectedImageList){
		Intent intent = new Intent(ShowBaiduImageActivity.this, MultiImagePreviewActivity.class);
		Bundle bundle = new Bundle();
		bundle.putStringArrayList("AllSelected", selectedImageList);
		bundle.putString("From", "showBaidu");
		// The list and the "From" tag travel inside a nested bundle stored under "All_Select", so
		// the receiver has to unpack that bundle to read them.
		intent.putExtra("All_Select", bundle);
		startActivityForResult(intent, FROM_BAIDU);		
	}

	
	@Override
	protected void initView() {
		setContentView(R.layout.activity_common_main);
		mGridView = (GridView) findViewById(R.id.common_gridview);
		mBackButton = (Button) findViewById(R.id.back_showbaiduimage);
		mDownloadAllButton = (Button) findViewById(R.id.all_download);
		
		// Only the back button gets a listener here; mDownloadAllButton is looked up but given
		// none.
		mBackButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				finish();
			}
			
		});
	}

}
