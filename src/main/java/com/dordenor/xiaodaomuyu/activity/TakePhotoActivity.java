/*
 * Camera screen that shows a live filtered preview in a CameraGLSurfaceView and takes, saves and
 * shows photos. onCreate wires every control: filter buttons, an intensity seek bar, flash, camera
 * switch, tap-to-focus and a picture-size popup. mCurrentConfig and intensity are shared by the
 * live preview and takePicture, so the saved photo uses the filter on screen. Picture and preview
 * size lists reach the popup only after a delayed handler message reads them from CameraInstance.
 * The last photo's path is kept in shared preferences so the next launch can show it again.
 */
package com.dordenor.xiaodaomuyu.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.welvevia.kuaiqu.data.AllConstanceData;
import com.welvevia.kuaiqu.ui.FinishDealActivity;
import com.dordenor.xiaodaomuyu.R;
import com.dordenor.xiaodaomuyu.camera.view.AppQuitDialog;
import com.dordenor.xiaodaomuyu.utils.FileUtils;
import com.dordenor.xiaodaomuyu.utils.SharedPreferencesUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.wysaid.camera.CameraInstance;
import org.wysaid.myUtils.ImageUtil;
import org.wysaid.myUtils.MsgUtil;
import org.wysaid.nativePort.CGENativeLibrary;
import org.wysaid.view.CameraGLSurfaceView;

public class TakePhotoActivity extends BaseCGEActivity {
	
	private CameraGLSurfaceView mCameraView;
	private String mCurrentConfig = "";
	public static final String LOG_TAG = "libCGE_java";
	
	//底部控件
	private LinearLayout mTakePicBtn;//拍照按钮
	
    private LinearLayout mFilterButton;
	private RelativeLayout mFilterLayout; //特效图标布局
	private RelativeLayout mHaveButton;//完成按钮
	
	private ImageView mThunbnailView;
	private ImageView mHavePicImageView;
	
	//顶部控件
	private RelativeLayout mTopTitleLayout;
	private Button flashBtn;
	
	private final double SCREEN_SIZE_3_4 = 0.75;
	private final double SCREEN_SIZE_1_1 = 1.00;
	private ImageView mSizeSizeImageView;
	private ArrayList<String> pictureSizeStringList;
	private List<Size > pictureSizeList;
	private List<Size > previewSizeList;
	private PopupWindow settingPopupWindow;
	
	//filter
	public static TakePhotoActivity mCurrentInstance = null;
	private float intensity = 1.0f;
	
	/**
	 * Message codes for mHandler: one for a saved photo, one for reading the camera's supported
	 * sizes.
	 */
	private final int HAVE_DEAL_PICTURE_SUCCESS = 0x01;
	private final int GET_CAMERA_SURPPORT_SIZE = 0x02;
	/**
	 * Created on the thread that runs the activity, so its messages are handled there;
	 * takePictureOK passes its bitmap through it before touching mHavePicImageView.
	 */
	private Handler mHandler = new Handler()
	{

		@Override
		public void handleMessage(Message msg)
		{
			if (msg.what == HAVE_DEAL_PICTURE_SUCCESS)
			{
				mHavePicImageView.setImageBitmap((Bitmap) msg.obj);
				showText("\u62cd\u7167\u5904\u7406\u4fdd\u5b58\u6210\u529f!");
			}
			else if(msg.what == GET_CAMERA_SURPPORT_SIZE) {
				// The three lists are read at the same moment, so index i in the string list is
				// meant to match index i in the picture size list; lvLis relies on that.
				pictureSizeStringList = CameraInstance.getInstance().getAllSupportedSizeListString();
				pictureSizeList = CameraInstance.getInstance().getAllSupportedPictureSize();
				previewSizeList = CameraInstance.getInstance().getAllSupportedPreviewSize();
			}
		}
	};
	
	
    private SeekBar seekBar;
    
    private Button backButton;
    private Button switchBtn;
    
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_take_photo);
          
        
        mTakePicBtn = (LinearLayout) findViewById(R.id.takePicBtn);
        mCameraView = (CameraGLSurfaceView) findViewById(R.id.myGLSurfaceView);
        
        // The surface is placed above the window so the preview shows over the layout background.
        mCameraView.presetCameraForward(true);
        mCameraView.setZOrderOnTop(true); 
        mCameraView.setZOrderMediaOverlay(true); 
        mCameraView.setFilterWithConfig(mCurrentConfig);
		
        seekBar = (SeekBar)findViewById(R.id.seekBar);
        
        mTopTitleLayout = (RelativeLayout) findViewById(R.id.top_layout);
        mFilterButton = (LinearLayout) findViewById(R.id.filterPicBtn);
        mFilterLayout = (RelativeLayout) findViewById(R.id.filter_layout);
        mHaveButton = (RelativeLayout) findViewById(R.id.havePicBtn);
        
        mThunbnailView = (ImageView)findViewById(R.id.imagePreview);
        mHavePicImageView = (ImageView) findViewById(R.id.have_pic_imageview);
        
        mSizeSizeImageView = (ImageView) findViewById(R.id.size_size);
        
        backButton = (Button) findViewById(R.id.back_photo);
        backButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				TakePhotoActivity.this.finish();
			}
		});
        
        mFilterButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only GONE and VISIBLE are toggled; a layout left INVISIBLE would not react to
				// the button.
				if(mFilterLayout.getVisibility() == View.GONE) {
					mFilterLayout.setVisibility(View.VISIBLE);
				} else if(mFilterLayout.getVisibility() == View.VISIBLE) {
					mFilterLayout.setVisibility(View.GONE);
				}
			}
		});
        
        mSizeSizeImageView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The list stays null until the delayed GET_CAMERA_SURPPORT_SIZE message has run,
				// so early taps get a toast instead of an empty popup.
				if(pictureSizeStringList != null && pictureSizeStringList.size() > 0) {
					showSettingPopupWindow(pictureSizeStringList);
				} else {
					Toast.makeText(TakePhotoActivity.this, "\u7a0d\u7b49\uff0c\u76f8\u673a\u6ca1\u6709\u521d\u59cb\u5316\u5b8c\u6210.", Toast.LENGTH_SHORT).show();
				}
			}
		});

        mHaveButton.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(TakePhotoActivity.this, FinishDealActivity.class);
				startActivity(intent);
			}

		});

        //拍照按钮
        mTakePicBtn.setOnClickListener(new OnClickListener() {
			
			@Override
				public void onClick(View v) {
					
					showText("\u62cd\u7167\u5904\u7406\u4e2d...");
					
					CameraGLSurfaceView.TakePictureCallback jpgCallback = new CameraGLSurfaceView.TakePictureCallback()
					{

						@Override
						public void takePictureOK(Bitmap bmp)
						{
							if (bmp != null)
							{
								// The name is built under AllConstanceData.SavePath with a
								// generated name ending in jpg.
								String fileName = AllConstanceData.SavePath
										+ File.separator
										+ FileUtils.generateFileName(FileUtils.PREFIX_VIDEO, "jpg");
								
								// The path is stored before the bitmap is written, so the next
								// onCreate reads it and loads that file as the last photo.
								SharedPreferencesUtils.setDefaultCurrentCameraPhotoPath(TakePhotoActivity.this, fileName);
								ImageUtil.saveBitmap(bmp, fileName);
								Message message = new Message();
								message.obj = bmp;
								message.what = HAVE_DEAL_PICTURE_SUCCESS;
								mHandler.sendMessage(message);
							}
							else
							{
								showText("\u62cd\u7167\u4fdd\u5b58\u5931\u8d25!");
							}

						}
					};
					
					// The current filter config and intensity are passed so the captured image
					// matches the preview.
					mCameraView.takePicture(jpgCallback, null, mCurrentConfig, intensity, true);
					
				}
			});
       
        //获取上次拍照的照片
       String imagePath =  SharedPreferencesUtils.getDefaultCurrentCameraPhotoPath(this);
       if(imagePath!=null)
       {
		   // decodeFile returns null when the file is missing or unreadable, and
		   // setImageBitmap(null) then leaves the view empty.
		   Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
		   mHavePicImageView.setImageBitmap(bitmap);
       }
        
       LinearLayout menuLayout = (LinearLayout) findViewById(R.id.menuLinearLayout);
		//设置菜单按钮背景图片和布局
		for(int i = 0; i!= effectBackground.length; ++i)
	    {
	    	RelativeLayout filterLayout = new RelativeLayout(this);
	    	Button btn = new  Button(this);
	    	btn.setOnClickListener(mFilterSwitchListener);
	    	RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(100, 100);
	    	btn.setLayoutParams(layoutParams);
	    	// The tag is the loop index as a string; mFilterSwitchListener parses it back to pick
	    	// the matching entry in effectConfigs.
	    	btn.setTag(""+i);
	    	btn.setBackgroundResource(effectBackground[i]);
	    	
	    	filterLayout.addView(btn);
	    	
	    	//设置文字描述背景
		    LinearLayout.LayoutParams layoutParam  = new  LinearLayout.LayoutParams(100, LinearLayout.LayoutParams.WRAP_CONTENT);
		    TextView textView = new TextView(this);
		    textView.setLayoutParams(layoutParam);
	    	textView.setTextSize(10);
	    	textView.setTextColor(Color.BLACK);
	    	textView.setGravity(Gravity.CENTER);
	    	textView.setText(effectTitle[i]);
	    	textView.setBackgroundColor(Color.parseColor("#44ffffff"));
	    	
	    	filterLayout.addView(textView);
	    	menuLayout.addView(filterLayout);
	    }
		
		seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener()
		{
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// Maps progress to a filter strength, for example progress 50 gives 0.5f, and the
				// value is kept so takePicture uses the same strength.
				intensity = progress / 100.0f;
				mCameraView.setFilterIntensity(intensity);

			}
		});
		
		mCurrentInstance = this;
		
		switchBtn = (Button) findViewById(R.id.switch_camera);
		switchBtn.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				mCameraView.switchCamera();
				
				// The flash button is shown only for the back camera.
				if(mCameraView.isCameraBackForward()) {
					flashBtn.setVisibility(View.VISIBLE);
				} else {
					flashBtn.setVisibility(View.GONE);
				}
				
				// Sizes are read again after the switch because the other camera may support
				// different sizes; the delay gives it time to open first.
				mHandler.sendEmptyMessageDelayed(GET_CAMERA_SURPPORT_SIZE, 3000);
			}
		});
		
		flashBtn = (Button) findViewById(R.id.flash);
		flashBtn.setOnClickListener(new OnClickListener() {
			
			// State of this listener only: flashIndex picks both the mode and its icon, as the two
			// arrays share positions.
			int flashIndex = 0;
			String[] flashModes = new String[] {
					Camera.Parameters.FLASH_MODE_AUTO,
					Camera.Parameters.FLASH_MODE_ON,
					Camera.Parameters.FLASH_MODE_OFF,
					Camera.Parameters.FLASH_MODE_TORCH
			};

			int[] flashPics = new int[] {
                    R.drawable.ic_camera_top_bar_flash_auto_click,
					R.drawable.ic_camera_top_bar_flash_on_click,
					R.drawable.ic_camera_top_bar_flash_off_click,
					R.drawable.ic_camera_top_bar_flash_torch_click
			}; 
			
			@Override
			public void onClick(View v) {
				// Trace: index 0 sets auto and its icon, then becomes 1; after the fourth click
				// (torch) it wraps back to 0.
				mCameraView.setFlashLightMode(flashModes[flashIndex]);
				flashBtn.setBackgroundResource(flashPics[flashIndex]);
				++flashIndex;
				flashIndex %= flashModes.length;
			}
		});
		
		mThunbnailView.setVisibility(View.INVISIBLE);
		
		if(mCameraView.isCameraBackForward()) {
			flashBtn.setVisibility(View.VISIBLE);
		} else {
			flashBtn.setVisibility(View.GONE);
		}
		
		mCameraView.setOnTouchListener(new OnTouchListener()
		{

			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				switch (event.getActionMasked())
				{
				case MotionEvent.ACTION_DOWN:
				{
					 {
			                Log.i(LOG_TAG, String.format("Tap to focus: %g, %g", event.getX(), event.getY()));
			                //Point Coordinate: [0.0, 1.0]
			                float focus_x = event.getX() / mCameraView.getWidth();
			                float focus_y = event.getY() / mCameraView.getHeight();

			                final float focusX = focus_x;
			                final float focusY = focus_y;
							mCameraView.focusAtPoint(focus_x, focus_y, new Camera.AutoFocusCallback() {
			                    @Override
			                    public void onAutoFocus(boolean success, Camera camera) {
			                        if(success)
			                            Log.e(LOG_TAG, String.format("Focus OK, pos: %g, %g", focusX, focusY));
			                        else {
			                            Log.e(LOG_TAG, String.format("Focus failed, pos: %g, %g", focusX, focusY));
										// After a failed focus the camera goes back to continuous
										// focus, so later frames are not left on a failed spot.
										mCameraView.cameraInstance().setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
			                        }
			                    }
			                });

			            }
				}
					break;

				default:
					break;
				}
				// Returning true takes every touch event, not only ACTION_DOWN.
				return true;
			}
		});
		
		// The first size read waits one second after onCreate, so the camera can start first.
		mHandler.sendEmptyMessageDelayed(GET_CAMERA_SURPPORT_SIZE, 1000);
	}


	/**
	 * Any open popup is dismissed and thrown away first, so each call builds a fresh window from
	 * the current list.
	 */
	private void showSettingPopupWindow(List<String> pictureSizeStringList) {
		if (null != settingPopupWindow) {
			if(settingPopupWindow.isShowing()) {
				settingPopupWindow.dismiss();
			}
			settingPopupWindow = null;
		}
		
		View popupView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.layout_camera_popupwindow, null);
		popupView.setBackgroundColor(Color.parseColor("#ff8181"));
		
		settingPopupWindow = new PopupWindow(findViewById(R.id.take_photo_relativelayout), 500, 500);
		settingPopupWindow.setContentView(popupView); 
		
		ListView lv = (ListView) popupView.findViewById(R.id.picture_size_settings);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, pictureSizeStringList);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(lvLis);
		
		// A background drawable and focus let the popup take touch and key input, such as the back
		// key, while it is shown under the top bar.
		ColorDrawable cd = new ColorDrawable(0);    
        settingPopupWindow.setBackgroundDrawable(cd);    
        settingPopupWindow.setFocusable(true);    
        settingPopupWindow.showAsDropDown(mTopTitleLayout);  
	}

	private OnItemClickListener lvLis = new OnItemClickListener() {		
		@Override
		public void onItemClick(AdapterView<?> ada, View v, int which, long id) {
			
			// A duration of 0 is Toast.LENGTH_SHORT.
			Toast.makeText(TakePhotoActivity.this, "\u9009\u62e9\u4e86"+pictureSizeStringList.get(which), 0).show();
			
			// The chosen picture size picks the best matching preview size, and the camera view is
			// then switched to both.
			final Size bestPreviewSize = CameraInstance.getInstance().calculatePerfectSizeForPreview(pictureSizeList.get(which), previewSizeList);
			mCameraView.switchCameraSizeSize(pictureSizeList.get(which), bestPreviewSize);
			if(null != settingPopupWindow) {
				settingPopupWindow.dismiss();
				settingPopupWindow = null;
			}
		}
		
	};
	
	private Dialog dialog = null;
	/**
	 * Builds a two-button dialog; each button dismisses it and clears the dialog field.
	 */
	protected void showCommentDialog() {
		AppQuitDialog.Builder myBuilder = new AppQuitDialog.Builder(this);
		myBuilder.setTitle(getResources().getString(R.string.comment_title));
		myBuilder.setMessage(getResources().getString(R.string.comment_message));
		
		myBuilder.setBackButton(getResources().getString(R.string.comment_sure), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				TakePhotoActivity.this.dialog.dismiss();
				TakePhotoActivity.this.dialog = null;
				
				// Opens a store page by market URI; if no app can handle it,
				// ActivityNotFoundException is caught and a toast is shown instead.
				try {
					Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=com.dongman.camera"));  
					startActivity(viewIntent);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(getApplicationContext(), R.string.no_market_installed, Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		myBuilder.setConfirmButton(getResources().getString(R.string.comment_cancel), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				TakePhotoActivity.this.dialog.dismiss();
				TakePhotoActivity.this.dialog = null;
			}
		});
		
		dialog = myBuilder.createQuitDialog();
		dialog.show();
	}
	
	private OnClickListener mFilterSwitchListener = new OnClickListener()
	{
		
		@Override
		public void onClick(View v)
		{
			Button btn = (Button) v;
			
			String tag = (String) btn.getTag();
			
			// The tag set in onCreate gives the index into effectConfigs; the config is applied to
			// the preview and kept for takePicture.
			index = Integer.parseInt(tag);

			mCameraView.setFilterWithConfig(effectConfigs[(index)]);
			mCurrentConfig = effectConfigs[index];
			
			// Resets intensity to full through the seek bar's listener when the progress actually
			// changes.
			seekBar.setProgress(100);
		}
	};
	private int index;
	int customFilterIndex = 0;

	/**
	 * Cycles through the native custom filters; since the index is raised before use, the first
	 * click gives filter 1 and index 0 comes only after wrapping, for example 1, 2, 0 when there
	 * are three.
	 */
	@SuppressLint("NewApi")
	public void customFilterClicked(View view)
	{
		++customFilterIndex;
		customFilterIndex %= CGENativeLibrary.cgeGetCustomFilterNum();

		// The native filter is created and set in a queued event, which runs on the view's render
		// thread rather than the UI thread.
		mCameraView.queueEvent(new Runnable()
		{
			public void run()
			{
				final long rawPtr = CGENativeLibrary.cgeCreateCustomNativeFilter(customFilterIndex, 1.0f, false);
				mCameraView.getRecorder().setNativeFilter(rawPtr);
			}
		});

	}

    @Override
	public void onDestroy() {
		super.onDestroy();
		
	}

	/**
	 * The camera is stopped and the view released before the GL view pauses.
	 */
	public void onPause()
	{
		super.onPause();
		CameraInstance.getInstance().stopCamera();
		Log.i(LOG_TAG, "activity onPause...");

		mCameraView.release(null);
		mCameraView.onPause();
	}

	public void onResume()
	{
		super.onResume();

		mCameraView.onResume();
	}

	/**
	 * Posting to the camera view puts the toast on the UI thread, so this can be called from
	 * camera callbacks too.
	 */
	private void showText(final String text)
	{
		mCameraView.post(new Runnable()
		{
			public void run()
			{
				MsgUtil.toastMsg(TakePhotoActivity.this, text);
			}
		});
	}
}
