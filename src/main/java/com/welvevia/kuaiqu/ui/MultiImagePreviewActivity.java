/*
 * Pages through a list of image paths or URLs received from the caller, shows the position as
 * "n/total", and returns the possibly shortened list as the result. onCreate reads the list from
 * the "All_Select" bundle and builds the pager adapter on it. mHandler redraws the counter
 * whenever the page or the list changes, and finishes the activity once the list is empty. When
 * the bundle's "From" value is "showBaidu", the delete button becomes a download button. That
 * button passes a login, VIP and rules check, then saveBitmap downloads the current image on a
 * worker thread and reports begin, success or error through mSaveHandler.
 */
package com.welvevia.kuaiqu.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.syvolin.manager.LoginUserManager;
import com.syvolin.manager.RulesAccessManager;
import com.syvolin.utils.SecurityUtil;
import com.welvevia.kuaiqu.data.AllConstanceData;
import com.dordenor.xiaodaomuyu.data.GetImageFolderSingleInstance;
import com.welvevia.kuaiqu.utils.DownloadImgUtils;
import com.welvevia.kuaiqu.utils.ImageUtils;
import com.dordenor.xiaodaomuyu.utils.MyTimeUtils;
import com.welvevia.kuaiqu.view.ShowPicturePager;
import com.welvevia.kuaiqu.view.WaitingProgressDialog;

import java.io.File;
import java.util.ArrayList;

public class MultiImagePreviewActivity extends Activity {
	
	
	/**
	 * Index of the page on screen. The page listener sets it, and the delete, save and counter
	 * code read it, so it must stay within bmpStr's bounds.
	 */
	private int count;// current position
	// share with other activity
	public ArrayList<String> bmpStr = new ArrayList<String>();// selected images

	// WIDGETS

	TextView tvImageNum;
	Button btnConfirm;
	Button mDeleteButton;

	// VIEW PAGER
	private ShowPicturePager pager;
	private ShowPicturePager.ViewPagerAdapter adapter;
	
	
	/**
	 * Message 1 redraws the counter; for example, count 2 with 5 images shows "3/5". When the list
	 * is empty it returns that empty list to the caller and finishes instead. Other message codes
	 * are ignored.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				int num = bmpStr.size();
				if(num == 0){
					
					finishActivity();
					
				}else{
					tvImageNum.setText((count + 1) + "/" + num);
				}
			}
		};
	};
	
	//loadingDialog
	private Dialog waitingProgresDialog;
	
	/**
	 * These values must stay equal to the case labels in mSaveHandler (0, 1, 2).
	 */
	private int Begin = 0;
	private int Success = 1;
	private int Error = 2;
	/**
	 * Runs on the main thread, so the save thread reaches the dialog and the toasts only through
	 * it. Message 0 creates and shows a new waiting dialog. Messages 1 and 2 dismiss the dialog
	 * created by the last 0 and show a success or failure toast.
	 */
	private Handler mSaveHandler = new Handler() {
			
			@Override
			public void handleMessage(Message msg) {
				
				switch(msg.what) {
				
					case 0:
						waitingProgresDialog = WaitingProgressDialog.createWaitingProgressDialog(MultiImagePreviewActivity.this, "正在保存，请稍等!");
						waitingProgresDialog.show();
						break;
					case 1:
						waitingProgresDialog.dismiss();
						Toast.makeText(MultiImagePreviewActivity.this, "保存成功！", Toast.LENGTH_SHORT).show();
						break;
					case 2:
						waitingProgresDialog.dismiss();
						Toast.makeText(MultiImagePreviewActivity.this, "保存失败！", Toast.LENGTH_SHORT).show();
						break;
				
				}
			
				super.handleMessage(msg);
			}	
		};
		
	/**
	 * The caller receives the current list under "Left_Select" inside a bundle stored as the extra
	 * "All", so it can tell which images were deleted.
	 */
	private void finishActivity() {
		
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putStringArrayList("Left_Select", bmpStr);
		intent.putExtra("All", bundle);

		// -1 is the value of Activity.RESULT_OK.
		setResult(-1, intent);
		// 销毁当前activity
		finish();
		
		
		
		
	}
	
	private void saveBitmap(){
		
		Thread saveThread =  new Thread(new Runnable(){

			@Override
			public void run() {
				// Posted before the blocking download starts, so the waiting dialog is on screen
				// while the worker thread waits.
				mSaveHandler.sendEmptyMessage(Begin);
				// The download runs off the main thread; only messages to mSaveHandler reach the UI.
				boolean ret = DownloadImgUtils.downloadImgByUrl(bmpStr.get(count), new File(AllConstanceData.SavePath + File.separator + getSaveFileName(bmpStr.get(count))));
				if(ret){
					// Success is posted before the media scan and the gallery re-init. The toast
					// can therefore show while those two calls still run on this worker thread.
					mSaveHandler.sendEmptyMessage(Success);
					//刷新多媒体数据库
					ImageUtils.fileScan(MultiImagePreviewActivity.this, AllConstanceData.SavePath + File.separator + getSaveFileName(bmpStr.get(count)));
					//刷新Gallery
					GetImageFolderSingleInstance.Instance(MultiImagePreviewActivity.this).flashInit();
				}else{
					mSaveHandler.sendEmptyMessage(Error);
				}
				
		 		
			}
			
		});
		saveThread.start();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}

	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageSelected(int arg0) {
			// The index is updated first; the posted message then redraws the counter with it on
			// the handler's turn.
			count = arg0;
			mHandler.sendEmptyMessage(1);

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}
	};
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_preview);

		tvImageNum = (TextView) findViewById(R.id.tv_num_of_images);
		btnConfirm = (Button) findViewById(R.id.btn_to_confirm);
		btnConfirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				finishActivity();
			}
		});
		mDeleteButton = (Button) findViewById(R.id.photo_bt_del);
		mDeleteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Removes the current entry, clears the pager's views and notifies the adapter so
				// the pages are rebuilt. The posted message then updates the counter, or finishes
				// the activity if nothing is left.
				bmpStr.remove(count);
				pager.removeAllViews();
				adapter.notifyDataSetChanged();
				mHandler.sendEmptyMessage(1);
			}
		});

		Intent intent = getIntent();
		if (intent != null) {
			Bundle bundle = intent.getBundleExtra("All_Select");
			if (bundle != null) {
				// Replaces the empty default list with the caller's list. The listener swap below
				// happens only when that list is present.
				bmpStr = bundle.getStringArrayList("AllSelected");
				if (bmpStr != null) {
					
					String from = bundle.getString("From");
					if("showBaidu".equalsIgnoreCase(from)){
						mDeleteButton.setText("下载此图");
						// Replaces the delete listener set above, so in this mode the button saves
						// the current image instead of removing it.
						mDeleteButton.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								//无保存图片的权限提示，非VIP提示，开通VIP
								if(!adjustUserRules()){
									return;
								}
								
								//保存
								saveBitmap();
								
							}
						});
					}

				}
			}
		}

		pager = (ShowPicturePager) findViewById(R.id.viewpager);
		pager.setOnPageChangeListener(pageChangeListener);
		// ViewPagerAdapter is an inner class of ShowPicturePager, so it has to be created through
		// the pager instance.
		adapter = pager.new ViewPagerAdapter(this, bmpStr); // view pager adapter
		pager.setAdapter(adapter);

		int selected = 0;
		// The preview always opens on the first image, and count is set to match before the first
		// counter update.
		pager.setCurrentItem(selected);

		count = selected;
		mHandler.sendEmptyMessage(1);

	}
	
	
	//处理当前用户的权限
	//返回true说明有权限，正常运行
	//返回false说明无权限，已提示
	private boolean adjustUserRules(){
		// The checks run in order: login, VIP, then the rules decrypted from the logged-in user's
		// data. The first check that fails shows its own toast and returns false; only passing all
		// three returns true.
		boolean ret = false;
				
		if(!LoginUserManager.isLogin()){
			Toast.makeText(MultiImagePreviewActivity.this, R.string.need_to_login, Toast.LENGTH_SHORT).show();
			ret = false;
		}else if(!LoginUserManager.isVIP()){
			Toast.makeText(MultiImagePreviewActivity.this, R.string.need_to_vip, Toast.LENGTH_SHORT).show();
			ret = false;
		}else if(!RulesAccessManager.hasVipVideoWatermark(SecurityUtil.decrypt(LoginUserManager.getLogingUser().getRules(), LoginUserManager.getLogingUser().getWebToken()))){
			Toast.makeText(MultiImagePreviewActivity.this, R.string.need_to_vip_rules, Toast.LENGTH_SHORT).show();
			ret = false;
		}else{
			ret = true;
		}
				
				
		return ret;

	}
	
	public String getSaveFileName(String url){
		// Keeps the last path segment from its last dot, dot included, ignoring any query or
		// fragment. "x/y.png" gives APP_TAG + time string + ".png". A segment with no dot gets ".jpg", as
		// the works list and the gallery show only files with an extension.
		String name = url.split("[?#]")[0];
		// For example, "a/b.png?x=1" is cut to "a/b.png" by the split, then to "b.png" here, so
		// the extension is ".png".
		name = name.substring(name.lastIndexOf('/') + 1);
		String sub = name.lastIndexOf('.') >= 0 ? name.substring(name.lastIndexOf('.')) : ".jpg";
		String ret = AllConstanceData.APP_TAG+MyTimeUtils.getNowDateString()+sub;
		return ret;
	}
	

}
