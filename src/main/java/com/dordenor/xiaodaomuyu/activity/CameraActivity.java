/*
 * Runs the camera screen: it shows a live preview with a movable watermark overlay, captures a
 * frame and saves that frame merged with the watermark, along with a 213x213 thumbnail. A shutter
 * press goes to mContainer.takePicture, and the container calls back
 * onTakePictureWithWatermarkEnd, which stores the frame in originalBitmap. In quick-shutter mode
 * the save runs through mHandler (PROGRESS_SHOW, then saveWaterMark, then PROGRESS_HIDE).
 * Otherwise the shutter turns into a save button until the user saves or cancels. The watermark's
 * type, path and alpha are persisted in MyConfig, and each watermark source (text dialog, picked
 * picture, template, stick) ends by replacing mWatermarkBitmap and pushing it to both the button
 * preview and the overlay view.
 */
package com.dordenor.xiaodaomuyu.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Toast;

import com.syvolin.manager.CoverImageManager;
import com.dordenor.xiaodaomuyu.R;
import com.dordenor.xiaodaomuyu.camera.utils.FileOperateUtil;
import com.dordenor.xiaodaomuyu.camera.view.CameraContainer;
import com.dordenor.xiaodaomuyu.camera.view.CameraView;
import com.dordenor.xiaodaomuyu.camera.view.FilterImageView;
import com.dordenor.xiaodaomuyu.data.AllConstanceData;
import com.dordenor.xiaodaomuyu.manager.MTDialogManager;
import com.dordenor.xiaodaomuyu.template.CustomizeMainActivity;
import com.dordenor.xiaodaomuyu.ui.view.CameraSettingDialogFragment;
import com.dordenor.xiaodaomuyu.ui.view.ImgWaterMarkImageView;
import com.dordenor.xiaodaomuyu.ui.view.VerticalSeekBar;
import com.dordenor.xiaodaomuyu.ui.view.WatermarkSettingFragment;
import com.dordenor.xiaodaomuyu.utils.DpiHelper;
import com.dordenor.xiaodaomuyu.utils.FileUtils;
import com.dordenor.xiaodaomuyu.utils.ImageUtil;
import com.dordenor.xiaodaomuyu.utils.L;
import com.dordenor.xiaodaomuyu.utils.MyCatchException;
import com.dordenor.xiaodaomuyu.utils.MyConfig;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Receives capture callbacks from CameraContainer and new text watermarks from the watermark
 * settings dialog. isSavingWatermark, originalBitmap and mWatermarkBitmap are the state shared
 * across these callbacks.
 */
public class CameraActivity extends MyCatchException implements View.OnClickListener,
		CameraContainer.TakePictureListener, WatermarkSettingFragment.MyPopupWindowListenerInterface {

	public final static String TAG = "CameraAty";

	private Button mCameraShutterButton;
	private ImageButton mCancelButton;
	private ImageView mSwitchCameraView;
	private ImageView mFlashView;
	private ImageView mSettingView;
	private FilterImageView mThumbView;
	private ProgressBar mProgressBar;
	private CameraContainer mContainer;
	private ImageButton mWatermarkImageButton;
	/**
	 * Folder for full-size saved images, both merged images and the optional unmerged originals.
	 */
	private String mImageFolder;
	/**
	 * Folder from FileOperateUtil.getFolderPath for the picture path; saveWaterMark writes
	 * thumbnails here and initThumbnail reads the first .jpg back from it.
	 */
	private String mThumbnailFolder;
	/**
	 * Current watermark image, mirrored into mWatermarkImageButton and mWaterMarkImageView; every
	 * watermark change replaces it, and onDestroy recycles it.
	 */
	private Bitmap mWatermarkBitmap;
	/**
	 * Last captured frame, set in onTakePictureWithWatermarkEnd and read by saveWaterMark; while
	 * it is null, a save attempt returns false.
	 */
	private Bitmap originalBitmap = null;
	/**
	 * True between a capture and its save or cancel when quick shutter is off; it decides whether
	 * the next shutter press captures or saves.
	 */
	private boolean isSavingWatermark = false;

	private ImgWaterMarkImageView mWaterMarkImageView = null;

	/**
	 * Request codes for startActivityForResult; onActivityResult dispatches on them, and
	 * LOAD_FROM_GALLERY serves both the options-list "browse" entry and
	 * startShuiyinBitmapActivity.
	 */
	public int LOAD_FROM_GALLERY = 0;
	public int LOAD_TEMPLATE = 3;
	public int LOAD_STICK = 4;
	public int LOAD_DEFINE_TEMPLATE = 5;

	private ImageView mBackButton;

	private VerticalSeekBar verticalAlphaSeekBar;

	/**
	 * Latest alpha seek bar progress, updated on every drag step and on release.
	 */
	private int current = 0;

	/**
	 * Picture sizes captured when the settings list is built; lvLis indexes it by list position,
	 * so it must stay in the same order as the labels shown.
	 */
	private List<Camera.Size> sizeList;
	/**
	 * At most one size popup is kept; showSettingPopupWindow dismisses any earlier one before
	 * creating a new one.
	 */
	private PopupWindow settingPopupWindow;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The activity (via MyCatchException) becomes the handler for uncaught exceptions on every
		// thread.
		Thread.setDefaultUncaughtExceptionHandler(this);
		setContentView(R.layout.camera);

		mContainer = (CameraContainer) findViewById(R.id.container);
		mThumbView = (FilterImageView) findViewById(R.id.btn_thumbnail);
		mProgressBar = (ProgressBar) findViewById(R.id.waiting_view);
		mCameraShutterButton = (Button) findViewById(R.id.btn_shutter_camera);
		mCancelButton = (ImageButton) findViewById(R.id.btn_shutter_cancel);
		mSwitchCameraView = (ImageView) findViewById(R.id.btn_switch_camera);
		mFlashView = (ImageView) findViewById(R.id.btn_flash_mode);
		mSettingView = (ImageView) findViewById(R.id.btn_other_setting);
		mBackButton = (ImageView) findViewById(R.id.back_paizhao_button);
		mBackButton.setOnClickListener(this);

		mThumbView.setOnClickListener(this);
		mCameraShutterButton.setOnClickListener(this);
		mCameraShutterButton.setOnLongClickListener(new MyCameraLongClickListener());
		mCancelButton.setOnClickListener(this);
		mFlashView.setOnClickListener(this);
		mSwitchCameraView.setOnClickListener(this);
		mSettingView.setOnClickListener(this);
		verticalAlphaSeekBar = mContainer.getVerticalAlphaSeekBar();
		// The seek bar starts at the persisted watermark alpha.
		verticalAlphaSeekBar.setProgress(MyConfig.getDefaultWatermarkAlpha(this));
		verticalAlphaSeekBar.setOnSeekBarChangeListener(verticalSeekBarChangeListener);
		// The alpha is persisted before the rebuild because scrollMakeBitmapAlpha reads it back
		// from MyConfig rather than using its argument.
		verticalAlphaSeekBar.setOnVerticalSeekBarChangeListener(new VerticalSeekBar.OnVerticalSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				current = seekBar.getProgress();
				MyConfig.setDefaultWatermarkAlpha(CameraActivity.this, current);
				scrollMakeBitmapAlpha(current);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}
		});
		mContainer.setRootPath(AllConstanceData.PicturePath);
		mWaterMarkImageView = mContainer.getWaterMarkImageView();
		mWatermarkImageButton = (ImageButton) findViewById(R.id.btn_save);

		mWatermarkImageButton.setOnClickListener(this);

		mWatermarkImageButton.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				startShuiyinBitmapActivity();
				return false;
			}
		});
		// Touches outside the watermark are forwarded so the preview can focus. A touch on the
		// watermark opens the editor for the persisted type: the text dialog, the picture picker,
		// or the template editor. The stick type has no branch, so touching a stick watermark does
		// nothing.
		mWaterMarkImageView.setOnWaterMarkViewTouchListener(new ImgWaterMarkImageView.OnWaterMarkViewTouchListener() {

			@Override
			public void onWaterMarkViewTouchEvent(MotionEvent event) {
				mContainer.onCameraFocus(event);
			}

			@Override
			public void onTouchInTheWaterMark() {
				int watermarkType = MyConfig.getDefaultWatermarkWatermarkType(CameraActivity.this);
				if (watermarkType == MyConfig.WATERMARK_TYPE_WORD) {
					MTDialogManager.getInstance().showWatermarkSettingDialog(CameraActivity.this, CameraActivity.this);
				} else if (watermarkType == MyConfig.WATERMARK_TYPE_PICTURE) {
					startShuiyinBitmapActivity();
				} else if (watermarkType == MyConfig.WATERMARK_TYPE_TEMPLATE) {
					Intent intent = new Intent(CameraActivity.this, CustomizeMainActivity.class);
					startActivityForResult(intent, LOAD_DEFINE_TEMPLATE);
				}
			}
		});

		mImageFolder = AllConstanceData.PicturePath;
		File folder = new File(mImageFolder);
		if (!folder.exists()) {
			folder.mkdirs();
		}
		// Both folders are created up front so the later saves and the thumbnail listing find them
		// in place.
		mThumbnailFolder = FileOperateUtil.getFolderPath(this, 2, AllConstanceData.PicturePath);
		File folder1 = new File(mThumbnailFolder);
		if (!folder1.exists()) {
			folder1.mkdirs();
		}
		// The overlay's bitmap is read 150 ms later through the button's message queue, not at
		// once, and then shown on the watermark button.
		mWatermarkImageButton.postDelayed(new Runnable() {

			@Override
			public void run() {
				mWatermarkBitmap = mWaterMarkImageView.getWaterMarkBitmap();
				mWatermarkImageButton.setImageBitmap(mWatermarkBitmap);
			}
		}, 150);

		// initThumbnail shows the latest saved thumbnail; initFashMode then restores the saved
		// flash mode to both the icon and the camera.
		initThumbnail();
		// 初始化闪光灯模式
		initFashMode();
	}

	/**
	 * Opened by a long press on the shutter; it shows the camera settings fragment under the tag
	 * "CameraSetting".
	 */
	public void showEditDialog(View view) {
		CameraSettingDialogFragment editNameDialog = new CameraSettingDialogFragment();
		editNameDialog.show(getFragmentManager(), "CameraSetting");
	}

	/**
	 * Rebuilds mWatermarkBitmap for the persisted watermark type at the persisted alpha. The
	 * parameter is not read, so callers must store the new alpha in MyConfig first. If no type
	 * matches or decoding fails, the previous bitmap is pushed again unchanged.
	 */
	public void scrollMakeBitmapAlpha(int current) {
		if (MyConfig.getDefaultWatermarkWatermarkType(CameraActivity.this) == MyConfig.WATERMARK_TYPE_WORD) {
			// A text watermark is rendered from the stored color, background color, text, alpha,
			// typeface and screen dpi. The float array holds three fixed values followed by the
			// shadow color.
			mWatermarkBitmap = ImageUtil.createBitmapFromBitmap(MyConfig.getDefaultWatermarkColor(CameraActivity.this),
					MyConfig.getDefaultWatermarkBackgroundColor(CameraActivity.this), new float[] {
							5.0F, 2.0F, 2.0F,
							MyConfig.getDefaultWatermarkShadowColor(CameraActivity.this) }, MyConfig
							.getDefaultWatermarkText(CameraActivity.this), MyConfig
							.getDefaultWatermarkAlpha(CameraActivity.this), MyConfig
							.getDefaultTypeface(CameraActivity.this), null, DpiHelper.getDpi(CameraActivity.this));
		}
		else if (MyConfig.getDefaultWatermarkWatermarkType(CameraActivity.this) == MyConfig.WATERMARK_TYPE_PICTURE) {
			String path = MyConfig.getDefaultWatermarkPath(CameraActivity.this);
			Bitmap srcBmp = BitmapFactory.decodeFile(path);
			// If the stored file does not decode, mWatermarkBitmap keeps its previous value.
			if (srcBmp != null) {
				// The width follows the source aspect ratio at the stored watermark height. For
				// example, a 400x200 source with height 100 gives a ratio of 2.0 and a width of
				// 200, so extractThumbnail yields a 200x100 image before alpha is applied.
				double fWidthDivHeightBase = (double) srcBmp.getWidth() / srcBmp.getHeight();
				int nWidth = (int) (MyConfig.getImgWatermarkHeight() * fWidthDivHeightBase);
				mWatermarkBitmap = ImageUtil.getTransparentBitmap(
						ThumbnailUtils.extractThumbnail(srcBmp, nWidth, MyConfig.getImgWatermarkHeight()),
						MyConfig.getDefaultWatermarkAlpha(CameraActivity.this));
			}
		}
		else if (MyConfig.getDefaultWatermarkWatermarkType(CameraActivity.this) == MyConfig.WATERMARK_TYPE_TEMPLATE) {
			// Templates keep their decoded size; only the alpha is applied.
			String path = MyConfig.getDefaultWatermarkPath(CameraActivity.this);
			mWatermarkBitmap = ImageUtil.getTransparentBitmap(BitmapFactory.decodeFile(path),
					MyConfig.getDefaultWatermarkAlpha(CameraActivity.this));
		}
		else if (MyConfig.getDefaultWatermarkWatermarkType(CameraActivity.this) == MyConfig.WATERMARK_TYPE_STICK) {
			// Stick watermarks are loaded through CoverImageManager.getStickEncrypt rather than
			// BitmapFactory, then given the stored alpha.
			String path = MyConfig.getDefaultWatermarkPath(CameraActivity.this);
			mWatermarkBitmap = ImageUtil.getTransparentBitmap(CoverImageManager.getStickEncrypt(path),
					MyConfig.getDefaultWatermarkAlpha(CameraActivity.this));
		}
		mWaterMarkImageView.setWaterMarkBitamp(mWatermarkBitmap);
		mWatermarkImageButton.setImageBitmap(mWatermarkBitmap);
	}

	/**
	 * Only tracks progress while dragging; persisting and rebuilding happen in the vertical
	 * listener's onStopTrackingTouch.
	 */
	SeekBar.OnSeekBarChangeListener verticalSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			current = progress; // 获取当前拖动值

		}
	};

	/**
	 * The item is the index within R.array.camera_options: 0 opens text editing, 1 opens picture
	 * browsing, 2 opens sticks and 3 opens templates. Any other value does nothing.
	 */
	private void handleOptionItemSelected(int item) {
		switch (item) {
			case 0:// 编辑
				MTDialogManager.getInstance().showWatermarkSettingDialog(this, this);
				// The long-press hint toast appears on each text edit until the stored count
				// reaches Long_Pressed_Max, and the count goes up by one each time it is shown.
				if (MyConfig.getLongPressedCount(this) < MyConfig.Long_Pressed_Max) {
					Toast.makeText(this, getResources().getString(R.string.long_press_select_pics), Toast.LENGTH_LONG)
							.show();
					MyConfig.setLongPressedCount(this, MyConfig.getLongPressedCount(this) + 1);
				}
				break;
			case 1:// 浏览
				Intent intent = new Intent(this, SelectWatermarkPictureActivity.class);
				intent.putExtra("activity_tag", "camera");
				startActivityForResult(intent, LOAD_FROM_GALLERY);
				break;
			case 2:// 挂件
				Intent intent1 = new Intent(this, StickActivity.class);
				startActivityForResult(intent1, LOAD_STICK);
				break;
			case 3:// 模板
				Intent intent2 = new Intent(this, TemplateActivity.class);
				startActivityForResult(intent2, LOAD_TEMPLATE);
				break;
			default:
				break;
		}
	}

	// 初始化闪光灯模式
	private void initFashMode() {
		// The saved value is an enum ordinal written by onClick. A value that matches no mode
		// leaves both the icon and the container's flash mode as they were.
		int fashMode = MyConfig.getDefaultFashMode(this);
		if (fashMode == CameraView.FlashMode.ON.ordinal()) {
			mFlashView.setImageResource(R.drawable.btn_flash_on);
			mContainer.setFlashMode(CameraView.FlashMode.ON);
		}
		else if (fashMode == CameraView.FlashMode.OFF.ordinal()) {
			mFlashView.setImageResource(R.drawable.btn_flash_off);
			mContainer.setFlashMode(CameraView.FlashMode.OFF);
		}
		else if (fashMode == CameraView.FlashMode.AUTO.ordinal()) {
			mFlashView.setImageResource(R.drawable.btn_flash_auto);
			mContainer.setFlashMode(CameraView.FlashMode.AUTO);
		}
		else if (fashMode == CameraView.FlashMode.TORCH.ordinal()) {
			mFlashView.setImageResource(R.drawable.btn_flash_torch);
			mContainer.setFlashMode(CameraView.FlashMode.TORCH);
		}
	}

	/**
	 * Before the watermark is recycled, it is transformed with the overlay's matrix at scale 1.0,
	 * and the height of the result is stored. Picture watermarks use that height the next time
	 * they are sized in scrollMakeBitmapAlpha and onActivityResult.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mWatermarkBitmap != null) {
			Matrix matrix = mWaterMarkImageView.getWaterMarkMatrix(1.0F);
			Bitmap rotatedBitmap = Bitmap.createBitmap(mWatermarkBitmap, 0, 0, mWatermarkBitmap.getWidth(),
					mWatermarkBitmap.getHeight(), matrix, true);
			if (rotatedBitmap != null) {
				MyConfig.setImgWatermarkHeight(rotatedBitmap.getHeight());
				rotatedBitmap.recycle();
			}
			mWatermarkBitmap.recycle();
			mWatermarkBitmap = null;
		}
		if (originalBitmap != null) {
			originalBitmap.recycle();
			originalBitmap = null;
		}
	}

	/**
	 * Shows the first .jpg that FileOperateUtil.listFiles returns from the thumbnail folder; an
	 * empty or missing list clears the thumbnail view.
	 */
	private void initThumbnail() {
		List<File> files = FileOperateUtil.listFiles(FileOperateUtil.getFolderPath(this,
				2, AllConstanceData.PicturePath), ".jpg");
		if (files != null && files.size() > 0) {
			Bitmap thumbBitmap = BitmapFactory.decodeFile(files.get(0).getAbsolutePath());
			if (thumbBitmap != null) {
				mThumbView.setImageBitmap(thumbBitmap);
			}
		}
		else {
			mThumbView.setImageBitmap(null);
		}
	}

	/**
	 * With quick shutter off, the shutter has two states. The first press captures, sets
	 * isSavingWatermark and disables the shutter until a capture callback re-enables it. The
	 * second press saves the merged image and resets the state. With quick shutter on, a press
	 * only captures, and saving happens in onTakePictureWithWatermarkEnd.
	 */
	private void switchButtonStateAndSaveWaterMark() {
		if (!MyConfig.getCameraSettingQuickShutter(CameraActivity.this)) {
			if (isSavingWatermark) {
				// saveWaterMark returns false only when no frame has been captured; in that case
				// the button stays in save mode.
				if (!saveWaterMark(originalBitmap, mWaterMarkImageView)) {
					return;
				}
				isSavingWatermark = false;
				mWaterMarkImageView.setImageBitmap(null);
				mWaterMarkImageView.setWaterMarkBitamp(mWatermarkBitmap);
			}
			else if (!mContainer.takePicture(CameraActivity.this)) {
				Toast.makeText(CameraActivity.this, R.string.str_capure_failed, Toast.LENGTH_SHORT).show();
				return;
			}
			else {
				isSavingWatermark = true;
				mCameraShutterButton.setClickable(false);
			}
			// The button's look follows the new state: a save background with the save label and a
			// visible cancel button while saving, and the plain shutter otherwise.
			mCameraShutterButton.setBackgroundResource(
					isSavingWatermark ? R.drawable.save_video_selector : R.drawable.btn_shutter_camera);
			mCameraShutterButton.setText(isSavingWatermark ? getResources().getString(R.string.save_name) : "");
			mCancelButton.setVisibility(isSavingWatermark ? View.VISIBLE : View.INVISIBLE);
		}
		else {
			if (!mContainer.takePicture(CameraActivity.this)) {
				Toast.makeText(CameraActivity.this, R.string.str_capure_failed, Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_thumbnail:
				startActivity(new Intent(this, FinishedWatermarkActivity.class));
				break;
			// Cancel drops the captured frame from the overlay and restores the shutter without
			// saving anything; originalBitmap still holds the frame.
			case R.id.btn_shutter_cancel:
				if (isSavingWatermark) {
					isSavingWatermark = false;
					mWaterMarkImageView.setImageBitmap(null);
					mCameraShutterButton.setBackgroundResource(R.drawable.btn_shutter_camera);
					mCameraShutterButton.setText("");
					mCancelButton.setVisibility(View.INVISIBLE);
				}
				break;
			case R.id.btn_shutter_camera:
				switchButtonStateAndSaveWaterMark();
				break;
			// The options list passes the tapped index straight to handleOptionItemSelected.
			case R.id.btn_save:
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
				dialogBuilder.setItems(R.array.camera_options, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								/*
								 * 这儿的which等于item的id，从id为0的item开始
								 */
								handleOptionItemSelected(which);
							}
						});
				dialogBuilder.show();
				break;
			case R.id.back_paizhao_button:
				finish();
				break;
			case R.id.btn_switch_camera:
				mContainer.switchCamera();
				break;
			// Each tap moves the flash one step through ON, OFF, AUTO, TORCH and back to ON. The
			// ordinal is persisted each time so initFashMode can restore it.
			case R.id.btn_flash_mode:
				if (mContainer.getFlashMode() == CameraView.FlashMode.ON) {
					mContainer.setFlashMode(CameraView.FlashMode.OFF);
					MyConfig.setDefaultFashMode(this, CameraView.FlashMode.OFF.ordinal());
					mFlashView.setImageResource(R.drawable.btn_flash_off);
				}
				else if (mContainer.getFlashMode() == CameraView.FlashMode.OFF) {
					mContainer.setFlashMode(CameraView.FlashMode.AUTO);
					MyConfig.setDefaultFashMode(this, CameraView.FlashMode.AUTO.ordinal());
					mFlashView.setImageResource(R.drawable.btn_flash_auto);
				}
				else if (mContainer.getFlashMode() == CameraView.FlashMode.AUTO) {
					mContainer.setFlashMode(CameraView.FlashMode.TORCH);
					MyConfig.setDefaultFashMode(this, CameraView.FlashMode.TORCH.ordinal());
					mFlashView.setImageResource(R.drawable.btn_flash_torch);
				}
				else if (mContainer.getFlashMode() == CameraView.FlashMode.TORCH) {
					mContainer.setFlashMode(CameraView.FlashMode.ON);
					MyConfig.setDefaultFashMode(this, CameraView.FlashMode.ON.ordinal());
					mFlashView.setImageResource(R.drawable.btn_flash_on);
				}
				break;
			// Labels every supported picture size with its aspect ratio. Ratios are rounded to one
			// decimal with HALF_UP before comparing. For example, 1920x1080 gives 1.777…, which
			// rounds to 1.8 and equals 16/9 rounded, so the label is "(16:9)1920x1080". Likewise
			// 1280x960 rounds to 1.3 and gets "(4:3)". A size matching none of the ratios shows
			// only its width and height.
			case R.id.btn_other_setting:
				List<String> items = new ArrayList<String>();
				sizeList = mContainer.getPictureSizeList();
				for (int i = 0; i < sizeList.size(); i++) {
					Camera.Size size = sizeList.get(i);
					float scale = (float) size.width / size.height;
					float _16_9 = (float) 16 / 9;
					float _4_3 = (float) 4 / 3;
					_16_9 = new BigDecimal(_16_9).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
					_4_3 = new BigDecimal(_4_3).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
					scale = new BigDecimal(scale).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();

					String title = size.width + "x" + size.height;
					if (scale == _16_9) {
						title = "(16:9)" + size.width + "x" + size.height;
					}
					else if (scale == _4_3) {
						title = "(4:3)" + size.width + "x" + size.height;
					}
					else if (scale == 1) {
						title = "(1:1)" + size.width + "x" + size.height;
					}
					items.add(title);
				}
				showSettingPopupWindow(items);
				break;
		}
	}

	/**
	 * Any earlier popup is dismissed and dropped first, so only one size list is ever showing. The
	 * new 500x500 popup is anchored below the settings icon.
	 */
	private void showSettingPopupWindow(List<String> items) {
		if (settingPopupWindow != null) {
			if (settingPopupWindow.isShowing()) {
				settingPopupWindow.dismiss();
			}
			settingPopupWindow = null;
		}
		View contentView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.layout_camera_popupwindow,
				null);
		contentView.setBackgroundColor(Color.BLACK);
		settingPopupWindow = new PopupWindow(findViewById(R.id.mainLayout), 500, 500);
		settingPopupWindow.setContentView(contentView);
		ListView listView = (ListView) contentView.findViewById(R.id.picture_size_settings);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, items);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(lvLis);
		// A ColorDrawable of 0x000000 has zero alpha, so the popup background is fully
		// transparent.
		ColorDrawable cd = new ColorDrawable(0x000000);
		settingPopupWindow.setBackgroundDrawable(cd);
		settingPopupWindow.setFocusable(true);
		settingPopupWindow.showAsDropDown(mSettingView);
	}

	/**
	 * The tapped position indexes sizeList, because the labels were built in the same order. The
	 * chosen size goes to the container, and the popup is closed.
	 */
	private AdapterView.OnItemClickListener lvLis = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Camera.Size item = sizeList.get(position);
			Toast.makeText(CameraActivity.this, item.width + "x" + item.height, Toast.LENGTH_SHORT).show();
			mContainer.setSelectedsize(item);
			if (settingPopupWindow != null) {
				settingPopupWindow.dismiss();
				settingPopupWindow = null;
			}
		}
	};

	/**
	 * Re-enables the shutter that was disabled when a capture started.
	 */
	@Override
	public void onTakePictureEnd(Bitmap thumBitmap) {
		mCameraShutterButton.setClickable(true);
	}

	/**
	 * Merges the frame with the overlay's watermark at its position scaled by 1.0. A 213x213
	 * thumbnail of the result is shown and written as JPEG at quality 100 to the thumbnail folder.
	 * The full image is saved under the same generated name in the image folder and passed to the
	 * media scan. File errors on the thumbnail are only printed, and the full image is still
	 * saved. The merged bitmap is recycled after saving, and PROGRESS_HIDE resets the save state.
	 * Returns false only for a null frame.
	 */
	private boolean saveWaterMark(Bitmap original, ImgWaterMarkImageView mWaterMarkImageView) {
		boolean result = true;
		if (original != null) {
			String imgName = FileUtils.generateFileName(FileUtils.PREFIX_CAMERA, ".jpg");
			String thumbPath = mThumbnailFolder + File.separator + imgName;
			Bitmap savedImg = ImageUtil.createFinalBitmapByBitmap(original, mWaterMarkImageView.getWaterMarkBitmap(),
					mWaterMarkImageView.getWaterMarkPosition(1.0F));
			Bitmap thumbnail = ThumbnailUtils.extractThumbnail(savedImg, 213, 213);
			mThumbView.setImageBitmap(thumbnail);
			File thumFile = new File(thumbPath);
			try {
				BufferedOutputStream bufferos = new BufferedOutputStream(new FileOutputStream(thumFile));
				thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, bufferos);
				bufferos.flush();
				bufferos.close();
			}
			catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
			ImageUtil.saveImgsAndOut(savedImg, mImageFolder, imgName);
			ImageUtil.scanImageFile(this, mImageFolder, imgName);
			if (savedImg != null) {
				savedImg.recycle();
			}
			mHandler.sendEmptyMessage(PROGRESS_HIDE);
		}
		else {
			result = false;
		}
		return result;
	}

	/**
	 * Message codes for mHandler: SHOW starts the quick-shutter save, and HIDE ends any save.
	 */
	private final static int PROGRESS_SHOW = 0;
	private final static int PROGRESS_HIDE = 1;

	/**
	 * PROGRESS_SHOW shows the progress bar and runs the merged save inside the handler.
	 * PROGRESS_HIDE hides the bar, clears the captured frame from the overlay and leaves save
	 * mode.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == PROGRESS_SHOW) {
				mProgressBar.setVisibility(View.VISIBLE);
				quickShutterSaveBitmap();
			}
			else if (msg.what == PROGRESS_HIDE) {
				mProgressBar.setVisibility(View.INVISIBLE);
				mWaterMarkImageView.setImageBitmap(null);
				isSavingWatermark = false;
			}
		}
	};

	/**
	 * Refreshes the thumbnail button with a 213x213 crop of the given bitmap; a null bitmap leaves
	 * it unchanged.
	 */
	@Override
	public void onAnimtionEnd(Bitmap bm, boolean isVideo) {
		if (bm != null) {
			Bitmap thumbnail = ThumbnailUtils.extractThumbnail(bm, 213, 213);
			mThumbView.setImageBitmap(thumbnail);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Opens the picture picker tagged as coming from the camera; its result arrives as
	 * LOAD_FROM_GALLERY.
	 */
	private void startShuiyinBitmapActivity() {
		Intent intent = new Intent(this, SelectWatermarkPictureActivity.class);
		intent.putExtra("activity_tag", "camera");
		startActivityForResult(intent, LOAD_FROM_GALLERY);
	}

	/**
	 * Only successful results with data are handled. Templates from either template screen share
	 * one path, and a stick needs a non-empty path.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK && data != null) {
			if (requestCode == LOAD_FROM_GALLERY) {
				// The picked path arrives inside the "All_Shuiyin" bundle extra. It is sized to
				// the stored watermark height exactly as in scrollMakeBitmapAlpha. The type
				// becomes picture even when decoding fails, in which case the previous bitmap is
				// shown.
				String pictruePath = data.getBundleExtra("All_Shuiyin").getString("Shuiyin_Path");
				MyConfig.setDefaultWatermarkPath(this, pictruePath);
				Bitmap bmp = BitmapFactory.decodeFile(pictruePath);
				if (bmp != null) {
					double fWidthDivHeightBase = (double) bmp.getWidth() / bmp.getHeight();
					int nWidth = (int) (MyConfig.getImgWatermarkHeight() * fWidthDivHeightBase);
					mWatermarkBitmap = ImageUtil.getTransparentBitmap(
							ThumbnailUtils.extractThumbnail(bmp, nWidth, MyConfig.getImgWatermarkHeight()),
							MyConfig.getDefaultWatermarkAlpha(this));
				}
				MyConfig.setDefaultWatermarkWatermarkType(this, MyConfig.WATERMARK_TYPE_PICTURE);
				mWatermarkImageButton.setImageBitmap(mWatermarkBitmap);
				mWaterMarkImageView.setWaterMarkBitamp(mWatermarkBitmap);
			}
			else if (requestCode == LOAD_TEMPLATE) {
				String path = data.getStringExtra("bitmapPath");
				setTemplateBitmapForWatermark(path);
			}
			else if (requestCode == LOAD_DEFINE_TEMPLATE) {
				String path = data.getStringExtra("bitmapPath");
				setTemplateBitmapForWatermark(path);
			}
			else if (requestCode == LOAD_STICK) {
				if (resultCode == RESULT_OK) {
					String path = data.getStringExtra("bitmapPath");
					if (path != null && !"".equals(path)) {
						setStickBitmap(path);
					}
				}
			}
		}
	}

	/**
	 * Persists the stick type and path, then loads the stick without applying alpha; alpha is
	 * applied the next time scrollMakeBitmapAlpha rebuilds it.
	 */
	private void setStickBitmap(String urlPath) {
		L.l("=========url path:" + urlPath);
		MyConfig.setDefaultWatermarkWatermarkType(CameraActivity.this, MyConfig.WATERMARK_TYPE_STICK);
		MyConfig.setDefaultWatermarkPath(CameraActivity.this, urlPath);
		mWatermarkBitmap = CoverImageManager.getStickEncrypt(urlPath);
		// 将水印所对应的水印按钮更新
		updateWatermarkButton();
	}

	/**
	 * Pushes mWatermarkBitmap to the button and the overlay, then makes the overlay visible and
	 * editable with no frame padding and redraws it.
	 */
	public void updateWatermarkButton() {
		mWatermarkImageButton.setImageBitmap(mWatermarkBitmap);
		mWaterMarkImageView.setWaterMarkBitamp(mWatermarkBitmap);
		mWaterMarkImageView.setFramePadding(0);
		mWaterMarkImageView.setVisibility(View.VISIBLE);
		mWaterMarkImageView.setEditable(true);
		mWaterMarkImageView.invalidate();
	}

	/**
	 * Persists the template type and path and decodes the file without applying alpha.
	 */
	private void setTemplateBitmapForWatermark(String path) {
		MyConfig.setDefaultWatermarkWatermarkType(this, MyConfig.WATERMARK_TYPE_TEMPLATE);
		MyConfig.setDefaultWatermarkPath(this, path);
		mWatermarkBitmap = BitmapFactory.decodeFile(path);
		updateWatermarkButton();
	}

	/**
	 * 实现MyPopupWindowListenerInterface的接口,来实现更新水印图片
	 * 
	 * @param flag
	 *            用来控制透明度seekbar的进度更新
	 * @param watermarkBitmap
	 */
	@Override
	public void onClickPopupWindow(int flag, Bitmap watermarkBitmap) {
		// NO_ALPHA_CHANGE means the alpha was not changed in the dialog. Any other flag is the
		// new seek bar progress.
		if (flag != WatermarkSettingFragment.NO_ALPHA_CHANGE) {
			verticalAlphaSeekBar.setProgress(flag);
		}
		// A non-null bitmap means the dialog produced a new text watermark, so the persisted type
		// switches to text.
		if (watermarkBitmap != null) {
			MyConfig.setDefaultWatermarkWatermarkType(this, MyConfig.WATERMARK_TYPE_WORD);
			mWatermarkBitmap = watermarkBitmap;
			if (mWatermarkBitmap != null) {
				mWatermarkImageButton.setImageBitmap(mWatermarkBitmap);
				mWaterMarkImageView.setWaterMarkBitamp(mWatermarkBitmap);
			}
		}
	}

	/**
	 * Keeps the frame for saving and shows it in the overlay. In quick-shutter mode, the merged
	 * save runs when mHandler processes PROGRESS_SHOW, not within this call, and the unmerged
	 * original may be written here as well. Otherwise the activity waits in save mode for a second
	 * shutter press.
	 */
	@Override
	public void onTakePictureWithWatermarkEnd(ImgWaterMarkImageView watermarkView, Bitmap bm) {
		originalBitmap = bm;
		mWaterMarkImageView.setImageBitmap(bm, false);
		if (MyConfig.getCameraSettingQuickShutter(CameraActivity.this)) {
			mHandler.sendEmptyMessage(PROGRESS_SHOW);
			saveOriginalBitmap(bm);
		}
		else {
			mWaterMarkImageView.setImageBitmap(bm, false);
			isSavingWatermark = true;
			mCameraShutterButton.setClickable(true);
		}
	}

	/**
	 * Runs only when the save-original setting is on. The frame is still referenced by
	 * originalBitmap for the merged save, so it must stay usable after this write.
	 */
	private void saveOriginalBitmap(Bitmap myBitmap) {
		if (MyConfig.getCameraSettingSaveOrigin(CameraActivity.this)) {
			String imgName = FileUtils.generateFileName(FileUtils.PREFIX_CAMERA, ".jpg");
			ImageUtil.saveImgsAndOutNORecycle(myBitmap, mImageFolder, imgName);
			ImageUtil.scanImageFile(this, mImageFolder, imgName);
		}
	}

	/**
	 * Called from the PROGRESS_SHOW handler; saveWaterMark's return value is not checked here.
	 */
	private void quickShutterSaveBitmap() {
		saveWaterMark(originalBitmap, mWaterMarkImageView);
	}

	/**
	 * A long press on the shutter opens camera settings. Returning true consumes the event, so no
	 * capture click follows.
	 */
	class MyCameraLongClickListener implements View.OnLongClickListener {

		@Override
		public boolean onLongClick(View v) {
			CameraActivity.this.showEditDialog(v);
			return true;
		}
	}
}
