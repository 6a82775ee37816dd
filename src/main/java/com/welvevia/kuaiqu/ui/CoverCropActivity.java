/*
 * Lets the user pick a gallery image or take a camera photo, preview it, crop it, send it to a
 * cover-editing screen, and copy the current image into a save folder. Two fields carry the state
 * between screens: mCurrentPhotoPath is the file that saving and the cover screen use, and
 * selectPictureUri is the image that cropping reads and the preview shows. Each outside screen is
 * started for a result, and onActivityResult updates both fields according to the request code.
 * Cropping writes into one fixed temp file and keeps the prior path, so a cancelled crop can
 * restore it; that temp file is removed in onDestroy.
 */
package com.welvevia.kuaiqu.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.welvevia.kuaiqu.R;
import com.welvevia.kuaiqu.crop.Crop;
import com.welvevia.kuaiqu.data.AllConstanceData;
import com.dordenor.xiaodaomuyu.data.GetImageFolderSingleInstance;
import com.dordenor.xiaodaomuyu.camera.utils.FileOperateUtil;
import com.welvevia.kuaiqu.utils.ImageUtils;
import com.dordenor.xiaodaomuyu.utils.MyTimeUtils;
import com.welvevia.kuaiqu.utils.UriUtil;

import java.io.File;
import java.io.IOException;

public class CoverCropActivity extends Activity {
	/**
	 * These two request codes pick out the camera and cover results in onActivityResult; pick and
	 * crop use the codes defined by Crop.
	 */
	private final static int REQUEST_CODE_CAPTURE_CAMEIA = 1458;
	private final static int REQUEST_COVR = 1200;
	private ImageView showImageView;
	private Button mCoverButton, mCropButton,mSelectPictureButton,mSaveButton,mCancelButton;
	private File mTempDir;
	private String mCurrentPhotoPath;
	/**
	 * Holds the path that was current before the latest crop started, and is null when there is
	 * nothing to restore.
	 */
	private String mOldPhotoPathString=null;
	/**
	 * Camera output path, set before the camera starts and read back when the capture returns.
	 */
	private String mCameraPhotoPath;
	private Uri selectPictureUri;

	private PopupWindow popupWindow;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cover_crop_main_activity);
		mCoverButton = (Button) findViewById(R.id.cover);
		mCropButton = (Button) findViewById(R.id.crop);
		mSelectPictureButton = (Button) findViewById(R.id.select_picture);
		showImageView=(ImageView) findViewById(R.id.imageview);
		mSaveButton=(Button)findViewById(R.id.save_pictrue);mCancelButton=(Button)findViewById(R.id.back_covercrop);
		mCoverButton.setOnClickListener(mListener);
		mCropButton.setOnClickListener(mListener);
		mSelectPictureButton.setOnClickListener(mListener);
		mSaveButton.setOnClickListener(mListener);
		mCancelButton.setOnClickListener(mListener);
		// Camera captures and the crop output file are both created in this directory, and
		// clearTempFile removes the crop file from it.
		mTempDir = new File(AllConstanceData.ImageTmepPath);
	}

	/**
	 * Cover and save need mCurrentPhotoPath, while crop needs selectPictureUri, so these buttons
	 * only show a toast until an image has been picked or captured.
	 */
	View.OnClickListener mListener = new View.OnClickListener() {

		public void onClick(View v) {
			if (v.getId() == R.id.cover) {
				if (mCurrentPhotoPath != null) {
					Intent intent = new Intent(CoverCropActivity.this,CoverActivity.class);
					intent.putExtra("path", mCurrentPhotoPath);
					// The cover screen may send back a new path under bundle "DATA", key
					// "img_path", which onActivityResult makes current.
					startActivityForResult(intent, REQUEST_COVR);
				}else{
					Toast.makeText(CoverCropActivity.this, "请先选择照片！", 0).show();
				}
			} else if (v.getId() == R.id.crop) {
				if(selectPictureUri!=null){
					beginCrop(selectPictureUri);
				}else {
					Toast.makeText(CoverCropActivity.this, "请先选择照片！", 0).show();
				}
			} else if (v.getId() == R.id.select_picture) {
				showMenuPopupWindow(CoverCropActivity.this, mSelectPictureButton);
			} else if (v.getId()==R.id.save_pictrue) {
				if(mCurrentPhotoPath!=null){
					// The copy keeps the source extension through getSaveFileName and reports
					// success as a boolean.
					boolean tag = FileOperateUtil.copyFile(mCurrentPhotoPath,AllConstanceData.SavePath+File.separator +getSaveFileName(mCurrentPhotoPath));
					if (tag) {
						Toast.makeText(CoverCropActivity.this, "保存成功!", 0).show();
						// After a successful copy, the save folder is scanned and the folder list
						// refreshed, so other screens can see the new file.
						ImageUtils.scanImageDir(CoverCropActivity.this, AllConstanceData.SavePath);
						GetImageFolderSingleInstance.Instance(CoverCropActivity.this).flashInit();
					} else {						
						Toast.makeText(CoverCropActivity.this, "保存照片不成功！原因可能是无法读取数据。", 0).show();					
					}
				}else{
					Toast.makeText(CoverCropActivity.this, "没有要保存的照片", 0).show();
				}
			}else if(v.getId()==R.id.back_covercrop){
				finish();
			}
		}
	};
	/**
	 * A new popup is built on each call and replaces the popupWindow field; each button dismisses
	 * it and then starts pick or camera, whose results arrive in onActivityResult.
	 */
	public void showMenuPopupWindow(Context context, View v) {
		View contentView = LayoutInflater.from(context).inflate(R.layout.popup_window_menu, null);
		Button pictrue=(Button)contentView.findViewById(R.id.pictrue);
		Button camera=(Button)contentView.findViewById(R.id.camera);

		pictrue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(popupWindow.isShowing()&&popupWindow!=null){
					popupWindow.dismiss();
				}
				pickImage();
			}
		});
		camera.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(popupWindow.isShowing()&&popupWindow!=null){
					popupWindow.dismiss();
				}
				takePhoto();
			}
		});

		popupWindow = new PopupWindow(contentView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, true);
		popupWindow.setTouchable(true);
		popupWindow.setTouchInterceptor(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false lets every touch reach the popup's own handling.
				return false;
			}
		});
		popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.xiangce_bg));

		popupWindow.showAtLocation(v, Gravity.CENTER, 0, 0);
	}
	//获取要存放的文件名
	public String getSaveFileName(String filePath){
		// For "/sdcard/a/b.jpg" the extension is ".jpg", giving APP_TAG + date string + ".jpg"; a
		// path with no dot makes lastIndexOf return -1, and substring(-1) throws.
		String fileNameString=filePath.substring(filePath.lastIndexOf("."));
		return AllConstanceData.APP_TAG +MyTimeUtils.getNowDateString()+fileNameString;
	}
	private void takePhoto() {
		getImageFromCamera();
	}

	private void pickImage() {
		Crop.pickImage(this);
	}

	/**
	 * 调用相机拍照，使用系统当前时间作为照片的名称
	 */
	protected void getImageFromCamera() {
		Intent getImageByCamera = new Intent("android.media.action.IMAGE_CAPTURE");
		// The timestamp gives each capture its own file, unlike the crop output, which always
		// reuses one name.
		String fileName = "Temp_camera" + String.valueOf(System.currentTimeMillis()) + ".png";
		File file = new File(mTempDir, fileName);
		if (!file.exists()) {
			try {
				// A failed create is only printed, and the camera is still started with this URI.
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Uri imageUri = Uri.fromFile(file);
		getImageByCamera.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		// The path is recorded before the camera starts because the camera writes to this file
		// through EXTRA_OUTPUT. The capture result makes this path current and rebuilds the URI from it.
		mCameraPhotoPath = file.getPath();
		startActivityForResult(getImageByCamera, REQUEST_CODE_CAPTURE_CAMEIA);

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or failed crop restores the path saved by beginCrop. It then clears that
		// path, so a second cancel does not restore it again.
		if (requestCode == Crop.REQUEST_CROP && (resultCode == RESULT_CANCELED || resultCode == Crop.RESULT_ERROR)) {
			//如果当前图片被删除了，那么需要使用前一次的图片
			if(mOldPhotoPathString!=null){
				mCurrentPhotoPath=mOldPhotoPathString;
				mOldPhotoPathString=null;
				selectPictureUri=Uri.fromFile(new File(mCurrentPhotoPath));
			}
			// handleCrop shows the error message on RESULT_ERROR and does nothing on a cancel.
			handleCrop(resultCode, data);
		} else if (resultCode == RESULT_OK) {
			if (requestCode == Crop.REQUEST_PICK) {
				if(data!=null){
					if(data.getData()!=null){
						selectPictureUri=data.getData();
						showImageView.setImageURI(data.getData());
						// File.length returns 0 both for an empty file and for a missing one, so
						// either case clears both fields.
						mCurrentPhotoPath=UriUtil.getAbsolutePathFromUri(this, data);
						File tempCurrentFile=new File(mCurrentPhotoPath);
						if(tempCurrentFile.length()<=0){
							//查询出来的文件为空，多半是被外部删除了
							String deletedPath=mCurrentPhotoPath;
							selectPictureUri=null;mCurrentPhotoPath=null;
							Toast.makeText(CoverCropActivity.this, "原文件可能已被删除！", 0).show();
							//删除文件的情况会到sd卡的图像文件夹中去，需要刷新
							ImageUtils.scanImageFile(CoverCropActivity.this, deletedPath);
						}
					}
				}
			} else if(requestCode==Crop.REQUEST_CROP){
				handleCrop(resultCode, data);
			}else if (requestCode == REQUEST_CODE_CAPTURE_CAMEIA) {
				// The image is read from the EXTRA_OUTPUT file recorded earlier, not from the
				// returned intent.
				if (mCameraPhotoPath != null) {
					mCurrentPhotoPath = mCameraPhotoPath;
					selectPictureUri = Uri.fromFile(new File(mCurrentPhotoPath));
					showImageView.setImageURI(selectPictureUri);
				}
			} else if (requestCode == REQUEST_COVR && data != null) {
				Bundle bundle = data.getBundleExtra("DATA");
				if (bundle != null) {
					String imgPathString = bundle.getString("img_path");
					//图片有被保存
					if (imgPathString != null) {
						selectPictureUri = Uri.fromFile(new File(imgPathString));
						mCurrentPhotoPath=imgPathString;
						showImageView.setImageURI(selectPictureUri);
					}
				}
			}
		}
	}

	private void handleCrop(int resultCode, Intent result) {
		if (resultCode == RESULT_OK) {
			if(result!=null){
				// mCurrentPhotoPath already points at the temp file from beginCrop, so save and
				// cover then use the cropped image.
				selectPictureUri=Crop.getOutput(result);
				showImageView.setImageURI(selectPictureUri);
			}
		} else if (resultCode == Crop.RESULT_ERROR) {
			Toast.makeText(this, Crop.getError(result).getMessage(), Toast.LENGTH_SHORT).show();
		}
	}
	private void beginCrop(Uri source) {
		//是否圆形裁切
		boolean isCircleCrop=false;
		// The fixed name means each crop writes into the same temp file, the one clearTempFile
		// deletes.
		String fileName = "Temp_" + ".png";
		File file = new File(mTempDir, fileName);
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			// A file left by an earlier crop is deleted, while a missing one is created empty.
			file.delete();
		}
		// For example, if /x/a.jpg is current, it is stored here and the current path becomes the
		// temp file; a cancel sets it back to /x/a.jpg.
		mOldPhotoPathString=mCurrentPhotoPath;
		mCurrentPhotoPath = file.getAbsolutePath();
		selectPictureUri = Uri.fromFile(file);
		
		// isCircleCrop is false, so a non-circular crop type is requested, with output to the temp
		// URI.
		new Crop(source).output(selectPictureUri).setCropType(isCircleCrop).start(CoverCropActivity.this);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only the fixed crop file is removed here; the timestamped camera captures stay in the
		// temp directory.
		clearTempFile();
	}
	private void clearTempFile(){
		File newTemp=new File(mTempDir, "Temp_"+ ".png");
		if(newTemp.exists()||newTemp.length()>0){
			//直接删除否则会第二次打开直接就是上一张照片
			newTemp.delete();
		}
	}
}
