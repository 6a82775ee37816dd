/*
 * Main menu screen that sends taps to the feature screens, shows the user's avatar, and handles
 * update checks, sharing and quitting. onCreate binds the views, gives each one a click listener,
 * syncs feedback, registers the update listener and restores the saved login. Both onResume and
 * the login callback call updateTitle, which posts a bitmap to mHandler so the avatar view is only
 * changed on the UI thread. The avatar it keeps in userTitleImage is later drawn into the share
 * picture by sharePromotePicture. Both the quit dialog and the popup's exit clear the sticker and
 * template managers before finishing.
 */
package com.dordenor.xiaodaomuyu.activity;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.syvolin.manager.AgentManager;
import com.syvolin.manager.LoginUserManager;
import com.syvolin.manager.StickManager;
import com.syvolin.manager.TemplateManager;
import com.syvolin.model.WeixinUser;
import com.syvolin.qrc.QRCode;
import com.dordenor.xiaodaomuyu.R;
import com.dordenor.xiaodaomuyu.camera.view.AppQuitDialog;
import com.dordenor.xiaodaomuyu.data.AllConstanceData;
import com.dordenor.xiaodaomuyu.ui.view.CircleImageView;
import com.dordenor.xiaodaomuyu.utils.DpiHelper;
import com.dordenor.xiaodaomuyu.utils.ImageUtil;
import com.dordenor.xiaodaomuyu.utils.MyAssetUtil;
import com.dordenor.xiaodaomuyu.utils.WeChatShareUtil;
import com.umeng.fb.FeedbackAgent;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Random;

public class MenuMainActivity extends BaseCGEActivity{
	private RelativeLayout remove_watermark_button;
	private RelativeLayout add_watermark_button;
	private RelativeLayout crop_video_button;
	private RelativeLayout filter_video_button;
	
	private ImageView mImageView;
	
	private Button shareButton;
	private Button aboutmeButton;
	private Button dojo_button;
	private Button dianzan_button;
	private Button first_page_button;
	private Button kuaiqu_button;
	
	private Button bottom_user;
	private ImageButton userImageButton;
	private Button bottom_camera;
	private Button bottom_pictures;
	private CircleImageView userCircleImageView;
	
	/**
	 * Created on the first user-button tap and reused after that; later taps on the same button
	 * show or hide it.
	 */
	private PopupWindow popupWindow;
	private long exitTime = 0;
	
	private FeedbackAgent mUmengFeedBack = null;
	/**
	 * Holds the quit dialog currently open, so the next showDialog call can dismiss it before
	 * building a new one.
	 */
	private Dialog dialog = null;
	/**
	 * Message codes for mHandler: code 1 carries the avatar Bitmap in obj, code 2 carries nothing
	 * and selects the built-in default image.
	 */
	private static int UPDATE_TITLE_IMG = 1;
	private static int UPDATE_TITLE_IMAGE_DEFAULT = 2;
	/**
	 * Last avatar received from the worker thread. It is null until one arrives, and it is passed
	 * to drawStringToBitmap when the share picture is composed.
	 */
	private Bitmap userTitleImage = null;
	
	/**
	 * This handler is created during construction on the UI thread. Messages from the worker
	 * thread in updateTitle are therefore handled on that thread.
	 */
	private Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			if(msg.what == UPDATE_TITLE_IMG){
				// Keeping the bitmap here lets sharePromotePicture reuse it. If sharing happens
				// before the thread delivers it, null is passed instead.
				userTitleImage = (Bitmap)msg.obj;
				userCircleImageView.setImageBitmap(userTitleImage);
				
			}else if(msg.what == UPDATE_TITLE_IMAGE_DEFAULT){
				
				// The default image is decoded from resources again each time this message
				// arrives.
				userCircleImageView.setImageBitmap(
						BitmapFactory.decodeResource(getResources(), R.drawable.user_img));
			}
		}
		
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_menu_main);
		
		remove_watermark_button = (RelativeLayout)findViewById(R.id.remove_watermark_button);
		add_watermark_button = (RelativeLayout)findViewById(R.id.add_watermark_button);
		crop_video_button = (RelativeLayout)findViewById(R.id.crop_video_button);
		filter_video_button = (RelativeLayout)findViewById(R.id.filter_video_button);
		
		mImageView = (ImageView)findViewById(R.id.background_view);
		
		shareButton = (Button)findViewById(R.id.share_app);
		dojo_button = (Button)findViewById(R.id.dao_chang);
		aboutmeButton = (Button)findViewById(R.id.about_me);
		
		bottom_user = (Button)findViewById(R.id.bottom_user);
		userImageButton = (ImageButton)findViewById(R.id.user_button);
		bottom_camera = (Button)findViewById(R.id.bottom_camera);
		bottom_pictures = (Button)findViewById(R.id.bottom_pictures);
		userCircleImageView = (CircleImageView)findViewById(R.id.profile_image);
		
		// Every view gets its own MyClickListener instance. The listener holds no state and picks
		// its action from the view id, so one instance per view behaves the same as a shared one.
		remove_watermark_button.setOnClickListener(new MyClickListener());
		add_watermark_button.setOnClickListener(new MyClickListener());
		crop_video_button.setOnClickListener(new MyClickListener());
		filter_video_button.setOnClickListener(new MyClickListener());
		bottom_user.setOnClickListener(new MyClickListener());
		userImageButton.setOnClickListener(new MyClickListener());
		bottom_camera.setOnClickListener(new MyClickListener());
		bottom_pictures.setOnClickListener(new MyClickListener());
		aboutmeButton.setOnClickListener(new MyClickListener());
		dojo_button.setOnClickListener(new MyClickListener());
		shareButton.setOnClickListener(new MyClickListener());
		// onClickPosition(0) uses this agent, so that method must not be called with 0 before
		// onCreate reaches this line.
		mUmengFeedBack = new FeedbackAgent(this);
		mUmengFeedBack.sync();
		// Result 0 opens the update dialog. Results 1 and 3 are passed to onClickPosition to show
		// the "latest version" or "timed out" toast. Any other result is ignored.
		UmengUpdateAgent.setUpdateListener(new UmengUpdateListener(){

			@Override
			public void onUpdateReturned(int updateInfo,
					UpdateResponse updateResponse) {
				// 0: update available, 1: already latest, 3: timed out
				switch (updateInfo) {
		        case 0: 
		            UmengUpdateAgent.showUpdateDialog(MenuMainActivity.this, updateResponse);
		            break;
		        case 1: 
		        	onClickPosition(1);
		            break;
		        case 3: 
		        	onClickPosition(3);
		            break;
		
		        default:
		            break;
				}
				
			}
			
		});
		
		// This runs last so that the views used by updateTitle are already bound when its callback
		// fires.
		initUserLogin();
	}
	
	/**
	 * The saved user is restored by LoginUserManager. In the Weixin branch the title is refreshed
	 * only after the background validation succeeds.
	 */
	public void initUserLogin(){
		LoginUserManager.initUserLogin(this, new Runnable() {
			@Override
			public void run() {
				updateTitle();
			}
		});
	}
	
	private void updateTitle(){
		
		// A logged-in user who is not a WeixinUser gets no message at all, so the avatar view
		// keeps whatever it last showed.
		if(LoginUserManager.isLogin()){

			if(LoginUserManager.getLogingUser() instanceof WeixinUser){
				
				// The head image is fetched on a new thread and only the handler touches the view.
				// Every call, including each onResume, starts another thread.
				new Thread(new Runnable(){

					@Override
					public void run() {
						Bitmap headImgBitmap = WeixinUser.Instance().getHeadImgBitmap();
						// When the fetch returns null nothing is posted, and the previous image
						// stays.
						if(headImgBitmap != null){
							Message msg = new Message();
							msg.obj = headImgBitmap;
							msg.what = UPDATE_TITLE_IMG;
							mHandler.sendMessage(msg);
						}
					} }).start();
			}

		}else{
			// When logged out, the handler is asked to show the default image.
			Message msg = new Message();
			msg.what = UPDATE_TITLE_IMAGE_DEFAULT;
			mHandler.sendMessage(msg);
		}
	}
	
	@Override
	public void onResume(){
		super.onResume();
		updateTitle();
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		
		// The background bitmap is released when the screen is destroyed.
		recycleViewBackgroundBimap(mImageView);
	}
	
	private void recycleViewBackgroundBimap(View v){
		// The background must be a BitmapDrawable or null; any other drawable type makes this cast
		// throw.
		BitmapDrawable bd = (BitmapDrawable) v.getBackground();
		// The background is detached before its bitmap is recycled, so the view no longer draws a
		// recycled bitmap.
		v.setBackgroundResource(0);
		if(bd != null){
			// Clearing the callback drops the drawable's reference to the view.
			bd.setCallback(null);
			bd.getBitmap().recycle();
		}
	}
	
	public void showMenuPopupWindow(Context mContext,View parentView)
	{
		// Builds the menu popup. The gushi button is hidden here, so its listener below is never
		// reached through the UI.
		View contentView  = LayoutInflater.from(mContext).inflate(R.layout.popup_window_menu, null);
		Button qingbao = (Button)contentView.findViewById(R.id.qingbao);
		Button shengji = (Button)contentView.findViewById(R.id.shengji);
		Button gushi = (Button)contentView.findViewById(R.id.gushi);
		gushi.setVisibility(View.GONE);
		// The button with id shuoming is held in shezhi and opens FontManagerActivity.
		Button shezhi = (Button)contentView.findViewById(R.id.shuoming);
		Button exitapp = (Button)contentView.findViewById(R.id.exitapp);
		
		qingbao.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Each menu action closes the popup before it acts, so the popup is not still open
				// when the user returns.
				if (popupWindow.isShowing() && popupWindow != null) { 
					popupWindow.dismiss(); 
		        }
				Intent intent = new Intent(MenuMainActivity.this,AboutAgentAppActivity.class);
				startActivity(intent);
			}
		});
		
		shezhi.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				if (popupWindow.isShowing() && popupWindow != null) { 
					popupWindow.dismiss(); 
		        }
				Intent intent = new Intent(MenuMainActivity.this,FontManagerActivity.class);
				startActivity(intent);
			}
		});
		
		shengji.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				if (popupWindow.isShowing() && popupWindow != null) { 
					popupWindow.dismiss(); 
		        }
				// Starts a manual update check from the menu.
				UmengUpdateAgent.forceUpdate(MenuMainActivity.this);
			}
		});
		
		gushi.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				if (popupWindow.isShowing() && popupWindow != null) { 
					popupWindow.dismiss(); 
		        }
				Intent intent = new Intent(MenuMainActivity.this,AboutAppActivity.class);
				startActivity(intent);
			}
		});
		
		exitapp.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				exit();
			}
		});
		
		// Passing true makes the popup focusable, so it takes key and touch focus while it is
		// shown.
		popupWindow = new PopupWindow(contentView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,true);
		popupWindow.setTouchable(true);
		// Returning false leaves every touch to the popup's normal handling.
		popupWindow.setTouchInterceptor(new View.OnTouchListener()
		{
		
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
		 
			    return false;
			}
		});
		// With a background drawable set and focus enabled, a touch outside the popup or the back
		// key dismisses it.
		popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.menu_bg));
		// The popup is centred in the window that holds parentView, with no offset.
		popupWindow.showAtLocation(parentView, Gravity.CENTER, 0, 0);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back shows the quit dialog (share or rate, and exit).
		if (keyCode == KeyEvent.KEYCODE_BACK ) {
			showDialog();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	public void exit()
	{
		// Both managers are cleared before finish, the same cleanup the dialog's exit button does.
		StickManager.Instance(this).clearStickManager();
		TemplateManager.Instance(this).clearTemplateManager();
        finish();
	}
	
	protected void showDialog() {
		String[] strarray = {getResources().getString(R.string.dialog_msg), 
				getResources().getString(R.string.dialog_msg1),
				getResources().getString(R.string.dialog_msg2),
				getResources().getString(R.string.dialog_msg3)};
		Random rand = new Random();
		// Picks one of the four messages at random, so index is in the range 0 to 3.
		int index = rand.nextInt(strarray.length);
		// Closing the old dialog stops repeated back presses from stacking several dialogs.
		if (dialog != null) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			dialog = null;
		}
		// number is 0 for index 0 or 2 and 1 for index 1 or 3. For example, index 2 with a
		// logged-in user gives a share button, while index 3 gives the button that opens the store
		// page.
		final int number = index % 2;
		AppQuitDialog.Builder myBuilder = new AppQuitDialog.Builder(this);

		myBuilder.setTitle(getResources().getString(R.string.dialog_title));
		myBuilder.setMessage(strarray[index]);
		// The label and the click action test the same condition, so the button text always
		// matches what the button does.
		myBuilder.setBackButton(number != 1 &&LoginUserManager.isLogin() ?getResources().getString(R.string.share_back):getResources().getString(R.string.dialog_back), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (number != 1&&LoginUserManager.isLogin()) {
					sharePromotePicture();
				} else {
					try {
						// If no app can handle the market URI, an ActivityNotFoundException is
						// thrown and a toast is shown instead.
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.dordenor.xiaodaomuyu"));
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_market_installed, Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		
		
		myBuilder.setConfirmButton(getResources().getString(R.string.dialog_exit), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The click parameter named dialog hides the field, so the field is reached
				// through MenuMainActivity.this.
				if (MenuMainActivity.this.dialog != null && MenuMainActivity.this.dialog.isShowing()) {
					MenuMainActivity.this.dialog.dismiss();
					MenuMainActivity.this.dialog = null;
				}
				if (popupWindow != null && popupWindow.isShowing()) { 
					popupWindow.dismiss(); 
		        }
				StickManager.Instance(MenuMainActivity.this).clearStickManager();
				TemplateManager.Instance(MenuMainActivity.this).clearTemplateManager();
		        finish();
			}
		});
		dialog = myBuilder.create();
		dialog.show();
	}
	

	/**
	 * Only positions 0, 1 and 3 do anything; any other value is ignored. Position 1 shows the
	 * latestversion text followed by version_name.
	 */
	public void onClickPosition(int position) {
		if (position == 0) {
			mUmengFeedBack.startFeedbackActivity();
		} else if (position == 1){
			Toast.makeText(this, 
					getResources().getString(R.string.latestversion)+getResources().getString(R.string.version_name), 
					Toast.LENGTH_SHORT).show();
		} else if (position == 3){			
			Toast.makeText(this, 
					getResources().getString(R.string.time_out), 
					Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * This copies the assets' app_info files (share_it_all.jpg among them) under the app's
	 * external files directory first, as MainTabActivity's start does. A missing file shows
	 * "error!", and a missing directory does nothing. Only Weixin users reach the share
	 * dialog; other logged-in users get nothing.
	 */
	private void sharePromotePicture(){
		// getExternalFilesDir returns null when external storage is unavailable, and then the
		// whole method does nothing.
		File mAppDirectory = getExternalFilesDir(null);
		if(mAppDirectory != null){
			try {
				// A failed copy is only logged; the file-existence check below decides what
				// happens next.
				new MyAssetUtil(this).copy();
			} catch (IOException e) {
				e.printStackTrace();
			}
			File file = null;
			file = new File(mAppDirectory,"app_info/share_it_all.jpg");
			FileInputStream ins = null;
			if(file.exists()){
				try {
					ins = new FileInputStream(file);
					Bitmap bit = BitmapFactory.decodeStream(ins);
					if(LoginUserManager.getLogingUser() instanceof WeixinUser){
						// Builds a QR code 500 pixels in size from the promote URL, which depends
						// on the channel read from the manifest meta-data.
						Bitmap ORCBitmap = QRCode.createQRCode(AgentManager.getAgentPromoteUrl(getUmengChanel(MenuMainActivity.this)), 500);
						// Draws the nickname text in black at size 20, scaled by the screen dpi,
						// together with the cached avatar and the QR code, onto the asset picture.
						Bitmap bit1 = ImageUtil.drawStringToBitmap(bit, "我是"+((WeixinUser)LoginUserManager.getLogingUser()).getNickname(), 
								Color.BLACK, 20, DpiHelper.getDpi(MenuMainActivity.this), userTitleImage, ORCBitmap);
						
						// The composed picture is saved under TemplatePath, and that saved file's
						// URI is passed to the share dialog together with the bitmap.
						ImageUtil.saveImgsAndOutNORecycle(bit1, AllConstanceData.TemplatePath, "share_it_all.jpg");
						File file1 = new File(AllConstanceData.TemplatePath
								+ File.separator + "share_it_all.jpg");
						Uri uri = Uri.fromFile(file1);
						WeChatShareUtil.showShareDialog(this, 
								this.getResources().getString(R.string.share_recomment), bit1, uri);
					}

				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				
			}else {
				Toast.makeText(this, "error!", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Reads the UMENG_CHANNEL meta-data value. Any exception, including a missing meta-data
	 * bundle, is caught and an empty string is returned.
	 */
	public String getUmengChanel(Context mContext) {
		String msg="";
		try {
			ApplicationInfo info = mContext.getPackageManager()
					.getApplicationInfo(getPackageName(),
							PackageManager.GET_META_DATA);
			msg = info.metaData.getString("UMENG_CHANNEL");
		} catch (Exception e) {
		}
		return msg;
	}
	
	private void startImgsFileListActivity(){
		Intent intent = new Intent(MenuMainActivity.this,AblumActivity.class);
		startActivity(intent);
	}
	
	/**
	 * Chooses the action by comparing the clicked view's id with each known id in turn.
	 */
	class MyClickListener implements android.view.View.OnClickListener {

		@Override
		public void onClick(View v) {
			if(v.getId()==R.id.share_app){
				// Sharing requires a login because the picture uses the user's nickname and
				// avatar.
				if(LoginUserManager.isLogin()){
					sharePromotePicture();
				}else {
					Toast.makeText(MenuMainActivity.this, "您没登录，请先登录才能获取您的昵称和头像，谢谢!", Toast.LENGTH_LONG).show();
				}
			}else if(v.getId()==R.id.remove_watermark_button){
				System.gc();
				Intent intent = new Intent(MenuMainActivity.this,MainRepaintVideoActivity.class);
				startActivity(intent);
			}else if(v.getId()==R.id.add_watermark_button){
				Intent intent = new Intent(MenuMainActivity.this,VideoMainActivity.class);
				startActivity(intent);
			}else if(v.getId()==R.id.crop_video_button){
				Intent intent = new Intent(MenuMainActivity.this,CropVideoActivity.class);
				startActivity(intent);
			}else if(v.getId()==R.id.filter_video_button){
				Intent intent = new Intent(MenuMainActivity.this,TakePhotoActivity.class);
				startActivity(intent);
			}else if(v.getId()==R.id.about_me){
				Intent intent = new Intent(MenuMainActivity.this,AboutMeActivity.class);
				startActivity(intent);
			}else if(v.getId()==R.id.user_button){
				// The first tap creates and shows the popup; later taps hide it if it is showing
				// and show it again if it is not.
				if(popupWindow == null)
				{
					showMenuPopupWindow(MenuMainActivity.this,findViewById(R.id.bottom_user));
				}else{
					if (popupWindow.isShowing() && popupWindow != null) { 
						popupWindow.dismiss(); 
			        }else{
			        	// The popup is shown again anchored to bottom_user, the same view used
			        	// when it was first created.
			        	popupWindow.showAtLocation((View) findViewById(R.id.bottom_user), Gravity.CENTER, 0, 0);
			        }
				}
			}else if(v.getId()==R.id.bottom_camera){
				Intent intent = new Intent(MenuMainActivity.this,CameraActivity.class);
				startActivity(intent);
			}else if(v.getId()==R.id.bottom_pictures){
				startImgsFileListActivity();
			}else if(v.getId()==R.id.dao_chang){
				Intent intent = new Intent(MenuMainActivity.this,MainRepaintVideoActivity.class);
				startActivity(intent);
			}else if(v.getId()==R.id.first_page){
				Intent intent = new Intent(MenuMainActivity.this,CameraActivity.class);
				startActivity(intent);
			}
		}
	   
	 }
}
