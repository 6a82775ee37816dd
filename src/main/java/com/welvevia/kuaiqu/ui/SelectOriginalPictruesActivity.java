/*
 * Grid picker for local images whose first tile opens the camera; it returns one picture path to
 * the opener with result code 1 under "image_path". The parent's InitData fills mGridViewDataList
 * and mImageFolders. This class then prepends the camera tile and an all-pictures folder, restores
 * a preselection from the intent and builds the folder popup. Choosing a folder rebuilds the
 * adapter for that folder, and the preview screen's result replaces the selection. The adapter
 * reports selection counts through onAdapterItemClick and camera taps through onCameraEnter.
 */
package com.welvevia.kuaiqu.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvevia.kuaiqu.R;
import com.welvevia.kuaiqu.data.AllConstanceData;
import com.dordenor.xiaodaomuyu.data.GetImageFolderSingleInstance;
import com.welvevia.kuaiqu.data.ImageFolder;
import com.welvevia.kuaiqu.ui.adapter.CommonAdapter;
import com.welvevia.kuaiqu.ui.adapter.SelectOriginalPicturesAdapter;
import com.welvevia.kuaiqu.utils.KuaiquConfig;
import com.welvevia.kuaiqu.utils.L;
import com.welvevia.kuaiqu.view.ListImageDirPopupwindow;

import java.io.File;
import java.util.List;

public class SelectOriginalPictruesActivity extends CommonGridViewActivity
		implements ListImageDirPopupwindow.OnImageDirSelected, CommonAdapter.AdapterItemListener {

	protected Button btnComfirm;
	protected RelativeLayout mBottomLy, all_pics_layout;
	protected Button mBackButton;
	protected TextView btnChooseDir;
	protected Button btnReviewImages; // 预览图片
	protected ListImageDirPopupwindow mListImageDirPopupWindow;
	protected String m_strCameraImgPathName;
	/**
	 * Request codes for the camera and the preview screen, matched in onActivityResult.
	 */
	protected int RESULT_CAMERA_IMAGE = 101;
	protected int RESULT_PREVIEW = 2;

	@Override
	public void initView() {
		setContentView(R.layout.activity_select_original_picture_main);
		btnComfirm = (Button) findViewById(R.id.picture_sure);
		mBackButton = (Button) findViewById(R.id.back_multimg);
		mGridView = (GridView) findViewById(R.id.id_gridView);
		all_pics_layout = (RelativeLayout) findViewById(R.id.all_pics_layout);
		btnChooseDir = (TextView) findViewById(R.id.btn_choose_dir);
		btnReviewImages = (Button) findViewById(R.id.btn_review_images);
		mBottomLy = (RelativeLayout) findViewById(R.id.id_bottom_ly);
		myBackgroundLayout = (RelativeLayout) findViewById(R.id.original_layout);

		// All four clickable views share onClick, which tells them apart by id.
		mBackButton.setOnClickListener(this);
		btnReviewImages.setOnClickListener(this);
		btnComfirm.setOnClickListener(this);
		all_pics_layout.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.back_multimg) {
			finish();
		} else if (v.getId() == R.id.picture_sure) {
			// With nothing selected, confirm closes without setting a result. Otherwise only the
			// first selected path is returned, even when several are chosen.
			if (((CommonAdapter) mAdapter).getSelectArrayList().isEmpty()) {
				finish();
				return;
			}
			// 确定按钮：回传第一张选中的图片
			Intent intent = new Intent();
			intent.putExtra("image_path",
					((CommonAdapter) mAdapter).getSelectArrayList().get(0));
			setResult(1, intent);
			finish();
		} else if (v.getId() == R.id.btn_review_images) {
			// 预览选中的图片
			Intent intent = new Intent(this, MultiImagePreviewActivity.class);
			Bundle bundle = new Bundle();
			bundle.putStringArrayList("AllSelected",
					((CommonAdapter) mAdapter).getSelectArrayList());
			intent.putExtra("All_Select", bundle);
			// The preview's answer comes back to onActivityResult as the selection that remains.
			startActivityForResult(intent, RESULT_PREVIEW);
		} else if (v.getId() == R.id.all_pics_layout) {
			if (mListImageDirPopupWindow != null) {
				mListImageDirPopupWindow
						.setAnimationStyle(R.style.anim_popup_dir);
				// The popup drops below the bottom bar and the window is dimmed to 30% opacity;
				// the dismiss listener set in InitData restores full opacity.
				mListImageDirPopupWindow.showAsDropDown(mBottomLy, 0, 0);
				WindowManager.LayoutParams lp = getWindow().getAttributes();
				lp.alpha = 0.3f;
				getWindow().setAttributes(lp);
			}
		}
	}

	@Override
	protected void InitData() {
		super.InitData();

		// 首项为拍照入口
		File file = new File("/capture"); // the adapter tells the camera tile by this path
		// Put at index 0, so the grid's first tile is the camera entry and every image moves one
		// place along.
		mGridViewDataList.add(0, file);

		mAdapter = new SelectOriginalPicturesAdapter(this, mGridViewDataList,
				R.layout.common_grid_view);
		((CommonAdapter) mAdapter).setAdapterItemListener(this);

		Intent mIntent = getIntent();
		if (mIntent != null) {
			// A list under "IMGLIST" in bundle "IMG" preselects those paths.
			Bundle bundle = mIntent.getBundleExtra("IMG");
			if (bundle != null) {
				((CommonAdapter) mAdapter).setSelectArrayList(bundle
						.getStringArrayList("IMGLIST"));
			}
		}

		// 构造所有图片为第一个文件夹
		ImageFolder allpicturefolder = new ImageFolder();
		allpicturefolder.setName(getResources().getString(R.string.all_pictures));
		allpicturefolder.setCount(mGridViewDataList.size());
		if (mGridViewDataList.size() > 0) {
			allpicturefolder.setFirstImagePath(mGridViewDataList.get(0)
					.getAbsolutePath());
		}
		// Inserted at index 0 so the popup lists it first.
		mImageFolders.add(0, allpicturefolder);

		mGridView.setAdapter(mAdapter);

		// 将PopupWindow的显示高度设为屏幕高度的0.7倍
		mListImageDirPopupWindow = new ListImageDirPopupwindow(
				WindowManager.LayoutParams.MATCH_PARENT, (int) (KuaiquConfig
						.getScreenHeight(this) * 0.7), mImageFolders,
				LayoutInflater.from(this).inflate(R.layout.list_dir, null));
		mListImageDirPopupWindow
				.setOnDismissListener(new PopupWindow.OnDismissListener() {

					@Override
					public void onDismiss() {
						WindowManager.LayoutParams lp = getWindow()
								.getAttributes();
						lp.alpha = 1.0f;
						getWindow().setAttributes(lp);
					}
				});

		mListImageDirPopupWindow.setOnImageDirSelected(this);

		// Shows a restored preselection in the button text, for example done(2), and enables
		// preview.
		if (((CommonAdapter) mAdapter).getSelectArrayList().size() > 0) {
			btnComfirm
					.setText(getResources().getString(R.string.done_name)
							+ "("
							+ ((CommonAdapter) mAdapter).getSelectArrayList()
									.size() + ")");
			btnReviewImages.setEnabled(true);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onAdapterItemClick(int mSelectedImageNum) {
		if (mSelectedImageNum > 0) {
			btnComfirm.setText(getResources().getString(R.string.done_name)
					+ "(" + mSelectedImageNum + ")");
			btnReviewImages.setEnabled(true);
		} else {
			btnComfirm.setText(getResources().getString(R.string.done_name));
			btnReviewImages.setEnabled(false);
		}
	}

	@Override
	public void selected(ImageFolder floder) {
		// Matched by display name against the all-pictures string. That case sorts and reuses the
		// full list; other folders load their files through getArrayListFromDirPath.
		if (floder.getName().equalsIgnoreCase(
				getResources().getString(R.string.all_pictures)))
		{
			collectionsSort(mGridViewDataList);
			mAdapter = new SelectOriginalPicturesAdapter(this,
					mGridViewDataList, R.layout.common_grid_view);
		}
		else {
			List<File> datas = getArrayListFromDirPath(floder.getDir());
			collectionsSort(datas);
			mAdapter = new SelectOriginalPicturesAdapter(this, datas,
					R.layout.common_grid_view);
		}
  
		mGridView.setAdapter(mAdapter);
		btnChooseDir.setText(floder.getName());
		((CommonAdapter) mAdapter).setAdapterItemListener(this);
		mListImageDirPopupWindow.dismiss();
	}

	@Override
	public void updateDir() {
		L.l("==========click====update");
	}

	@Override
	public void onCameraEnter() {
		// The camera writes its photo to a timestamped file under ImageTmepPath; the path is kept
		// so onActivityResult can return it.
		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		m_strCameraImgPathName = AllConstanceData.ImageTmepPath
				+ File.separator + System.currentTimeMillis() + "_img.jpg";

		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
				Uri.fromFile(new File(m_strCameraImgPathName)));
		startActivityForResult(cameraIntent, RESULT_CAMERA_IMAGE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == RESULT_CAMERA_IMAGE) {
			if (resultCode == RESULT_OK) {
				// Rescans folders so the new photo is listed. The photo is then added to the
				// selection and returned to the opener.
				GetImageFolderSingleInstance imageFolder = GetImageFolderSingleInstance
						.Instance(this);
				imageFolder.flashInit();
				// 添加待处理文件并处理
				((CommonAdapter) mAdapter).getSelectArrayList().add(
						m_strCameraImgPathName);
				// returned like the confirm button does, to the screen that opened the picker
				setResult(1, new Intent().putExtra("image_path", m_strCameraImgPathName));
				finish();
			}
		} else if (requestCode == RESULT_PREVIEW && resultCode == RESULT_OK) {
			// The preview returns the remaining selection under "Left_Select" in bundle "All". It
			// replaces the adapter's selection, and the button is refreshed through
			// onAdapterItemClick.
			if (data != null) {
				Bundle bundle = data.getBundleExtra("All");
				if (bundle != null) {
					((CommonAdapter) mAdapter).setSelectArrayList(bundle
							.getStringArrayList("Left_Select"));
					mAdapter.notifyDataSetChanged();
					onAdapterItemClick(((CommonAdapter) mAdapter)
							.getSelectArrayList().size());
				}
			}
		}
		// The parent's handler runs after either case.
		super.onActivityResult(requestCode, resultCode, data);
	}

}
