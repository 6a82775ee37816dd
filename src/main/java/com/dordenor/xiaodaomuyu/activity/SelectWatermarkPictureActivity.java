/*
 * Lets the user pick an image from a grid as a watermark and hands its absolute path back to the
 * calling activity. InitData builds the grid adapter over the base class's image list and adds an
 * "all pictures" entry at the head of the folder list, which a drop-down popup shows. Picking a
 * folder in the popup swaps in an adapter over that folder's sorted files. Tapping a grid cell
 * reads the path from whichever adapter is current, sets the result and finishes. The window is
 * dimmed while the popup is open and restored in its dismiss listener.
 */
package com.dordenor.xiaodaomuyu.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dordenor.xiaodaomuyu.R;
import com.dordenor.xiaodaomuyu.adapter.SelectWatermarkPictureAdapter;
import com.dordenor.xiaodaomuyu.data.ImageFloder;
import com.dordenor.xiaodaomuyu.ui.view.ListImageDirPopupWindow;
import com.dordenor.xiaodaomuyu.utils.L;
import com.dordenor.xiaodaomuyu.utils.MyConfig;

import java.io.File;
import java.util.List;

public class SelectWatermarkPictureActivity extends CommonGridViewActivity implements ListImageDirPopupWindow.OnImageDirSelected
{
	private Button mBackShuiyinButton;
	/**
	 * Caller tag from the "activity_tag" extra; onItemClick uses it to decide whether a result is
	 * set.
	 */
	private String mTagString = "";
	protected ListImageDirPopupWindow mListImageDirPopupWindow;
	protected TextView btnChooseDir;
	protected RelativeLayout all_pics_layout;

	@Override
	public void initView() {
		L.title_white(this);
		setContentView(R.layout.shuiyin_main_activity);
		mGridView = (GridView) findViewById(R.id.select_gridview);
		mBackShuiyinButton = (Button)findViewById(R.id.back_shuiyin);
		myBackgroundLayout = (RelativeLayout)findViewById(R.id.select_water_layout);
		btnChooseDir = (TextView) findViewById(R.id.btn_choose_dir);
		all_pics_layout = (RelativeLayout) findViewById(R.id.all_pics_layout);
		
		// The activity's own onClick below handles this, opening the folder popup.
		all_pics_layout.setOnClickListener(this);
		
		Intent intent = getIntent();
		if(intent!=null){
			mTagString = intent.getStringExtra("activity_tag");
		}
		
		mBackShuiyinButton.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				SelectWatermarkPictureActivity.this.finish();
			}
		});
		
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterview, View view, int i,
					long l) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				// Reads from the adapter's list rather than mGridViewDataList, so after selected()
				// swaps in a folder's files, position i indexes that folder's list.
				bundle.putString("Shuiyin_Path", ((SelectWatermarkPictureAdapter)mAdapter).getListData().get(i).getAbsolutePath());
				intent.putExtra("All_Shuiyin", bundle);
				// Only the tags camera, video and img, in any case, set RESULT_OK; any other tag
				// finishes without a result, which the caller receives as RESULT_CANCELED.
				if(mTagString.equalsIgnoreCase("camera")){
					setResult(RESULT_OK, intent);
				}else if(mTagString.equalsIgnoreCase("video")){
					setResult(RESULT_OK, intent);
				}else if(mTagString.equalsIgnoreCase("img")){
					setResult(RESULT_OK, intent);
				}
				SelectWatermarkPictureActivity.this.finish();
			}
		});
	}


	@Override
	protected void InitData() {
		// Called first so that mGridViewDataList and mImageFloders hold whatever the base class
		// loads before the synthetic folder is built from them.
		super.InitData();
		//将所有列表加到第一个文件夹里
		ImageFloder firstImageFloder = new ImageFloder();
		firstImageFloder.setName(getResources().getString(R.string.all_pictures));
		firstImageFloder.setCount(mGridViewDataList.size());
		// An empty list leaves the synthetic folder without a preview path instead of failing on
		// get(0).
		if(mGridViewDataList.size() >0){
			firstImageFloder.setFirstImagePath(mGridViewDataList.get(0).getAbsolutePath());
		}
		// Inserted at index 0 so the all-pictures entry heads the popup list.
		mImageFloders.add(0, firstImageFloder);
		
		mAdapter = new SelectWatermarkPictureAdapter(SelectWatermarkPictureActivity.this, mGridViewDataList, R.layout.grid_item);
		mGridView.setAdapter(mAdapter);
		// The popup is full width and 70% of the screen height, e.g. 1344 px on a 1920 px tall
		// screen; the int cast drops any fraction.
		mListImageDirPopupWindow = new ListImageDirPopupWindow(WindowManager.LayoutParams.MATCH_PARENT, (int)(MyConfig.getScreenHeight(this)*0.7), mImageFloders,
				LayoutInflater.from(this).inflate(R.layout.list_dir, null));

		mListImageDirPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener()
		{

			@Override
			public void onDismiss()
			{
				// Undoes the dimming set in onClick however the popup closes, including the
				// dismiss() call in selected().
				WindowManager.LayoutParams lp = SelectWatermarkPictureActivity.this.getWindow().getAttributes();
				lp.alpha = 1.0f;
				SelectWatermarkPictureActivity.this.getWindow().setAttributes(lp);
			}
		});
		// 设置选择文件夹的回调
		mListImageDirPopupWindow.setOnImageDirSelected(this);
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.all_pics_layout){
			// The popup exists only after InitData has run, so a click before that does nothing.
			if(mListImageDirPopupWindow != null){
				mListImageDirPopupWindow.setAnimationStyle(R.style.anim_popup_dir);
				mListImageDirPopupWindow.showAsDropDown(all_pics_layout, 0, 0);
				
				// 设置背景颜色变暗
				WindowManager.LayoutParams lp = getWindow().getAttributes();
				lp.alpha = .3f;
				getWindow().setAttributes(lp);
			}
		}
	}

	@Override
	public void selected(ImageFloder floder) {
		
		// Matched by display name against the same string resource used for the synthetic folder,
		// ignoring case, so that entry reuses the full list instead of reading a directory.
		if(floder.getName().equalsIgnoreCase(getResources().getString(R.string.all_pictures))){
			collectionsSort(mGridViewDataList);
			mAdapter = new SelectWatermarkPictureAdapter(this, mGridViewDataList, R.layout.grid_item);
		}else{
			// This local shadows the field, so the full list stays intact for a later return to
			// all pictures.
			List<File> mGridViewDataList = getArrayListFromDirPath(floder.getDir());
			collectionsSort(mGridViewDataList);
			mAdapter = new SelectWatermarkPictureAdapter(this, mGridViewDataList, R.layout.grid_item);
		}
		
		mGridView.setAdapter(mAdapter);
		btnChooseDir.setText(floder.getName());
		
		mListImageDirPopupWindow.dismiss();
	}
}
