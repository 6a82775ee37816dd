/*
 * A base activity that checks and requests runtime permission pairs through AndPermission: camera
 * with audio, or storage read with write. When the system asks for a rationale it shows an
 * accept/reject dialog, and after a final denial it shows a dialog that closes the screen. It also
 * creates the app's directory tree, then copies asset files, and initialises the image-folder and
 * font singletons. The `permissions` field holds the last requested set, so that `onFailed`
 * rechecks the same permissions. `onRequestPermissionsResult` hands the system result to
 * AndPermission, which calls back `onSucceed` or `onFailed` on this activity.
 */
package com.dordenor.xiaodaomuyu.activity;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.syvolin.manager.TemplateManager;
import com.dordenor.xiaodaomuyu.data.GetImageFolderSingleInstance;
import com.welvevia.kuaiqu.utils.L;
import com.dordenor.xiaodaomuyu.R;
import com.dordenor.xiaodaomuyu.data.AllConstanceData;
import com.dordenor.xiaodaomuyu.data.GetFontTTFSingleInstance;
import com.dordenor.xiaodaomuyu.utils.MyAssetUtil;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.PermissionListener;
import com.yanzhenjie.permission.Rationale;
import com.yanzhenjie.permission.RationaleListener;

import java.io.File;
import java.io.IOException;

public class BasePermissionActivity extends Activity implements PermissionListener{
	/**
	 * The array most recently passed to requestMyPermissions, which onFailed reads back; it starts
	 * empty, so an onFailed before any request checks an empty set.
	 */
	String []permissions = new String[]{};
	/**
	 * 动态权限授权：
	 */
	private RationaleListener rationaleListener = new RationaleListener() {
		@Override
		public void showRequestPermissionRationale(int requestCode, final Rationale rationale) {
			// Accept resumes the request that AndPermission paused to show this dialog, so the
			// system prompt appears; Reject finishes the activity instead of asking.
			new AlertDialog.Builder(BasePermissionActivity.this)
					.setTitle(getResources().getString(R.string.warm_info))
					.setMessage(getResources().getString(R.string.reject_note))
					.setPositiveButton(getResources().getString(R.string.accept), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							L.l("=========1===request=====permission");
							dialog.cancel();
							rationale.resume();
						}
					})
					.setNegativeButton(getResources().getString(R.string.reject), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							L.l("=========2===request=====permission");
							dialog.cancel();
							BasePermissionActivity.this.finish();
						}
					}).show();
		}
	};
	
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				
	}
	/**
	 * Each directory is created with mkdirs only when absent, and mkdirs also builds any missing
	 * parents. The asset copy runs only after all nine paths have been handled.
	 */
	public void prepareXiaoDaoMuYuFolder(){
		//配置我们的图片文件夹：如果没有图片我们就生成一个
		File root_url = new File(AllConstanceData.RootPath);
		if(!root_url.exists()){
			root_url.mkdirs();
		}
		//picture
		File image_url = new File(AllConstanceData.PicturePath);
		if(!image_url.exists()){
			image_url.mkdirs();
		}
		//image_temp
		File image_temp_url = new File(AllConstanceData.ImageTempPath);
		if(!image_temp_url.exists()){
			image_temp_url.mkdirs();
		}
		//video
		File video_url = new File(AllConstanceData.VideoPath);
		if(!video_url.exists()){
			video_url.mkdirs();
		}
		//fonttype
		File fontTypefaceDir = new File(AllConstanceData.FontTypeFacePath);
		if(!fontTypefaceDir.exists()){
			fontTypefaceDir.mkdirs();
		}
		//fontOfficialTypeFacePath
		File officialFontTypefaceDir = new File(AllConstanceData.FontOfficialTypeFacePath);
		if(!officialFontTypefaceDir.exists()){
			officialFontTypefaceDir.mkdirs();
		}
		
		//TemplatePath 
		File template_url = new File(AllConstanceData.TemplatePath);
		if(!template_url.exists()){
			template_url.mkdirs();
		}
		//StaticTemplate
		File static_template_url = new File(TemplateManager.StaticTemplatePath);
		if(!static_template_url.exists()){
			static_template_url.mkdirs();
		}
		//StaticTemplateTempPath 
		File template_temp_url = new File(TemplateManager.StaticTemplateTempPath);
		if(!template_temp_url.exists()){
			template_temp_url.mkdirs();
		}
		this.copyAssetFileToSdcard();
	}
	/**
	 * An IOException from the copy is printed and swallowed, so prepareXiaoDaoMuYuFolder still
	 * returns normally when copying fails.
	 */
	private void copyAssetFileToSdcard(){
		try {
			MyAssetUtil myAssetUtil = new MyAssetUtil(this);
			myAssetUtil.copy();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * The first call to each singleton builds it; the image-folder store is given the application
	 * context rather than this activity.
	 */
	public void initFolderData(){
		//调用下底层数据使得底层存储开始作用
		GetImageFolderSingleInstance.Instance(this.getApplicationContext());
		//调用下单例模式，初始化字体：
		GetFontTTFSingleInstance.instance().init();
	}
	/**
	 * Returns true only when both CAMERA and RECORD_AUDIO are granted. If either is missing it
	 * returns false, and with isRequest set it also starts a request whose outcome arrives later
	 * through onSucceed or onFailed, not through this return value.
	 */
	public boolean haveGetPermissionForCamera(int request_code,boolean isRequest) {
		String[] this_permissions = new String[] { Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
		if (!AndPermission.checkPermission(this, this_permissions)) {
			if(isRequest){
				requestMyPermissions(request_code,this_permissions);
			}
			return false;
		}
		return true;
	}
	/**
	 * Same pattern as the camera check, for external storage write and read.
	 */
	public boolean haveGetPermissionForWrite(int request_code,boolean isRequest) {
		String[] this_permissions = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
		if (!AndPermission.checkPermission(this, this_permissions)) {
			if(isRequest){
				requestMyPermissions(request_code,this_permissions);
			}
			return false;
		}
		return true;
	}
	public void requestMyPermissions(int request_code,String []this_permissions) {
		// Stored before sending so that onFailed can test the rationale state of exactly this set.
		permissions = this_permissions;
		AndPermission.with(this)
				.requestCode(request_code)
				.rationale(rationaleListener)
				.permission(permissions)
				.send();
	}
	@Override
	public void onSucceed(int request_code) {
		L.l("=======onSucceed=====");
	}
	@Override
	public void onFailed(int request_code) {
		L.l("=======onFailed=====");
		//判断是否需要再次说明权限用途
		if (AndPermission.getShouldShowRationalePermissions(this,permissions)) {
			requestMyPermissions(request_code,permissions);
		}else{
			new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.warm_info))
					.setMessage(getResources().getString(R.string.reject_no_ask))
					.setPositiveButton(getResources().getString(R.string.i_know), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
							BasePermissionActivity.this.finish();	
						}
					})
					.show();
		}
	}
	@Override
	public void onRequestPermissionsResult(int requestCode,String[] permissions, int[] grantResults) {
		L.l("=========1===onRequestPermissionsResult=====permission");
		// AndPermission matches the result to its request and calls onSucceed or onFailed on this
		// listener.
		AndPermission.onRequestPermissionsResult(this, requestCode, permissions,grantResults, this);
	}
}
