/*
 * Lets the user pick images from the grid built by SelectOriginalPicturesActivity and share them,
 * relabelling the confirm button as a share button that carries the selection count. A camera shot
 * is written to a timestamped file under AllConstanceData.ImageTempPath. On success it is inserted
 * into the shared folder singleton and into the grid list, and then the adapter is refreshed.
 * Sharing turns each selected path into a file Uri and sends them together through a chooser. The
 * preview button hands the same selection list to PicturesPreviewActivity.
 */
package com.dordenor.xiaodaomuyu.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.dordenor.xiaodaomuyu.R;
import com.dordenor.xiaodaomuyu.data.AllConstanceData;
import com.dordenor.xiaodaomuyu.data.GetImageFolderSingleInstance;
import com.welvevia.kuaiqu.ui.PicturesPreviewActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**相册：选择图片并分享
 */
public class AblumActivity extends SelectOriginalPicturesActivity{

	/**
	 * Never assigned in this class, so it keeps the int default 0; onCameraEnter sends it as the
	 * request code and onActivityResult matches against it.
	 */
	private int RESULT_FROM_TAG;
	//标题
	private TextView mPictureTitleTextView;
	
	@Override
	public void initView() {
		super.initView();
		mPictureTitleTextView = (TextView) findViewById(R.id.picture_title);
		mPictureTitleTextView.setText(getResources().getString(R.string.ablum_name));
		btnComfirm.setText(getResources().getString(R.string.share_name));
		
	}
	
	@Override
	public void InitData() {
		super.InitData();
		// When the restored selection is not empty, the count is shown at once (three picks give
		// the share label followed by (3)) and preview is enabled.
		if(mAdapter.getSelectArrayList().size()>0){
			btnComfirm.setText(getResources().getString(R.string.share_name)+"("+mAdapter.getSelectArrayList().size()+")");
			btnReviewImages.setEnabled(true);
		}
		
	}

	@Override
	public void onAdapterItemClick(int position) {
		// The value received is shown as the count in the label; zero or less restores the plain
		// label and disables preview.
		if (position > 0) {
			btnComfirm.setText(getResources().getString(R.string.share_name)+"(" + position + ")");
			btnReviewImages.setEnabled(true);
		} else {
			btnComfirm.setText(getResources().getString(R.string.share_name));
			btnReviewImages.setEnabled(false);
		}
	}

	@Override
	public void onCameraEnter() {
		// 调用照相机
		Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The file name uses the current millisecond time, so each shot gets its own path; the
		// field keeps it until the result comes back.
		m_strCameraImgPathName = AllConstanceData.ImageTempPath + File.separator
				+ System.currentTimeMillis() + "_img.jpg";
		i.putExtra(MediaStore.EXTRA_OUTPUT,
				Uri.fromFile(new File(m_strCameraImgPathName)));
		startActivityForResult(i,RESULT_FROM_TAG );
	}
	
	/**
	 * 拍照返回后把新照片加入列表
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 照相返回
		if (requestCode == RESULT_FROM_TAG && resultCode == RESULT_OK) {
			// The new file goes first in the singleton's list so other readers of that list see it
			// too, while the grid list gets it at index 1, after whatever sits in slot 0.
			GetImageFolderSingleInstance.Instance(this).
				getImgListFile().add(0,new File(m_strCameraImgPathName));
			mGridViewDataList.add(1,new File(m_strCameraImgPathName));
			mAdapter.setData(mGridViewDataList);
			mAdapter.notifyDataSetChanged();
		} 
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * 分享选中的图片
	 * 
	 * @param mSelectedImage
	 */
	private void sharePicsFromListString(List<String> mSelectedImage) {
		ArrayList<Uri> imageUris = new ArrayList<Uri>();
		for (int i = 0; i < mSelectedImage.size(); i++) {
			imageUris.add(Uri.fromFile(new File(mSelectedImage.get(i))));
		}
		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
		shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM,
				imageUris);
		shareIntent.setType("image/*");
		startActivity(Intent.createChooser(shareIntent, "分享图片"));
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.back_multimg) {
			finish();
		} else if (view.getId() == R.id.picture_sure) {//发送出去
			sharePicsFromListString(mAdapter.getSelectArrayList());
		} else if (view.getId() == R.id.btn_review_images) {//预览图片
			Intent intent = new Intent(AblumActivity.this, PicturesPreviewActivity.class);
			Bundle selectBundle = new Bundle();
			// The list travels in a Bundle stored under "All_Select" and keyed "AllSelected", the
			// keys the preview screen reads.
			selectBundle.putStringArrayList("AllSelected", mAdapter.getSelectArrayList());
			intent.putExtra("All_Select", selectBundle);
			startActivity(intent);
		} else if (view.getId() == R.id.all_pics_layout) {
			if (mListImageDirPopupWindow != null) {
				mListImageDirPopupWindow
						.setAnimationStyle(R.style.anim_popup_dir);
				mListImageDirPopupWindow.showAsDropDown(mBottomLy, 0, 0);
				// 设置背景颜色变暗
				WindowManager.LayoutParams lp = AblumActivity.this.getWindow()
						.getAttributes();
				lp.alpha = .3f;
				AblumActivity.this.getWindow().setAttributes(lp);
			}
		}
	}
}
