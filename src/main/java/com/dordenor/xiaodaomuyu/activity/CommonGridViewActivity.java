/*
 * Grid activity that shows File entries in a GridView through CommonAdapter, which calls back into
 * this class for item clicks and camera entry. initView inflates the layout and binds the adapter
 * to mGridViewDataList. InitData appends to that same list and to mImageFloders from the shared
 * GetImageFolderSingleInstance, so each further call adds duplicates. The click and callback
 * handlers here do nothing.
 */
package com.dordenor.xiaodaomuyu.activity;

import android.view.View;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.dordenor.xiaodaomuyu.R;
import com.dordenor.xiaodaomuyu.adapter.CommonAdapter;
import com.dordenor.xiaodaomuyu.data.GetImageFolderSingleInstance;
import com.dordenor.xiaodaomuyu.data.ImageFloder;

import java.io.File;
import java.util.ArrayList;

public class CommonGridViewActivity extends AbstractGridViewActivity<File, CommonAdapter>
		implements CommonAdapter.AdapterItemListener,
		View.OnClickListener {

	protected RelativeLayout myBackgroundLayout;
	
	/**
	 * Filled in InitData alongside the file list; no code shown here reads it.
	 */
	protected ArrayList<ImageFloder> mImageFloders = new ArrayList<ImageFloder>();

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	protected void initView() {
		setContentView(R.layout.activity_common_main);
		mGridView = (GridView) findViewById(R.id.id_gridView);
		mAdapter = new CommonAdapter(getApplicationContext(),
				mGridViewDataList, R.layout.grid_item);
		((CommonAdapter) mAdapter).setAdapterItemListener(this);
		mGridView.setAdapter(mAdapter);
	}

	@Override
	public void onClick(View v) {
	}

	protected void InitData() {
		mGridViewDataList.addAll(GetImageFolderSingleInstance.Instance(this)
				.getImgListFile());
		mImageFloders.addAll(GetImageFolderSingleInstance.Instance(this)
				.getImageFolderArrayList());
	}

	@Override
	public void onCameraEnter() {
		

	}

	@Override
	public void onAdapterItemClick(int mSelectedImageNum) {

	}

}
