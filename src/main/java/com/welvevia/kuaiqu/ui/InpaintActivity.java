/*
 * Runs the watermark-removal screen: the user picks a picture, paints a mask on
 * PaintMatMaskDrawView, runs the processing step, then saves the result. The static block loads
 * OpenCV, and then the native repaint_bitmap library that backs FindFeatures. Saving runs
 * pressSaveMat on a worker thread and reports through mSaveHandler, which shows and dismisses a
 * progress dialog on the main thread. Saves are counted in KuaiquConfig: after the trial count is
 * used up, saving needs the stored comment flag, and without it the rating dialog is shown
 * instead.
 */
package com.welvevia.kuaiqu.ui;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Toast;

import com.syvolin.manager.LoginUserManager;
import com.syvolin.manager.RulesAccessManager;
import com.syvolin.utils.SecurityUtil;
import com.dordenor.xiaodaomuyu.utils.MyCatchException;
import com.welvevia.kuaiqu.data.AllConstanceData;
import com.dordenor.xiaodaomuyu.data.GetImageFolderSingleInstance;
import com.welvevia.kuaiqu.utils.KuaiquConfig;
import com.welvevia.kuaiqu.view.AbstractDrawView;
import com.dordenor.xiaodaomuyu.camera.view.AppQuitDialog;
import com.welvevia.kuaiqu.view.PaintMatMaskDrawView;
import com.welvevia.kuaiqu.view.WaitingProgressDialog;

import org.opencv.android.OpenCVLoader;

public class InpaintActivity extends MyCatchException {

	static {
	// The native library is loaded only when initDebug succeeds; otherwise FindFeatures stays
	// unlinked and calling it would throw UnsatisfiedLinkError.
	if (!OpenCVLoader.initDebug()) {
	} else {
	System.loadLibrary("repaint_bitmap");
	}
}
	private PaintMatMaskDrawView mPaintMatMaskDrawView;                      
	private Button mPressDealButton;
	private Button mSelectPictureButton;
	private Button mSaveButton;
	private Button mBackButton;
	private SeekBar mPensizeSeekBar;
	private Button   mPensizeButton;

	
	private Dialog waitingProgresDialog;
	/**
	 * Message codes for mSaveHandler; they only need to be distinct from each other.
	 */
	private int Begin=0;
	private int Success=1;
	private int Error=2;
	
	/**
	 * Request code passed to startActivityForResult and matched again in onActivityResult.
	 */
	private int LOAD_FROM_GALLERY=11; //打开相册
	/**
	 * Shared by showDialog and showCommentDialog; every button handler dismisses it and sets it
	 * back to null, so only one of these dialogs is tracked at a time.
	 */
	private Dialog dialog = null; //AppQuitDialog dialog

	
	protected void showDialog() {
		
		AppQuitDialog.Builder myBuilder=new AppQuitDialog.Builder(this);
		
		myBuilder.setTitle(getResources().getString(R.string.warm_title));
		myBuilder.setMessage(getResources().getString(R.string.warm_message));
		
		// Add the buttons
		myBuilder.setBackButton(getResources().getString(R.string.warm_cancel), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface arg0, int arg1) {

				dialog.dismiss();
				dialog = null;
			}						
		});
				
		dialog = myBuilder.createQuitDialog();		
		dialog.show();
	}
	
	protected void showCommentDialog() {
		
		AppQuitDialog.Builder myBuilder=new AppQuitDialog.Builder(this);
		
		myBuilder.setTitle(getResources().getString(R.string.comment_title));
		myBuilder.setMessage(getResources().getString(R.string.comment_message));
		
		// Add the buttons
		myBuilder.setBackButton(getResources().getString(R.string.comment_sure), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				
				// The flag is stored before the store app is launched, so later saves go through
				// even if no market app is installed and the toast below is shown.
				KuaiquConfig.setInpaintComment(InpaintActivity.this, 1);

				dialog.dismiss();
				dialog = null;
				
				try {
					Intent viewIntent = new Intent("android.intent.action.VIEW",
									Uri.parse("market://details?id=com.welvevia.kuaiqu.ui"));
								startActivity(viewIntent);
					 } catch (ActivityNotFoundException e) {
						 Toast.makeText(getApplicationContext(),
								 R.string.no_market_installed, Toast.LENGTH_SHORT)
								 .show();
					 }
			}							
		});
		
		myBuilder.setConfirmButton(getResources().getString(R.string.comment_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				dialog.dismiss();
				dialog = null;
			}
		});
		
		dialog = myBuilder.createQuitDialog();		
		dialog.show();
		}

	
	private void saveBitmap (final String dirpath)
	{
		// pressSaveMat runs off the main thread so the UI is not blocked while the image is
		// written.
		Thread thread=new Thread(new Runnable() {
			@Override
			public void run() {				
				// Begin is sent first from the same thread, so the handler always creates
				// waitingProgresDialog before a Success or Error message dismisses it.
				InpaintActivity.this.mSaveHandler.sendEmptyMessage(Begin);
				boolean tag=mPaintMatMaskDrawView.pressSaveMat(dirpath);
				if(tag)
				{
					InpaintActivity.this.mSaveHandler.sendEmptyMessage(Success);
				}
				else {
					InpaintActivity.this.mSaveHandler.sendEmptyMessage(Error);
				}
			}
		});
		thread.start();
		
	}
	/**
	 * Created during field initialisation on the main thread, so this no-argument Handler delivers
	 * the worker's messages to the main looper.
	 */
	private Handler mSaveHandler=new Handler()
	{
		public void handleMessage(Message msg) {
			if(msg.what==Begin)
			{
				waitingProgresDialog=WaitingProgressDialog.createWaitingProgressDialog(InpaintActivity.this,"正在保存，请稍等!");
				waitingProgresDialog.show();							
			}
			else if(msg.what==Success)
			{
				waitingProgresDialog.dismiss();
				Toast.makeText(InpaintActivity.this, "保存成功！", Toast.LENGTH_SHORT).show();
				GetImageFolderSingleInstance.Instance(InpaintActivity.this).flashInit();
			}
			else if(msg.what==Error)
			{
				waitingProgresDialog.dismiss();
				Toast.makeText(InpaintActivity.this, "保存失败！", Toast.LENGTH_SHORT).show();
			}
			super.handleMessage(msg);
		};
	};

	SeekBar.OnSeekBarChangeListener mPenSizeListener=new SeekBar.OnSeekBarChangeListener() {
		
		// Holds the last progress value so onStopTrackingTouch can report and reapply the final
		// size.
		int current=0;
		
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {

			
			Toast.makeText(getApplicationContext(), ""+current, Toast.LENGTH_SHORT).show();
			mPaintMatMaskDrawView.setPenSize(current);
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			
			
		}
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			
			current=progress;
			mPaintMatMaskDrawView.setPenSize(current);					
		}
	};
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Re-sends the view's size on every focus change, because width and height are still 0
		// during onCreate before layout has run.
		mPaintMatMaskDrawView.setViewWidthHeight(mPaintMatMaskDrawView.getWidth(), mPaintMatMaskDrawView.getHeight());
	}
	@Override
	public void onCreate(Bundle save)
	{
		super.onCreate(save);
		setContentView(R.layout.inpaint_main_activity);
		
		mPaintMatMaskDrawView=(PaintMatMaskDrawView)findViewById(R.id.paintMat);	
		
		mPressDealButton=(Button)findViewById(R.id.sure);
		mBackButton=(Button)findViewById(R.id.back_inpaint);	
		mSaveButton=(Button)findViewById(R.id.save_inpaint);
		mSelectPictureButton=(Button)findViewById(R.id.select_picture_inpaint);
		mPensizeSeekBar=(SeekBar)findViewById(R.id.pensize_seekbar);
		
		mPensizeSeekBar.setOnSeekBarChangeListener(mPenSizeListener);

		mPensizeButton=(Button)findViewById(R.id.penSize);

		// The listener is already attached, so this call can fire onProgressChanged and push the
		// view's current pen size straight back to it.
		mPensizeSeekBar.setProgress(mPaintMatMaskDrawView.getPenSize());
		
		mPensizeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {

				
				if(mPensizeSeekBar.getVisibility()==View.INVISIBLE)
				{
					mPensizeSeekBar.setVisibility(View.VISIBLE);
				}
				else
				{
					mPensizeSeekBar.setVisibility(View.INVISIBLE);
				}
			}
		});
		
		mBackButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {

				finish();
			}
		});
		
		mSaveButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				// For example, if MAX_SAVE_VIDEO_COUNT were 3 and the stored count 0, the toast
				// says this is use 1, the save starts and the count becomes 1; once the count
				// reaches 3 the comment flag decides.
				if (KuaiquConfig.getInpaintSaveCount(InpaintActivity.this) < KuaiquConfig.MAX_SAVE_VIDEO_COUNT) {
					
					int count = KuaiquConfig.getInpaintSaveCount(InpaintActivity.this) + 1;
					Toast.makeText(InpaintActivity.this,
							"您有" + KuaiquConfig.MAX_SAVE_VIDEO_COUNT + "次去图片水印机会，这是第" + count + "次试用", Toast.LENGTH_SHORT).show();
					
					saveBitmap(AllConstanceData.SavePath);
					// The count goes up as soon as the save is started, whether or not
					// pressSaveMat later succeeds.
					KuaiquConfig.setInpaintSaveCount(InpaintActivity.this,  KuaiquConfig.getInpaintSaveCount(InpaintActivity.this) + 1);
				} else {

					if (KuaiquConfig.getInpaintComment(InpaintActivity.this)) {
						saveBitmap(AllConstanceData.SavePath);	
					} else {
						showCommentDialog();
					}
				} 
			}
		});
		
		mPressDealButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {

				mPaintMatMaskDrawView.pressDealMat();
			}
		});
		
		mSelectPictureButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0) {
			
				Intent intent = new Intent(InpaintActivity.this, SelectOriginalPictruesActivity.class);
				intent.putExtra("actvity_tag", "inpaint_activity");
				startActivityForResult(intent, LOAD_FROM_GALLERY);
			}
		});
	
		int count = KuaiquConfig.getInpaintOpenTime(this);
		// If the stored count starts at 0, the warning dialog appears on the first four openings
		// (counts 0 to 3) and never after that.
		if (count <= 3) {
			KuaiquConfig.setInpaintOpenTime(this, count+1);
			showDialog();
		}
		
	}
	/**
	 * Checks login, then VIP status, then the rules string decrypted with the user's web token;
	 * the first failing check shows its own toast, and true is returned only when all three pass.
	 */
	private boolean adjustUserRules()
	{
		boolean tag=false;
		if(!LoginUserManager.isLogin())
		{
			Toast.makeText(this, R.string.need_to_login, Toast.LENGTH_SHORT).show();
		}
		else if(!LoginUserManager.isVIP())
		{
			Toast.makeText(this, R.string.need_to_vip, Toast.LENGTH_SHORT).show();
		}
		else if(!RulesAccessManager.hasVipVideoWatermark(
				SecurityUtil.decrypt(LoginUserManager.getLogingUser().getRules(), 
						LoginUserManager.getLogingUser().getWebToken())))
		{
			Toast.makeText(this, R.string.need_to_vip_rules, Toast.LENGTH_SHORT).show();
		}
		else {
			tag=true;
		}
		return tag;
	}

	/* 加载相册返回后的图片处理 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (data != null) {
			// The result code must be exactly 1, not Activity.RESULT_OK (-1); any other code, or a
			// null intent, leaves the picture unchanged.
			if ((requestCode == LOAD_FROM_GALLERY && resultCode == 1)) {
				String pictruePath = data.getStringExtra("image_path");
				if (pictruePath != null) {
					// BitmapFactory.decodeFile returns null when the file cannot be decoded, and
					// that null is passed to the view as it is.
					mPaintMatMaskDrawView.setBackgroundBitmap(BitmapFactory.decodeFile(pictruePath), AbstractDrawView.SHOW_TYPE.SCALE, AbstractDrawView.POSITION.CENTER_CENTER);
				}
			}
		}
	}
	
	/**
	 * Receives the native addresses of two OpenCV Mats; the implementation lives in
	 * repaint_bitmap.
	 */
	public native void FindFeatures(long matAddr,long maskaAddr);
	
}
