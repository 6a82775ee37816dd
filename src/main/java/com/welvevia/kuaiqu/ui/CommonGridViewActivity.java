/*
 * Shows the image files and folders taken from the shared GetImageFolderSingleInstance in a grid
 * backed by CommonAdapter. This activity registers itself as the adapter's item listener, but its
 * click, camera and item callbacks do nothing.
 */
package com.welvevia.kuaiqu.ui;

import android.view.View;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.dordenor.xiaodaomuyu.data.GetImageFolderSingleInstance;
import com.welvevia.kuaiqu.data.ImageFolder;
import com.welvevia.kuaiqu.ui.adapter.CommonAdapter;

import java.util.ArrayList;

public class CommonGridViewActivity extends com.dordenor.xiaodaomuyu.activity.AbstractGridViewActivity<java.io.File, android.widget.BaseAdapter> implements CommonAdapter.AdapterItemListener, View.OnClickListener {
	protected RelativeLayout myBackgroundLayout;

	protected ArrayList<ImageFolder> mImageFolders = new ArrayList<ImageFolder>();

	@Override
	protected void initView() {
		setContentView(R.layout.activity_common_main);
		mGridView = (GridView) findViewById(R.id.common_gridview);

		// The adapter is given mGridViewDataList, the same list that InitData fills.
		mAdapter = new CommonAdapter(getApplicationContext(), mGridViewDataList, R.layout.common_grid_view);
		((CommonAdapter) mAdapter).setAdapterItemListener(this);
		mGridView.setAdapter(mAdapter);
	}

	@Override
	protected void InitData() {
		// Files for the grid and the folder list both come from the same singleton.
		mGridViewDataList.addAll(GetImageFolderSingleInstance.Instance(this).getImgListFile());
		mImageFolders.addAll(GetImageFolderSingleInstance.Instance(this).getImageFolderArrayList());

	}

	@Override
	public void onClick(View arg0) {

	}

	@Override
	public void onCameraEnter() {

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	@Override
	public void onAdapterItemClick(int mSelectedImageNum) {

	}

}
