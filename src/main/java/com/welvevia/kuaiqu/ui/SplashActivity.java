/*
 * Startup screen that obtains camera and storage permissions, records the installed version,
 * creates the app's storage folders and then moves on to the main menu. If the permissions are
 * already granted, onCreate goes straight to checkVersion and an update check. Otherwise the
 * permission library's callbacks either resume that same path or close the activity. checkVersion
 * calls InitData, which prepares the image-folder singleton and posts a delayed message. When that
 * message arrives, the handler records the screen size, creates the folders and starts
 * MainMenuActivity. The analytics agent is told about each resume and pause.
 */
package com.welvevia.kuaiqu.ui;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.RelativeLayout;

import com.welvevia.kuaiqu.data.AllConstanceData;
import com.dordenor.xiaodaomuyu.data.GetImageFolderSingleInstance;
import com.welvevia.kuaiqu.utils.KuaiquConfig;
import com.welvevia.kuaiqu.utils.L;
import com.qihoo.appstore.updatelib.UpdateManager;
import com.umeng.analytics.MobclickAgent;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.PermissionListener;
import com.yanzhenjie.permission.Rationale;
import com.yanzhenjie.permission.RationaleListener;

import java.io.File;

public class SplashActivity extends Activity implements PermissionListener{
	private RelativeLayout mRelativeLayout;

	/**
	 * Every message delivered here runs the whole exit sequence. Messages are posted only from
	 * InitData, so the folders are created only after the permission path has reached
	 * checkVersion.
	 */
	Handler mHander = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			KuaiquConfig.initScreenWidthHeight(SplashActivity.this, getApplicationContext());
			prepareVjiazhiFolder();
			goToMainActivity();
		}
		
	};

	String[] permissions = new String[]{
			Manifest.permission.CAMERA,
			Manifest.permission.WRITE_EXTERNAL_STORAGE
	};

	/**
	 * Runs when the library decides an explanation is due. Accept resumes the pending request
	 * through rationale.resume(), and Reject closes the splash screen.
	 */
	private RationaleListener rationaleListener = new RationaleListener() {
		@Override
		public void showRequestPermissionRationale(int requestCode, final Rationale rationale) {
			new AlertDialog.Builder(SplashActivity.this)
					.setTitle(getResources().getString(R.string.warm_info))
					.setMessage(getResources().getString(R.string.reject_note))
					.setPositiveButton(getResources().getString(R.string.accept), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							L.l("=========1===request=====permission");
							dialog.cancel();
							rationale.resume();
						}
					}).setNegativeButton(getResources().getString(R.string.reject), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					L.l("=========2===request=====permission");
					dialog.cancel();
					finish();
				}
			}).show();
			
		}
	};

	/**
	 * Each of the four directories is created only if it is missing. mkdirs also builds any
	 * missing parents, so the order of these blocks does not affect whether they get created.
	 */
	private void prepareVjiazhiFolder(){
		File folder = new File(AllConstanceData.RootPath);
		if(!folder.exists()){
			folder.mkdirs();
		}
		
		folder = new File(AllConstanceData.SavePath);
		if(!folder.exists()){
			folder.mkdirs();
		}
		
		folder = new File(AllConstanceData.VideoPath);
		if(!folder.exists()){
			folder.mkdirs();
		}	
		
		folder = new File(AllConstanceData.ImageTmepPath);
		if(!folder.exists()){
			folder.mkdirs();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);

		// When the permissions are already held, the request is skipped and the code does the same
		// two steps that onSucceed does after a grant.
		if(!AndPermission.checkPermission(this, permissions)){
			requestPermissions();
		}else {
			checkVersion();
			UpdateManager.checkUpdate(this);
		}

	}
	
	@Override  
    protected void onResume() {  
         super.onResume();  
         MobclickAgent.onResume(this);  
    }  

    @Override  
    protected void onPause() {  
       super.onPause();  
       MobclickAgent.onPause(this);  
    }  	
	/**
	 * Compares the installed versionCode with the stored one. For example, installed 12 and stored
	 * 11 stores 12 and calls InitData(1), while 12 and 12 calls InitData(0). If either lookup
	 * throws, the exception is printed and no delayed message is posted.
	 */
	public void checkVersion(){
		
		int currentVersion = 0;
		int oldVersionCode = 0;
		
		try {
			currentVersion = getVersionCode();
			oldVersionCode = KuaiquConfig.getNewVersionCode(this);
			
			if(currentVersion > oldVersionCode){
				KuaiquConfig.setNewVersion(this, currentVersion);
				InitData(1);
			}else{
				InitData(0);
			}
				
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * On the first run the singleton is created with the application context; on later runs the
	 * existing instance is refreshed through flashInit. Either way, an empty message is then
	 * posted to mHander with a 2000 ms delay.
	 */
	public void InitData(int flag){
		if(GetImageFolderSingleInstance.getInstance() == null){
			GetImageFolderSingleInstance.Instance(getApplicationContext());
		}
		else{
			GetImageFolderSingleInstance.Instance(this).flashInit();
		}
		
		mHander.sendMessageDelayed(new Message(), 2000);
	}
	
	private void goToMainActivity(){
		Intent intent = new Intent(this, MainMenuActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.splash_slide_in, R.anim.splash_slide_out);
		// Finishing removes the splash screen from the back stack, so pressing Back in the main
		// menu does not return here.
		finish();	
	}

	/** 
     * 回收背景图片 
     *  
     * @param view 
     */  
    private void recycleBackgroundBitmap(View view) {  
        BitmapDrawable bd = (BitmapDrawable) view.getBackground();  
           
        // The background is cleared before recycling, so the view stops referencing the bitmap
        // that is about to be freed.
        view.setBackgroundResource(0);  
        if (bd != null) {  
            //回收该图片占用的内存空间  
            bd.setCallback(null);  
            bd.getBitmap().recycle();  
            
        }  
    }  
	
	@Override
	public void onDestroy() {  
	    super.onDestroy();  
	}

	
	/**
	 * Reads this package's versionCode from PackageManager. getPackageInfo throws
	 * NameNotFoundException, which checkVersion catches.
	 */
	private int getVersionCode() throws Exception{  
        // 获取packageManager的实例  
        PackageManager packageManager = getPackageManager();  
        PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(),0);  
        return packInfo.versionCode;  
	}

	private void requestPermissions(){
		// Uses request code 100. The outcome comes back through onRequestPermissionsResult, which
		// forwards it to the library.
		AndPermission.with(this)
				.requestCode(100)
				.rationale(rationaleListener)
				.permission(permissions)
				.send();

	}

	@Override
	public void onSucceed(int requestCode) {
		L.l("=======onSucceed=====");

		checkVersion();

		UpdateManager.checkUpdate(this);

	}

	@Override
	public void onFailed(int requestCode) {
		L.l("=======onFailed=====");
		// If the system would still show a rationale, meaning the user has not chosen "don't ask
		// again", the permissions are requested again. Otherwise a dialog explains the refusal and
		// then closes the activity.
		if(AndPermission.getShouldShowRationalePermissions(this, permissions)){
			requestPermissions();
		}else{
			new AlertDialog.Builder(this)
					.setTitle(getResources().getString(R.string.warm_info))
					.setMessage(getResources().getString(R.string.reject_no_ask))
					.setPositiveButton(getResources().getString(R.string.i_know), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
							finish();
						}
					}).show();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		L.l("=========1===onRequestPermissionsResult=====permission");
		// The library turns the raw result into a call to onSucceed or onFailed on this activity.
		AndPermission.onRequestPermissionsResult(this,requestCode,permissions,grantResults,this);

	}

}
