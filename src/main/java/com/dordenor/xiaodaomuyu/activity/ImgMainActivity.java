/*
 * Lets the user pick source images, choose a text, picture or GIF, template, sticker or video
 * watermark, place it over a preview, and send one watermarking command per image to a bound
 * WaterMarkingService. initData collects the image paths from the launching intent, and initViews
 * wires the views and calls initMainView, which builds the watermark thumbnail and the blurred
 * background. Fitting the overlay to the preview waits until the preview has a size, through
 * mHandler and onWindowFocusChanged. On save, calculateAllScaleAndPoint records a scale and a
 * watermark centre for every image, then SaveImagesProcessTask calls saveCurrentBitmap for each
 * path. saveCurrentBitmap writes the watermark to a temporary file and starts the service;
 * progress comes back through broadcasts and handlers. The methods share mListImgFiles,
 * mFirstLoadedImg, mRightShuiyinImg and the watermark type and path stored in MyConfig.
 */
package com.dordenor.xiaodaomuyu.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.syvolin.manager.CoverImageManager;
import com.dordenor.xiaodaomuyu.R;
import com.dordenor.xiaodaomuyu.adapter.HorizontalListViewAdapter;
import com.dordenor.xiaodaomuyu.camera.view.AppQuitDialog;
import com.dordenor.xiaodaomuyu.data.AllConstanceData;
import com.dordenor.xiaodaomuyu.data.GetImageFolderSingleInstance;
import com.dordenor.xiaodaomuyu.manager.MTDialogManager;
import com.dordenor.xiaodaomuyu.manager.MTWaterMarkingManager;
import com.dordenor.xiaodaomuyu.manager.WaterMarkingCmd;
import com.dordenor.xiaodaomuyu.template.CustomizeMainActivity;
import com.dordenor.xiaodaomuyu.ui.view.HorizontalListView;
import com.dordenor.xiaodaomuyu.ui.view.ImgWaterMarkImageView;
import com.dordenor.xiaodaomuyu.ui.view.VerticalSeekBar;
import com.dordenor.xiaodaomuyu.ui.view.VideoWatermarkImageView;
import com.dordenor.xiaodaomuyu.ui.view.WatermarkSettingFragment;
import com.dordenor.xiaodaomuyu.utils.BitmapUtil;
import com.dordenor.xiaodaomuyu.utils.DpiHelper;
import com.dordenor.xiaodaomuyu.utils.DrawableBitmapUtils;
import com.dordenor.xiaodaomuyu.utils.FileUtils;
import com.dordenor.xiaodaomuyu.utils.ImageUtil;
import com.dordenor.xiaodaomuyu.utils.L;
import com.syvolin.utils.MD5Config;
import com.dordenor.xiaodaomuyu.utils.MyCatchException;
import com.dordenor.xiaodaomuyu.utils.MyConfig;
import com.dordenor.xiaodaomuyu.utils.MyUriUtils;
import com.dordenor.xiaodaomuyu.utils.ViewUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import pl.droidsonroids.gif.AnimatedGifEncoder;
import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;
import pl.droidsonroids.gif.GifWatermarkImageView;

import vn.tungdx.mediapicker.MediaItem;
import vn.tungdx.mediapicker.MediaOptions;
import vn.tungdx.mediapicker.activities.MediaPickerActivity;

/**
 * Extends MyCatchException, which onCreate installs as the default uncaught-exception handler. The
 * activity is its own click and long-click listener and receives results from the watermark
 * settings popup.
 */
public class ImgMainActivity extends MyCatchException implements View.OnClickListener,
		View.OnLongClickListener, WatermarkSettingFragment.MyPopupWindowListenerInterface {

	/**
	 * Shows a blurred, screen-sized copy of the current source image behind the preview.
	 */
	private ImageView mBackgroundLayout;
	private Button mButtonImage, mButtonSave;
	private ImageView mOriginalPictureButton;

	private GifImageView mSrcImage;
	private ImageButton mWatermarkButton;
	/**
	 * Read only by the camera-result branch of onActivityResult; it starts as an empty string.
	 */
	private String mStringCameraImgPathName = "";
	/**
	 * Paths of the source images to watermark. The last entry is the one previewed at start.
	 * initData may replace the whole list with the one from the launching bundle, and the popup
	 * thumbnail adapter holds the same list object.
	 */
	private ArrayList<String> mListImgFiles = new ArrayList<String>();
	private Context mContext;

	/**
	 * When no source image was passed in, one of these resources is picked at random as the
	 * preview.
	 */
	private int[] mDefaultImg = new int[] { R.drawable.b1, R.drawable.b3,
			R.drawable.b4 };

	/**
	 * 1 means the next window focus change must lay out the watermark overlay. mHandler sets it
	 * back to 1 when the preview has not been measured yet.
	 */
	private int FirstUpdate = 1;
	/**
	 * The decoded current source image. Its width-to-height ratio drives every overlay layout and
	 * centre calculation, so most layout methods need it to be non-null.
	 */
	private Bitmap mFirstLoadedImg = null;
	private Bitmap mBlurBackgroundImg = null;
	private Bitmap mLeftBottomImg = null;
	/**
	 * The current watermark bitmap: rendered text, a picture or sticker thumbnail, a template, or
	 * the first frame of a video. It is shown on the watermark button and, for still types, drawn
	 * in the overlay.
	 */
	private Bitmap mRightShuiyinImg = null;
	private GifWatermarkImageView mWaterMarkImageView;
	/**
	 * Thumbnail size, 400 by 400, used when setPreviewView switches the previewed image.
	 */
	public int ORIGINAL_BUTTON_WIDTH = 200 * 2;
	public int ORIGINAL_BUTTON_HEIGHT = 200 * 2;

	/**
	 * Request code for the watermark picture picker. It is also used on long press of the
	 * watermark button.
	 */
	public int LOAD_FROM_GALLERY = 0;

	/**
	 * Request codes for the template, sticker, video and custom template pickers, matched in
	 * onActivityResult.
	 */
	public int LOAD_TEMPLATE = 3;
	public int LOAD_STICK = 4;
	public int LOAD_VIDEO_WATERMARK = 6;
	public int LOAD_DEFINE_TEMPLATE = 5;
	private int RESULT_CAMERA_IMAGE = 101;
	/**
	 * Soft-reference cache of decoded previews, keyed by the MD5 of the path. onDestroy sets it
	 * back to null.
	 */
	private HashMap<String, SoftReference<Bitmap>> imageCache = null;
	/**
	 * The three lists below are filled by calculateAllScaleAndPoint, one entry per source image
	 * and in the same order as mListImgFiles, so saveCurrentBitmap can look them up by index.
	 */
	private ArrayList<Double> m_fImgZoomScale = new ArrayList<Double>();
	private ArrayList<Double> m_fImgWidthDivHeight = new ArrayList<Double>();
	private ArrayList<PointF> m_pfImgMarkCenter = new ArrayList<PointF>();
	/**
	 * Message codes for mHandler: DEFAULT lays out the overlay if the preview is measured,
	 * SELECTED first loads the last source image.
	 */
	private int UI_UPDATE_DEFAULT = 1;
	private int UI_UPDATE_SELECTED = 2;
	/**
	 * Set when the service binds and cleared on disconnect; null while unbound.
	 */
	private WaterMarkingService mWaterMarkingService;
	private WaterMarkingServiceConn conn = new WaterMarkingServiceConn();
	private android.widget.PopupWindow popupWindow;

	private android.widget.PopupWindow hardDecodePopupWindow;

	/**
	 * Receives the local binder from WaterMarkingService and keeps the service instance, so save
	 * and progress code can query it directly.
	 */
	private class WaterMarkingServiceConn implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {

			WaterMarkingService.MyServiceBinder binder = (WaterMarkingService.MyServiceBinder) service;
			// Only works while the service runs in this process, because the binder is cast to the
			// service's own binder class.
			mWaterMarkingService = binder.getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {

			mWaterMarkingService = null;
		}
	}

	private VideoWatermarkImageView mWaterMarkVideoView;
	private Button mWaterMarkVideoControl;
	private RelativeLayout mWaterMarkRelativeLayout;
	/**
	 * Latest alpha progress from the vertical seek bar.
	 */
	private int current = 0;
	private VerticalSeekBar verticalAlphaSeekBar;
	private Dialog dialog = null;

	/**
	 * Only records progress. The alpha is applied when tracking stops, in the vertical seek bar
	 * listener set up in initViews.
	 */
	SeekBar.OnSeekBarChangeListener verticalSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

		public void onStopTrackingTouch(SeekBar seekBar) {
		}

		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			current = progress;
		}
	};
	/**
	 * Created again by each SaveImagesProcessTask, so handler messages always act on the dialog of
	 * the latest save.
	 */
	private ProgressDialog progressDialog;
	private int PROGRESS_DIALOG_SHOW = 1;
	private int PROGRESS_DIALOG_DISMISS = 2;
	private int PROGRESS_DIALOG_UPDATEVALUE = 3;
	private boolean m_bIsSaveSucceed = false;
	/**
	 * Every change to the progress dialog goes through this handler so background code can post
	 * updates. It has no Looper argument, so it binds to the thread that creates the activity.
	 */
	Handler mProgressHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			super.handleMessage(msg);
			if (PROGRESS_DIALOG_SHOW == msg.what) {
				if (progressDialog != null && !progressDialog.isShowing())
					progressDialog.show();
			} else if (PROGRESS_DIALOG_DISMISS == msg.what) {
				progressDialog.dismiss();
			} else if (PROGRESS_DIALOG_UPDATEVALUE == msg.what) {
				// The title comes from obj, the maximum from arg2 and the progress from arg1. For
				// example, while the second of five images is processed, arg1 is 1 and arg2 is 5.
				progressDialog.setTitle((String) msg.obj);
				progressDialog.setMax(msg.arg2);
				progressDialog.setProgress(msg.arg1);
			}
		}
	};

	/**
	 * Runs the deferred preview updates posted by initMainView.
	 */
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			super.handleMessage(msg);
			// Posted 250 ms after initMainView when the list is not empty. It shows the last path,
			// which may be an animated GIF, then fits the overlay to it.
			if (msg.what == UI_UPDATE_SELECTED) {

				mSrcImage.setImageDrawable(getDrawableByPath(mListImgFiles
						.get(mListImgFiles.size() - 1)));
				updateWatermarkView();

			} else if (msg.what == UI_UPDATE_DEFAULT) {
				L.l("==============update default=====" + mFirstLoadedImg);

				// A height of 0 means the preview has not been laid out yet. The work then moves
				// to the next onWindowFocusChanged.
				if (mSrcImage.getHeight() > 0) {
					updateWatermarkView();
				} else {
					FirstUpdate = 1;
				}
			}
		}
	};

	/**
	 * Runs the first overlay layout once the window has focus, when view sizes are known, and
	 * clears the flag so later focus changes skip it.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {

		if (FirstUpdate == 1) {
			L.l("=====from onWindowFucus=======");
			updateWatermarkView();
			FirstUpdate = 0;
		}

		super.onWindowFocusChanged(hasFocus);
	}

	/**
	 * Sizes the image overlay, or the video container, to the rectangle the source image fills
	 * inside the preview, fitting by width or by height. Example: a 4000x3000 image (ratio 1.333)
	 * in a 1080x1440 preview (ratio 0.75) is wider, so the scale is 1080/4000 = 0.27, the overlay
	 * is 1080x810, and the centre is x 540, y 720 - (1440 - 810)/2 = 405, which is the middle of
	 * the overlay.
	 */
	private void updateWatermarkView() {

		if (!isVideoWatermark()) {
			showImgWatermark();
			mWaterMarkImageView.setFramePadding(0);
			PointF centerPf = new PointF();
			ViewGroup.LayoutParams paraWaterMark = mWaterMarkImageView
					.getLayoutParams();
			double fWidthDivHeight = (double) mFirstLoadedImg.getWidth()
					/ mFirstLoadedImg.getHeight();
			double fWidthDivHeightBase = (double) mSrcImage.getWidth()
					/ (double) mSrcImage.getHeight();
			if (fWidthDivHeight > fWidthDivHeightBase) {
				double fImageScale = (double) mSrcImage.getWidth()
						/ mFirstLoadedImg.getWidth();
				int height = (int) (mFirstLoadedImg.getHeight() * fImageScale);
				paraWaterMark.height = height;
				paraWaterMark.width = mSrcImage.getWidth();
				mWaterMarkImageView.setLayoutParams(paraWaterMark);
				centerPf.x = mSrcImage.getWidth() / 2;
				centerPf.y = mSrcImage.getHeight() / 2
						- (mSrcImage.getHeight() - height) / 2;
			} else {
				double fImageScale = (double) mSrcImage.getHeight()
						/ mFirstLoadedImg.getHeight();
				int width = (int) (mFirstLoadedImg.getWidth() * fImageScale);
				paraWaterMark.height = mSrcImage.getHeight();
				paraWaterMark.width = width;
				mWaterMarkImageView.setLayoutParams(paraWaterMark);
				centerPf.x = mSrcImage.getWidth() / 2
						- (mSrcImage.getWidth() - width) / 2;
				centerPf.y = mSrcImage.getHeight() / 2;

			}
			mWaterMarkImageView.setCenterPoint(centerPf);

			// A GIF watermark is reloaded from its path as an animated drawable. Every other still
			// type wraps the current bitmap.
			Drawable watermarkDarawable = isGifWatermark() ? getDrawableByPath(MyConfig
					.getDefaultWatermarkPath(this)) : DrawableBitmapUtils
					.bitmapToDrawable(getResources(), mRightShuiyinImg);
			mWaterMarkImageView.setWaterMarkDrawable(watermarkDarawable);
			mWaterMarkImageView.setEditable(true);
			mWaterMarkImageView.invalidate();
		} else {
			L.l("============adjust video layout====");
			// Video case: shows the container, sizes it, and scales the player to the watermark
			// frame's dimensions before loading the stored path.
			showVideoWatermark();
			adjustVideoWatermarkLayout();
			int m_nSrcVideoWidth = mRightShuiyinImg.getWidth();
			int m_nSrcVideoHeight = mRightShuiyinImg.getHeight();
			mWaterMarkVideoView.setVideoScale(m_nSrcVideoWidth,
					m_nSrcVideoHeight);
			mWaterMarkVideoView.setVideoPath(MyConfig
					.getDefaultWatermarkPath(this));
			mWatermarkButton.setImageBitmap(mRightShuiyinImg);
		}

	}

	/**
	 * These two compare only the stored type. isGifWatermark and isVideoWatermark also check the
	 * file extension.
	 */
	private boolean isPictureWatermark() {

		return MyConfig.getDefaultWatermarkWatermarkType(this) == MyConfig.WATERMARK_TYPE_PICTURE;
	}

	private boolean isVideoWatermarkType() {

		return MyConfig.getDefaultWatermarkWatermarkType(this) == MyConfig.WATERMARK_TYPE_VIDEO;
	}

	/**
	 * Back closes the thumbnail popup when it is showing and otherwise finishes the activity. The
	 * key is consumed in both cases.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (popupWindow != null) {
				if (popupWindow.isShowing()) {
					popupWindow.dismiss();
				} else {
					this.finish();
				}
			} else {
				this.finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Installed before any other setup, so failures during view creation also reach this
		// handler.
		Thread.setDefaultUncaughtExceptionHandler(this);
		// initData must run before initViews, because initMainView reads mListImgFiles to choose
		// between the last image and a default resource.
		initData();
		initViews();
		bindService();
		// The three action strings must match those passed to MTWaterMarkingManager in
		// saveCurrentBitmap, spelling included, or the progress and completion broadcasts never
		// arrive.
		IntentFilter filter = new IntentFilter();
		filter.addAction("image_video_action_watermarking_done");
		filter.addAction("image_video_action_watermarking_cancel");
		filter.addAction("iamge_video_action_watermarking_update");
		registerReceiver(mUpdateBroadcastReceiver, filter);
	}

	/**
	 * Fills mListImgFiles from the launching intent and keeps the context used by the MyConfig
	 * calls.
	 */
	private void initData() {

		if (getIntent() != null) {

			// A VIEW intent contributes a single path: a file URI's decoded path, or a content URI's
			// media-store path or cached copy. Other intents replace the whole list with the
			// "AllSelected" bundle entry.
			if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
				Uri uri = getIntent().getData();
				String pathString = MyUriUtils.getPathFromUri(this, uri);
				if (pathString != null) {
					mListImgFiles.add(pathString);
				}
			} else {
				// A missing bundle leaves the list empty. A bundle without the key replaces the
				// list with whatever getStringArrayList returns for it.
				Bundle bundle = getIntent().getBundleExtra("All");
				if (bundle != null) {
					mListImgFiles = bundle.getStringArrayList("AllSelected");
				}
			}

		}
		mContext = this;

	}

	private void bindService() {

		// BIND_AUTO_CREATE starts the service if needed. The connection fills mWaterMarkingService
		// later and asynchronously, so it can still be null right after this call.
		Intent intent = new Intent(this, WaterMarkingService.class);
		bindService(intent, conn, Context.BIND_AUTO_CREATE);
	}

	private void unbindService() {

		// Unbinds only once the connection has delivered a service.
		if (mWaterMarkingService != null) {
			unbindService(conn);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		// A result without an intent is ignored by every branch, including a successful one.
		if (data == null) {
			return;
		}
		// Decodes the captured file into mFirstLoadedImg and recentres the watermark in the
		// preview.
		if ((resultCode == RESULT_OK) && (requestCode == RESULT_CAMERA_IMAGE)) {
			mFirstLoadedImg = BitmapFactory.decodeFile(mStringCameraImgPathName);
			mSrcImage.setImageDrawable(getDrawableByPath(mStringCameraImgPathName));
			PointF pf = new PointF();
			pf.x = mSrcImage.getWidth() / 2;
			pf.y = mSrcImage.getHeight() / 2;
			mWaterMarkImageView.setCenterPoint(pf);
			mWaterMarkImageView.invalidate();
		} else if (requestCode == LOAD_FROM_GALLERY && resultCode == RESULT_OK) {
			MyConfig.setDefaultWatermarkWatermarkType(this,MyConfig.WATERMARK_TYPE_PICTURE);
			Bundle bundle = data.getBundleExtra("All_Shuiyin");
			String picture_Path = bundle.getString("Shuiyin_Path");

			MyConfig.setDefaultWatermarkPath(this, picture_Path);
			// Loaded through getDrawableByPath, so a GIF path gives an animated drawable while the
			// button shows a decoded still.
			Drawable d = getDrawableByPath(picture_Path);

			mRightShuiyinImg = BitmapFactory.decodeFile(picture_Path);
			mSrcImage.setImageBitmap(mFirstLoadedImg);
			mWatermarkButton.setImageBitmap(mRightShuiyinImg);

			showImgWatermark();
			PointF pointf = adjustWatermarkCenterPoint();
			mWaterMarkImageView.setCenterPoint(pointf);
			mWaterMarkImageView.setWaterMarkDrawable(d);
			mWaterMarkImageView.invalidate();

		} else if ((requestCode == LOAD_DEFINE_TEMPLATE || requestCode == LOAD_TEMPLATE)
				&& resultCode == RESULT_OK) {
			String urlPath = data.getStringExtra("bitmapPath");
			showImgWatermark();
			setTemplateBitmapForWatermark(urlPath);
		} else if (requestCode == LOAD_STICK && resultCode == RESULT_OK) {
			String urlPath = data.getStringExtra("bitmapPath");
			// A sticker result without a path is ignored and leaves the current watermark in
			// place.
			if (urlPath != null && !urlPath.isEmpty()) {
				showImgWatermark();
				setStickBitmap(urlPath);
			}
		} else if (requestCode == LOAD_VIDEO_WATERMARK && resultCode == RESULT_OK) {
			// Only the last selected item's path is kept. The file must exist and be non-empty
			// before the video is used, otherwise a toast shows the path.
			ArrayList<MediaItem> mMediaSelectedList = MediaPickerActivity.getMediaItemSelected(data);
			String path = null;
			if(mMediaSelectedList !=null){
				for (MediaItem mediaItem : mMediaSelectedList) {
					path = mediaItem.getPathOrigin(this);
				}
				File file = new File(path);
				if (file.length() > 0 && file.exists()) {
					initVideoWatermark(path);
				} else {
					Toast.makeText(this, "此视频已不存在:" + path, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Switches to the still watermark overlay. A playing video watermark is stopped first so it
	 * does not keep playing while hidden.
	 */
	private void showImgWatermark() {

		if (mWaterMarkVideoView != null && mWaterMarkVideoView.isPlaying()) {
			mWaterMarkVideoView.stopPlayback();
		}
		mWaterMarkRelativeLayout.setVisibility(View.GONE);
		mWaterMarkImageView.setVisibility(View.VISIBLE);
		mWaterMarkImageView.setEditable(true);
		mWaterMarkImageView.invalidate();
	}

	/**
	 * Leaves the video stopped or playing as it is; playback is started by the prepared listener.
	 */
	private void showVideoWatermark() {

		mWaterMarkRelativeLayout.setVisibility(View.VISIBLE);
		mWaterMarkImageView.setVisibility(View.GONE);
	}

	/**
	 * Uses the video's first frame as the button thumbnail and to set the player's scale. The type
	 * and path are saved only after all of these steps succeed, so a failure leaves the old
	 * watermark saved and only shows a toast.
	 */
	private void initVideoWatermark(String videoPath) {

		adjustVideoWatermarkLayout();
		MediaMetadataRetriever mmr = new MediaMetadataRetriever();
		try {
			if (!videoPath.isEmpty()) {
				mmr.setDataSource(videoPath);
			}
			mRightShuiyinImg = mmr.getFrameAtTime();
			int m_nSrcVideoWidth = mRightShuiyinImg.getWidth();
			int m_nSrcVideoHeight = mRightShuiyinImg.getHeight();
			mWaterMarkVideoView.setVideoScale(m_nSrcVideoWidth, m_nSrcVideoHeight);
			mWaterMarkVideoView.setVideoPath(videoPath);

			showVideoWatermark();

			mWatermarkButton.setImageBitmap(mRightShuiyinImg);
			MyConfig.setDefaultWatermarkWatermarkType(this,
					MyConfig.WATERMARK_TYPE_VIDEO);
			MyConfig.setDefaultWatermarkPath(this, videoPath);
		} catch (Exception e) {
			Toast.makeText(this, "此视频已不存在,路径:" + videoPath,Toast.LENGTH_LONG).show();
		} finally {
			// The retriever is released on every path, including the failure branch.
			try { mmr.release(); } catch (IOException e) { }
		}
	}

	/**
	 * Same width-or-height fit as updateWatermarkView, applied to the video container; the video
	 * view places itself inside it.
	 */
	private void adjustVideoWatermarkLayout() {

		android.view.ViewGroup.LayoutParams paraWaterMark = mWaterMarkRelativeLayout
				.getLayoutParams();

		double fWidthDivHeight = (double) mFirstLoadedImg.getWidth()
				/ mFirstLoadedImg.getHeight();
		double fWidthDivHeightBase = (double) mSrcImage.getWidth()
				/ (double) mSrcImage.getHeight();
		if (fWidthDivHeight > fWidthDivHeightBase) {
			double fImageScale = (double) mSrcImage.getWidth()
					/ mFirstLoadedImg.getWidth();
			int height = (int) (mFirstLoadedImg.getHeight() * fImageScale);
			paraWaterMark.height = height;
			paraWaterMark.width = mSrcImage.getWidth();
			mWaterMarkRelativeLayout.setLayoutParams(paraWaterMark);
		} else {
			double fImageScale = (double) mSrcImage.getHeight()
					/ mFirstLoadedImg.getHeight();
			int width = (int) (mFirstLoadedImg.getWidth() * fImageScale);
			paraWaterMark.height = mSrcImage.getHeight();
			paraWaterMark.width = width;
			mWaterMarkRelativeLayout.setLayoutParams(paraWaterMark);
		}
	}

	/**
	 * Returns a centre that keeps the watermark at the same relative place when the overlay is
	 * resized for a new source image. Example: a centre at (200, 300) in a 1080x810 overlay is
	 * relative (0.185, 0.370). For a 3000x4000 image in a 1080x1440 preview the overlay becomes
	 * 1080x1440, so the centre moves to about (200, 533).
	 */
	public PointF adjustWatermarkCenterPoint() {

		android.view.ViewGroup.LayoutParams paraWaterMark = mWaterMarkImageView
				.getLayoutParams();

		double fWidthDivHeight = (double) mFirstLoadedImg.getWidth()
				/ mFirstLoadedImg.getHeight();
		double fWidthDivHeightBase = (double) mSrcImage.getWidth()
				/ (double) mSrcImage.getHeight();

		PointF pfFormer = mWaterMarkImageView.getCenterPoint();

		L.l("========pfFormer=====x:" + pfFormer.x + "======y:" + pfFormer.y);

		// (0, 0) is treated as not yet placed, and the centre of the preview is used instead.
		if (pfFormer.x == 0 && pfFormer.y == 0) {
			pfFormer.x = mSrcImage.getWidth() / 2;
			pfFormer.y = mSrcImage.getHeight() / 2;
		} else {
			L.l("========pfFormer=1====x:" + pfFormer.x + "======y:"
					+ pfFormer.y);
			// The ratios use the overlay's current size. The new layout params only take effect on
			// the next layout pass.
			double fRelativeX = (double) pfFormer.x
					/ (double) mWaterMarkImageView.getWidth();
			double fRelativeY = (double) pfFormer.y
					/ (double) mWaterMarkImageView.getHeight();

			if (fWidthDivHeight > fWidthDivHeightBase) {
				double fImageScale = (double) mSrcImage.getWidth()
						/ mFirstLoadedImg.getWidth();
				int height = (int) (mFirstLoadedImg.getHeight() * fImageScale);

				paraWaterMark.height = height;
				paraWaterMark.width = mSrcImage.getWidth();
				mWaterMarkImageView.setLayoutParams(paraWaterMark);
				pfFormer.x = (float) (mSrcImage.getWidth() * fRelativeX);
				pfFormer.y = (float) (height * fRelativeY);
			} else {
				double fImageScale = (double) mSrcImage.getHeight()
						/ mFirstLoadedImg.getHeight();
				int width = (int) (mFirstLoadedImg.getWidth() * fImageScale);
				paraWaterMark.height = mSrcImage.getHeight();
				paraWaterMark.width = width;
				mWaterMarkImageView.setLayoutParams(paraWaterMark);
				pfFormer.x = (float) (width * fRelativeX);
				pfFormer.y = (float) (mSrcImage.getHeight() * fRelativeY);
			}

		}

		return pfFormer;
	}

	/**
	 * Stickers are read through CoverImageManager.getStickEncrypt rather than BitmapFactory, both
	 * here and in doWatermarkImg.
	 */
	private void setStickBitmap(String urlPath) {

		MyConfig.setDefaultWatermarkWatermarkType(this,
				MyConfig.WATERMARK_TYPE_STICK);
		MyConfig.setDefaultWatermarkPath(this, urlPath);
		mRightShuiyinImg = CoverImageManager.getStickEncrypt(urlPath);

		updateWatermarkButton();

	}

	/**
	 * Pushes mRightShuiyinImg to the button and the overlay and keeps the relative position.
	 * Callers must set the bitmap and the stored type first.
	 */
	public void updateWatermarkButton() {

		mWatermarkButton.setImageBitmap(mRightShuiyinImg);
		PointF pointf = adjustWatermarkCenterPoint();
		mWaterMarkImageView.setCenterPoint(pointf);
		mWaterMarkImageView.setWaterMarkDrawable(DrawableBitmapUtils
				.bitmapToDrawable(getResources(), mRightShuiyinImg));
		mWaterMarkImageView.setFramePadding(0);
		mWaterMarkImageView.setEditable(true);
		mWaterMarkImageView.invalidate();

	}

	/**
	 * Templates are plain image files decoded at full size. The alpha is not applied here, only in
	 * doWatermarkImg and scrollMakeBitmapAlpha.
	 */
	private void setTemplateBitmapForWatermark(String path) {
		MyConfig.setDefaultWatermarkWatermarkType(this,
				MyConfig.WATERMARK_TYPE_TEMPLATE);
		MyConfig.setDefaultWatermarkPath(this, path);
		mRightShuiyinImg = BitmapFactory.decodeFile(path);
		updateWatermarkButton();
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
		unbindService();
		unregisterReceiver(mUpdateBroadcastReceiver);
		// The source, background and thumbnail bitmaps are recycled here.
		if (mFirstLoadedImg != null) {
			mFirstLoadedImg.recycle();
			mFirstLoadedImg = null;
		}
		if (mBlurBackgroundImg != null) {
			mBlurBackgroundImg.recycle();
			mBlurBackgroundImg = null;
		}
		if (mLeftBottomImg != null) {
			mLeftBottomImg.recycle();
			mLeftBottomImg = null;
		}
		// For still watermarks the bitmap is passed through the overlay's matrix at scale 1.0, and
		// the resulting height is stored. doWatermarkImg and scrollMakeBitmapAlpha later use that
		// height for picture and sticker thumbnails, so the next session opens at the size the
		// user left.
		if (!isVideoWatermark()) {
			if (mRightShuiyinImg != null) {
				Matrix matrix = mWaterMarkImageView.getWaterMarkMatrix(1.0f);
				int width = mRightShuiyinImg.getWidth();
				int height = mRightShuiyinImg.getHeight();
				if (width > 0 && height > 0) {
					Bitmap returnBm = Bitmap.createBitmap(mRightShuiyinImg, 0,
							0, width, height, matrix, true);
					if (returnBm != null) {
						MyConfig.setImgWatermarkHeight(returnBm.getHeight());
						returnBm.recycle();
					}
				}
				mRightShuiyinImg.recycle();
				mRightShuiyinImg = null;

			}

		}

		imageCache = null;
	}

	@Override
	protected void onStart() {

		super.onStart();
	}

	/**
	 * Hands over the current selection under IMG and IMGLIST when there is one, so the picker can
	 * start from it.
	 */
	private void startSelectOriginalPicturesActivity() {

		Intent intent = new Intent(this, SelectOriginalPicturesActivity.class);
		if (mListImgFiles != null && mListImgFiles.size() > 0) {
			Bundle bundle = new Bundle();
			bundle.putStringArrayList("IMGLIST", mListImgFiles);
			intent.putExtra("IMG", bundle);
		}

		startActivity(intent);
	}

	/**
	 * Switches the preview to one entry of the list: background, thumbnail, preview image and
	 * watermark centre. If decoding throws IOException, mFirstLoadedImg keeps the previous image
	 * and the layout uses that.
	 */
	public synchronized void setPreviewView(int position) {

		try {
			mFirstLoadedImg = getFirstLoadingImg(mListImgFiles.get(position));

		} catch (IOException e) {

			e.printStackTrace();
		}
		Bitmap img = BitmapUtil.blur(this, mFirstLoadedImg,
				MyConfig.getScreenWidth(this), MyConfig.getScreenHeight(this));
		mBackgroundLayout.setBackgroundDrawable(new BitmapDrawable(
				getResources(), img));
		mOriginalPictureButton
				.setImageBitmap(ThumbnailUtils.extractThumbnail(
						mFirstLoadedImg, ORIGINAL_BUTTON_WIDTH,
						ORIGINAL_BUTTON_HEIGHT));
		// Loaded from the file rather than the cached bitmap, so a GIF source plays in the
		// preview.
		mSrcImage.setImageDrawable(getDrawableByPath(mListImgFiles.get(position)));
		mWaterMarkImageView.setCenterPoint(adjustWatermarkCenterPoint());

		Drawable watermarkDarawable = isGifWatermark() ? getDrawableByPath(MyConfig
				.getDefaultWatermarkPath(this)) : DrawableBitmapUtils
				.bitmapToDrawable(getResources(), mRightShuiyinImg);
		mWaterMarkImageView.setWaterMarkDrawable(watermarkDarawable);
		mWaterMarkImageView.invalidate();

	}

	/**
	 * Decoded previews are held by soft reference and keyed by MD5Config.md5Hex(path). A
	 * cleared reference is decoded again and put back under the same key. The map is created
	 * lazily on the first call.
	 */
	public Bitmap getFirstLoadingImg(String path) throws IOException {

		Bitmap bitmap = null;

		if (imageCache == null) {
			imageCache = new HashMap<String, SoftReference<Bitmap>>();
			SoftReference<Bitmap> softBitmap = new SoftReference<Bitmap>(
					BitmapUtil.revitionImageSize(path));
			// The key is built from the path string, so one file reached through two different
			// path strings is decoded and cached twice.
			String key = MD5Config.md5Hex(path);
			imageCache.put(key, softBitmap);
			bitmap = softBitmap.get();
		} else if (imageCache.containsKey(MD5Config.md5Hex(path))) {
			String key = MD5Config.md5Hex(path);
			bitmap = imageCache.get(key).get();
			if (bitmap == null) {
				bitmap = BitmapUtil.revitionImageSize(path);
				SoftReference<Bitmap> softBitmap = new SoftReference<Bitmap>(
						bitmap);
				imageCache.put(key, softBitmap);
			}
		} else {
			bitmap = BitmapUtil.revitionImageSize(path);
			SoftReference<Bitmap> softBitmap = new SoftReference<Bitmap>(bitmap);
			String key = MD5Config.md5Hex(path);
			imageCache.put(key, softBitmap);
		}

		return bitmap;
	}

	@Override
	public void onResume() {

		super.onResume();
		// Session analytics: onResume and onPause are reported in pairs.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {

		super.onPause();
		MobclickAgent.onPause(this);
		// The progress dialog, the thumbnail popup and video playback are all closed or paused
		// when leaving, so none outlive the visible window.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}

		if (popupWindow != null) {
			popupWindow.dismiss();
		}
		if (mWaterMarkVideoView != null && mWaterMarkVideoView.isPlaying()) {
			mWaterMarkVideoView.pause();
		}
	}

	/**
	 * Routes the four buttons: back, the source thumbnail, the watermark chooser and save.
	 */
	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.btn_load_img) {
			this.finish();
		} else if (view.getId() == R.id.img_xiangce) {
			// With no images the picker opens directly. Otherwise a popup of thumbnails opens
			// above the thumbnail button.
			if (mListImgFiles.size() <= 0) {
				startSelectOriginalPicturesActivity();
			} else {
				popupWindow = null;
				popupWindow = showPicturesPopupWindow(mContext,
						R.layout.popup_window_xiangce, R.drawable.xiangce_bg);
				// The negative y offset lifts the popup by 2.5 button heights; a button 160 px
				// tall moves it up 400 px.
				popupWindow.showAsDropDown(mOriginalPictureButton, -30,
						-(int) (mOriginalPictureButton.getHeight() * 2.5));

				// The long-press hint is shown until the stored count reaches Long_Pressed_Max.
				if (MyConfig.getLongPressedListItemCount(this) < MyConfig.Long_Pressed_Max) {
					Toast.makeText(
							this,
							getResources().getString(
									R.string.long_press_list_item_cancel),
							Toast.LENGTH_LONG).show();
					MyConfig.setLongPressedListItemCount(this,
							MyConfig.getLongPressedListItemCount(this) + 1);
				}
			}
		} else if (view.getId() == R.id.img_shuiyin) {
			final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
					this);
			// The chosen row index goes to handleOptionItemSelected, so the order of
			// R.array.options must match its cases.
			dialogBuilder.setItems(R.array.options, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,int which) {
					handleOptionItemSelected(which);
				}
			});
			dialogBuilder.show();
		} else if (view.getId() == R.id.btn_save_share) {
			// Saving needs at least one source image and is blocked while the service reports a
			// task in progress.
			if (mListImgFiles.size() == 0) {
				Toast.makeText(
						this,
						getResources().getString(
								R.string.press_downleft_select_original),
						Toast.LENGTH_SHORT).show();
				return;
			} else if(mWaterMarkingService != null && mWaterMarkingService.isWaterMarking()){
				MTDialogManager.getInstance().showCheckWaterMarkingTaskDialog(this);
			}else {
				showSaveMethodPopupWindow(this, mButtonSave);

			}
		}
	}

	/**
	 * Offers soft or hard decoding. Either button saves the choice as 0 or 1 in MyConfig and
	 * starts saving. The popup is focusable and centred on the given view.
	 */
	public void showSaveMethodPopupWindow(Context mContext, View view) {
		final View contentView = LayoutInflater.from(mContext).inflate(
				R.layout.popup_decode_menu, null);
		Button soft_decode_button = (Button) contentView
				.findViewById(R.id.soft_decode);
		Button hard_decode_button = (Button) contentView
				.findViewById(R.id.hard_decode);

		soft_decode_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (hardDecodePopupWindow.isShowing()
						&& hardDecodePopupWindow != null) {
					hardDecodePopupWindow.dismiss();
				}
				MyConfig.setIsHardDecode(ImgMainActivity.this, 0);
				saveBitmapNow();
			}

		});

		hard_decode_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (hardDecodePopupWindow.isShowing()
						&& hardDecodePopupWindow != null) {
					hardDecodePopupWindow.dismiss();
				}
				MyConfig.setIsHardDecode(ImgMainActivity.this, 1);
				saveBitmapNow();
			}

		});

		hardDecodePopupWindow = new android.widget.PopupWindow(contentView,
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		hardDecodePopupWindow.setTouchable(true);
		// Returning false lets every touch reach the popup's normal handling.
		hardDecodePopupWindow.setTouchInterceptor(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent motionevent) {
				return false;
			}
		});
		hardDecodePopupWindow.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.xiangce_bg));
		hardDecodePopupWindow.showAtLocation(view, Gravity.CENTER,
				0, 0);

	}

	/**
	 * The first three saves always run and raise the stored count. Later saves run only once the
	 * comment flag is set; otherwise the comment dialog appears. Example: counts 0, 1 and 2 save
	 * and end at 3, and the fourth press shows the dialog unless the user already accepted.
	 * calculateAllScaleAndPoint must come first because saveCurrentBitmap reads its lists by
	 * index.
	 */
	public void saveBitmapNow() {
		if (MyConfig.getRepaintPictureSaveCount(this) < 3) {
			int nSaveCount = MyConfig.getRepaintPictureSaveCount(this) + 1;
			calculateAllScaleAndPoint();
			new SaveImagesProcessTask(this).execute(mListImgFiles);
			MyConfig.setRepaintPictureSaveCount(this, nSaveCount);
		} else {
			if (MyConfig.getRepaintComment(this)) {
				calculateAllScaleAndPoint();
				new SaveImagesProcessTask(this).execute(mListImgFiles);
			} else {
				showCommentDialog();

			}
		}
	}

	/**
	 * Asks the user to rate the app. Accepting sets the comment flag, which unlocks further saves,
	 * then opens the store listing. A toast is shown if no store app handles it.
	 */
	protected void showCommentDialog() {
		AppQuitDialog.Builder myBuilder = new AppQuitDialog.Builder(this);
		myBuilder.setTitle(getResources().getString(R.string.comment_title));
		myBuilder
				.setMessage(getResources().getString(R.string.comment_message));
		myBuilder.setBackButton(
				getResources().getString(R.string.comment_sure),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						MyConfig.setRepaintComment(ImgMainActivity.this, 1);
						dialog.dismiss();
						dialog = null;
						try {
							Intent viewIntent = new Intent(
									"android.intent.action.VIEW",
									Uri.parse("market://details?id="
											+ "com.dordenor.xiaodaomuyu"));
							startActivity(viewIntent);
						} catch (ActivityNotFoundException e) {
							Toast.makeText(getApplicationContext(),
									R.string.no_market_installed,
									Toast.LENGTH_SHORT).show();
						}
					}
				});

		myBuilder.setConfirmButton(
				getResources().getString(R.string.comment_cancel),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						dialog.dismiss();
						dialog = null;
					}
				});

		// The dialog is kept in a field so both button handlers can dismiss it and set it back to
		// null.
		dialog = myBuilder.createQuitDialog();
		dialog.show();
	}

	/**
	 * Runs the per-image save loop off the main thread. Dialog changes go through
	 * mProgressHandler.
	 */
	class SaveImagesProcessTask extends AsyncTask<List, Integer, Boolean> {

		Context mContext;

		public SaveImagesProcessTask(Context mcontext) {

			mContext = mcontext;
			// Replaces the shared progress dialog. Its maximum is the number of images, so image
			// progress shows as a count.
			progressDialog = null;
			progressDialog = new ProgressDialog(mcontext);
			progressDialog.setTitle(mcontext.getString(R.string.str_processing));
			progressDialog.setProgress(0);
			progressDialog.setMax(mListImgFiles.size());
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		}

		@Override
		protected void onPreExecute() {

			super.onPreExecute();
			mProgressHandler.sendEmptyMessage(PROGRESS_DIALOG_SHOW);
		}

		@Override
		protected Boolean doInBackground(List... mlist) {

			// Only the first list is used; execute passes mListImgFiles.
			saveBitmapByThread(mlist[0]);
			return null;
		}

		private void saveBitmapByThread(List<String> mList) {

			// Each image waits 200 ms and requests garbage collection before its command is built.
			for (int i = 0; i < mList.size(); i++) {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {

					e.printStackTrace();
				}
				String imgPath = mList.get(i);
				System.gc();

				// Temporarily strip spaces from the file name, then restore it
				String newPath = dealVideoSpacePath(imgPath, null);

				// The command gets the space-free path. The call below then renames the file back,
				// or leaves it when a file already sits at the old path.
				saveCurrentBitmap(i, newPath);

				dealVideoSpacePath(newPath, imgPath);
			}

		}

		@Override
		protected void onProgressUpdate(Integer... values) {

			super.onProgressUpdate(values);
		}

		/**
		 * Still watermarks finish here: dismiss the dialog, delete the temporary GIF, refresh the
		 * folder list and open the finished screen. A video watermark finishes instead when the
		 * done or cancel broadcast arrives.
		 */
		@Override
		protected void onPostExecute(Boolean result) {

			super.onPostExecute(result);
			if (!isVideoWatermark()) {
				mProgressHandler.sendEmptyMessage(PROGRESS_DIALOG_DISMISS);
				deleteTempWatermarkGif();
				GetImageFolderSingleInstance.Instance(ImgMainActivity.this).flashInit();
				startShareWatermarkPicturesActivity();
			}

		}
	}

	/**
	 * For each source image, records the preview-to-image scale on the axis that fits and the
	 * watermark centre in that image's pixels. Only the header is decoded, so full images are not
	 * loaded. Example: a 4000x3000 image in a 1080x1440 preview gets scale 0.27, and a centre at
	 * the overlay's middle maps to (2000, 1500).
	 */
	private void calculateAllScaleAndPoint() {

		int sum = mListImgFiles.size();
		m_fImgZoomScale.clear();
		m_fImgWidthDivHeight.clear();
		m_pfImgMarkCenter.clear();
		int nSurfaceW = mSrcImage.getWidth();
		int nSurfaceH = mSrcImage.getHeight();

		PointF pfFormer = mWaterMarkImageView.getCenterPoint();
		// The relative centre is taken once from the overlay and applied to every image, so all
		// images get the watermark at the same relative place.
		double fRelativeX = (double) pfFormer.x
				/ (double) mWaterMarkImageView.getWidth();
		double fRelativeY = (double) pfFormer.y
				/ (double) mWaterMarkImageView.getHeight();

		for (int i = 0; i < sum; i++) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(mListImgFiles.get(i), options);
			int nWidth = options.outWidth;
			int nHeight = options.outHeight;
			double fWidthDivHeight = (double) nWidth / nHeight;
			double fWidthDivHeightBase = (double) mSrcImage.getWidth()
					/ (double) mSrcImage.getHeight();
			if (fWidthDivHeight > fWidthDivHeightBase) {
				m_fImgZoomScale.add((double) nSurfaceW / nWidth);
			} else {
				m_fImgZoomScale.add((double) nSurfaceH / nHeight);
			}
			m_fImgWidthDivHeight.add((double) nWidth / nHeight);

			PointF pfTemp = new PointF();
			pfTemp.x = (float) (nWidth * fRelativeX);
			pfTemp.y = (float) (nHeight * fRelativeY);
			m_pfImgMarkCenter.add(pfTemp);
		}

	}

	/**
	 * Cases follow the order of R.array.options: 0 opens the text settings, 1 the picture picker,
	 * 2 a single-video picker, 3 stickers and 4 templates.
	 */
	private void handleOptionItemSelected(int item) {

		switch (item) {
		case 0:// add text
			MTDialogManager.getInstance().showWatermarkSettingDialog(this, this);
			if (MyConfig.getLongPressedCount(this) < MyConfig.Long_Pressed_Max) {
				Toast.makeText(
						this,
						getResources().getString(R.string.long_press_select_pics),
						Toast.LENGTH_LONG).show();
				MyConfig.setLongPressedCount(this,
						MyConfig.getLongPressedCount(this) + 1);
			}
			break;
		case 1:// selectgallery
			Intent intent = new Intent(ImgMainActivity.this,SelectWatermarkPictureActivity.class);
			intent.putExtra("activity_tag", "img");
			startActivityForResult(intent, LOAD_FROM_GALLERY);
			break;
		case 2:// video
			MediaOptions.Builder builder = new MediaOptions.Builder();
			// Only videos can be picked, one at a time, with no fixed aspect ratio and a warning
			// before recording.
			MediaOptions options = builder.selectVideo()
					.setFixAspectRatio(false).setShowWarningBeforeRecordVideo(
							true).canSelectMultiVideo(false).build();
			MediaPickerActivity.open(this, LOAD_VIDEO_WATERMARK, options);

			break;
		case 3:// sticker
			Intent intent2 = new Intent(ImgMainActivity.this,StickActivity.class);
			startActivityForResult(intent2, LOAD_STICK);
			break;
		case 4:// select template
			Intent intent3 = new Intent(ImgMainActivity.this,TemplateActivity.class);
			startActivityForResult(intent3, LOAD_TEMPLATE);
			break;
		default:
			break;
		}
	}

	/**
	 * Long press opens the source picker or the picture watermark picker. Returning false does not
	 * consume the event, so Android also delivers the normal click when the finger lifts.
	 */
	@Override
	public boolean onLongClick(View view) {

		if (view.getId() == R.id.img_xiangce) {
			startSelectOriginalPicturesActivity();
		} else if (view.getId() == R.id.img_shuiyin) {
			startSelectWatermarkPictureActivity();
		}

		return false;
	}

	private void startSelectWatermarkPictureActivity() {

		Intent intent = new Intent(this, SelectWatermarkPictureActivity.class);
		intent.putExtra("activity_tag", "img");
		startActivityForResult(intent, LOAD_FROM_GALLERY);
	}

	private void initViews() {

		// Views are found before any listener or initMainView uses them, so this must run first in
		// initViews.
		setContentView(R.layout.activity_img_main);
		mButtonImage = (Button) findViewById(R.id.btn_load_img);
		mOriginalPictureButton = (ImageView) findViewById(R.id.img_xiangce);
		mWatermarkButton = (ImageButton) findViewById(R.id.img_shuiyin);
		mWaterMarkImageView = (GifWatermarkImageView) findViewById(R.id.iv_watermark);
		mWaterMarkVideoView = (VideoWatermarkImageView) findViewById(R.id.video_watermark);
		mWaterMarkVideoControl = (Button) findViewById(R.id.video_watermark_control);
		mWaterMarkRelativeLayout = (RelativeLayout) findViewById(R.id.video_watermark_layout);

		mBackgroundLayout = (ImageView) findViewById(R.id.idlayout);
		mButtonSave = (Button) findViewById(R.id.btn_save_share);
		verticalAlphaSeekBar = (VerticalSeekBar) findViewById(R.id.verticalSeekBar);

		mSrcImage = (GifImageView) findViewById(R.id.imgview_src);
		mButtonImage.setOnClickListener(this);
		mButtonSave.setOnClickListener(this);
		mOriginalPictureButton.setOnClickListener(this);
		mWatermarkButton.setOnClickListener(this);
		mOriginalPictureButton.setOnLongClickListener(this);
		mWatermarkButton.setOnLongClickListener(this);
		// The seek bar starts at the stored alpha.
		verticalAlphaSeekBar.setProgress(MyConfig
				.getDefaultWatermarkAlpha(this));
		verticalAlphaSeekBar
				.setOnSeekBarChangeListener(verticalSeekBarChangeListener);
		verticalAlphaSeekBar
				.setOnVerticalSeekBarChangeListener(new VerticalSeekBar.OnVerticalSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {

						// GIF watermarks keep their alpha. For every other type the value is saved
						// and the watermark is rebuilt through scrollMakeBitmapAlpha.
						if (isGifWatermark()) {
							Toast.makeText(ImgMainActivity.this,
									R.string.gif_alpha_warm, Toast.LENGTH_SHORT)
									.show();
						} else {
							current = seekBar.getProgress();
							MyConfig.setDefaultWatermarkAlpha(mContext,
									current);
							scrollMakeBitmapAlpha(current);
						}

					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}
				});

		mWaterMarkImageView
				.setOnWaterMarkViewTouchListener(new ImgWaterMarkImageView.OnWaterMarkViewTouchListener() {

					@Override
					public void onTouchInTheWaterMark() {

						// A tap inside the watermark reopens the editor for its type. Stickers and
						// videos have no branch here, so tapping them does nothing.
						int watermarkType = MyConfig
								.getDefaultWatermarkWatermarkType(ImgMainActivity.this);

						if (watermarkType == MyConfig.WATERMARK_TYPE_WORD) {
							MTDialogManager.getInstance().showWatermarkSettingDialog(ImgMainActivity.this, ImgMainActivity.this);

						} else if (watermarkType == MyConfig.WATERMARK_TYPE_PICTURE) {
							startSelectWatermarkPictureActivity();
						} else if (watermarkType == MyConfig.WATERMARK_TYPE_TEMPLATE) {
							Intent intent = new Intent(ImgMainActivity.this,CustomizeMainActivity.class);
							startActivityForResult(intent, LOAD_DEFINE_TEMPLATE);
						}
					}

					@Override
					public void onWaterMarkViewTouchEvent(MotionEvent event) {


					}

				});
		mWaterMarkVideoView.setVideoControlButton(mWaterMarkVideoControl);

		// The player starts only while a video watermark is active, so a late prepare after
		// switching to a still type does not play. Any exception from start is swallowed.
		mWaterMarkVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer arg0) {
				try {
					L.l("============video prepare ok====now====");
					if (isVideoWatermark()) {
						arg0.start();
					}

				} catch (Exception e) {

				}
			}
		});
		// Called last, after every view and listener it touches exists.
		initMainView();
	}

	/**
	 * This builds the watermark thumbnail for the stored type. The local variable hides the field,
	 * so the field is left alone. Picture, template, sticker and video fall back to a text
	 * watermark when their source decodes to null or, for video, cannot be read.
	 */
	private Bitmap doWatermarkImg() {
		// Each branch leaves the local null on failure, and a rendered text watermark replaces
		// null. The shared argument list to createBitmapFromBitmap passes the stored colour,
		// background, shadow, text, alpha, typeface and screen density.
		Bitmap mRightShuiyinImg = null;
		if (MyConfig.getDefaultWatermarkWatermarkType(this) == MyConfig.WATERMARK_TYPE_WORD) {
			mRightShuiyinImg = ImageUtil.createBitmapFromBitmap(
					MyConfig.getDefaultWatermarkColor(mContext),
					MyConfig.getDefaultWatermarkBackgroundColor(mContext),
					new float[] { 5, 2, 2, MyConfig.getDefaultWatermarkShadowColor(mContext) },
					MyConfig.getDefaultWatermarkText(mContext),
					MyConfig.getDefaultWatermarkAlpha(mContext),
					MyConfig.getDefaultTypeface(mContext), mRightShuiyinImg,DpiHelper.getDpi(mContext));
		} else if (MyConfig
				.getDefaultWatermarkWatermarkType(this) == MyConfig.WATERMARK_TYPE_PICTURE) {
			String picturePath = MyConfig.getDefaultWatermarkPath(this);	
			Bitmap bmp = BitmapFactory.decodeFile(picturePath);
			if(bmp != null){
				double fWidthDivHeightBase = (double) bmp.getWidth()
						/ bmp.getHeight();
				// The thumbnail keeps the source ratio at the stored watermark height. Example: a
				// 600x300 picture with a stored height of 200 gives a 400x200 thumbnail.
				int nWidth = (int) (MyConfig.getImgWatermarkHeight() * fWidthDivHeightBase);
				mRightShuiyinImg = ImageUtil.getTransparentBitmap(ThumbnailUtils
						.extractThumbnail(bmp, nWidth,
								MyConfig.getImgWatermarkHeight()),
								MyConfig.getDefaultWatermarkAlpha(this));
			}else{
				mRightShuiyinImg =ImageUtil.createBitmapFromBitmap(
						MyConfig.getDefaultWatermarkColor(mContext),
						MyConfig.getDefaultWatermarkBackgroundColor(mContext),
						new float[] { 5, 2, 2, MyConfig.getDefaultWatermarkShadowColor(mContext) },
						MyConfig.getDefaultWatermarkText(mContext),
						MyConfig.getDefaultWatermarkAlpha(mContext),
						MyConfig.getDefaultTypeface(mContext), mRightShuiyinImg,DpiHelper.getDpi(mContext));
			}

	
		} else if (MyConfig
				.getDefaultWatermarkWatermarkType(this) == MyConfig.WATERMARK_TYPE_TEMPLATE) {
			String path = MyConfig.getDefaultWatermarkPath(this);
			// The template path must exist. A file that fails to decode still falls back to text
			// when the result is null.
			if(new File(path).exists()){
				mRightShuiyinImg = ImageUtil.getTransparentBitmap(
						BitmapFactory.decodeFile(path),
						MyConfig.getDefaultWatermarkAlpha(this));
			}
			
			if (mRightShuiyinImg == null) {
				mRightShuiyinImg = ImageUtil.createBitmapFromBitmap(
						MyConfig.getDefaultWatermarkColor(mContext),
						MyConfig.getDefaultWatermarkBackgroundColor(mContext),
						new float[] { 5, 2, 2, MyConfig.getDefaultWatermarkShadowColor(mContext) },
						MyConfig.getDefaultWatermarkText(mContext),
						MyConfig.getDefaultWatermarkAlpha(mContext),
						MyConfig.getDefaultTypeface(mContext), mRightShuiyinImg,DpiHelper.getDpi(mContext));
			}

		} else if (MyConfig
				.getDefaultWatermarkWatermarkType(this) == MyConfig.WATERMARK_TYPE_STICK) {
			String picture_Path = MyConfig.getDefaultWatermarkPath(this);	
			Bitmap bmp = CoverImageManager.getStickEncrypt(picture_Path);
			if(bmp != null){
				double fWidthDivHeightBase = (double) bmp.getWidth()
						/ bmp.getHeight();
				int nWidth = (int) (MyConfig.getImgWatermarkHeight() * fWidthDivHeightBase);
				mRightShuiyinImg = ImageUtil.getTransparentBitmap(ThumbnailUtils
						.extractThumbnail(bmp, nWidth,
								MyConfig.getImgWatermarkHeight()),
								MyConfig.getDefaultWatermarkAlpha(this));
			}else{
				mRightShuiyinImg =ImageUtil.createBitmapFromBitmap(
						MyConfig.getDefaultWatermarkColor(mContext),
						MyConfig.getDefaultWatermarkBackgroundColor(mContext),
						new float[] { 5, 2, 2, MyConfig.getDefaultWatermarkShadowColor(mContext) },
						MyConfig.getDefaultWatermarkText(mContext),
						MyConfig.getDefaultWatermarkAlpha(mContext),
						MyConfig.getDefaultTypeface(mContext), mRightShuiyinImg,DpiHelper.getDpi(mContext));
			}

		} else if (MyConfig
				.getDefaultWatermarkWatermarkType(this) == MyConfig.WATERMARK_TYPE_VIDEO) {
			String videoPath = MyConfig.getDefaultWatermarkPath(this);
			MediaMetadataRetriever mmr = new MediaMetadataRetriever();
			try {
				 // An empty path skips setDataSource. Any failure from the retriever is caught,
				 // and the text fallback below covers it.
				 if(!videoPath.isEmpty()){
						mmr.setDataSource(videoPath);
						}
				mRightShuiyinImg = mmr.getFrameAtTime();
			} catch (Exception e) {

			}
			if (mRightShuiyinImg == null) {
				mRightShuiyinImg = ImageUtil.createBitmapFromBitmap(
						MyConfig.getDefaultWatermarkColor(mContext),
						MyConfig.getDefaultWatermarkBackgroundColor(mContext),
						new float[] { 5, 2, 2, MyConfig.getDefaultWatermarkShadowColor(mContext) },
						MyConfig.getDefaultWatermarkText(mContext),
						MyConfig.getDefaultWatermarkAlpha(mContext),
						MyConfig.getDefaultTypeface(mContext), mRightShuiyinImg,DpiHelper.getDpi(mContext));
			}
		}
		return mRightShuiyinImg;
	}

	/**
	 * Rebuilds the whole main screen from the current list. With images it uses the last one and
	 * defers the preview and layout to mHandler. Without images it shows a random default resource
	 * directly.
	 */
	public void initMainView() {

		if (mListImgFiles.size() > 0) {
			String picturePath = mListImgFiles.get(mListImgFiles.size() - 1);
			mRightShuiyinImg = doWatermarkImg();

			try {
				// A decode failure is only logged, and the code below then uses whatever
				// mFirstLoadedImg and mBlurBackgroundImg already hold.
				mFirstLoadedImg = getFirstLoadingImg(picturePath);
				mBlurBackgroundImg = BitmapUtil.blur(this, mFirstLoadedImg,
						MyConfig.getScreenWidth(this),
						MyConfig.getScreenHeight(this));

			} catch (Exception e) {

				e.printStackTrace();
			}
			mBackgroundLayout.setBackgroundDrawable(new BitmapDrawable(
					getResources(), mBlurBackgroundImg));
			mLeftBottomImg = ThumbnailUtils.extractThumbnail(mFirstLoadedImg,
					MyConfig.BOTTOM_SQURE_WIDTH, MyConfig.BOTTOM_SQURE_HEIGHT);
			mOriginalPictureButton.setImageBitmap(mLeftBottomImg);

			mWatermarkButton.setImageBitmap(mRightShuiyinImg);

			// The 250 ms delay gives the layout time to give mSrcImage a size before the overlay
			// is fitted.
			mHandler.sendEmptyMessageDelayed(UI_UPDATE_SELECTED, 250);
		} else {

			// There is no deferred update in this branch; the default image is set straight away
			// and the overlay waits for onWindowFocusChanged.
			Random random = new Random();
			mRightShuiyinImg = doWatermarkImg();
			mFirstLoadedImg = BitmapUtil.getBitmapDecodeStreamFromId(this,
					mDefaultImg[random.nextInt(mDefaultImg.length)]);
			mBlurBackgroundImg = BitmapUtil.blur(this, mFirstLoadedImg,
					MyConfig.getScreenWidth(this),
					MyConfig.getScreenHeight(this));
			mBackgroundLayout.setBackgroundDrawable(new BitmapDrawable(
					getResources(), mBlurBackgroundImg));
			mOriginalPictureButton.setImageBitmap(ThumbnailUtils
					.extractThumbnail(mFirstLoadedImg,
							MyConfig.BOTTOM_SQURE_WIDTH,
							MyConfig.BOTTOM_SQURE_HEIGHT));
			mWatermarkButton.setImageBitmap(mRightShuiyinImg);
			mSrcImage.setImageBitmap(mFirstLoadedImg);
		}

	}

	/**
	 * Builds the thumbnail strip popup. The adapter gets mListImgFiles itself, so removals show up
	 * once the data changes are signalled.
	 */
	private PopupWindow showPicturesPopupWindow(Context mContext,
			int rLayoutId, int backgroundId) {
		final View contentView = LayoutInflater.from(mContext).inflate(
				rLayoutId, null);

		HorizontalListView mHorizontalListView = (HorizontalListView) contentView
				.findViewById(R.id.img_horizon_listview2);
		final HorizontalListViewAdapter mHorizontalListViewAdapter = new HorizontalListViewAdapter(
				this, this.mListImgFiles);
		mHorizontalListView.setAdapter(mHorizontalListViewAdapter);
		mHorizontalListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// A position equal to the list size is the item after the last image, and it opens
				// the source picker.
				if (position == mListImgFiles.size()) {
					startSelectOriginalPicturesActivity();
				} else {
					setPreviewView(position);
				}
			}

		});
		mHorizontalListView
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

					@Override
					public boolean onItemLongClick(AdapterView<?> arg0,
							View arg1, int arg2, long arg3) {

						// A long press removes that image, refreshes the strip and rebuilds the
						// main screen from the shortened list. It returns false, so the item click
						// may follow.
						if (arg2 < ImgMainActivity.this.mListImgFiles.size()) {
							ImgMainActivity.this.mListImgFiles.remove(arg2);
						}
						mHorizontalListViewAdapter
								.setImgPath(ImgMainActivity.this.mListImgFiles);
						mHorizontalListViewAdapter.notifyDataSetChanged();
						ImgMainActivity.this.initMainView();
						Toast.makeText(
								ImgMainActivity.this,
								ImgMainActivity.this
										.getResources()
										.getString(
												R.string.cancel_select_success),
								Toast.LENGTH_SHORT).show();

						return false;
					}
				});

		PopupWindow popupWindow = new PopupWindow(contentView,
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// A background drawable is set so the popup can be dismissed by touching outside it.
		popupWindow.setBackgroundDrawable(getResources().getDrawable(
				backgroundId));
		return popupWindow;

	}

	private String dealVideoSpacePath(String inPath,String toPath) {

		// replaceAll strips every space in the whole path, directory names included; "/a/my
		// pic.jpg" becomes "/a/mypic.jpg". A path without spaces and with no toPath comes back
		// unchanged. If toPath is given, the file is renamed to it. When the rename fails, toPath
		// is still returned. A file already under the space-free name is left alone, and inPath
		// comes back.
		if(inPath != null && (inPath.contains(" ") ||inPath.contains(" "))){
			// The rest of the method runs only when toPath is set, either from the space-free name
			// or from the caller.
			toPath = inPath.replaceAll(" ","");
		}else if(toPath == null ){
			return inPath;
		}
		
		File oldFile = new File(inPath);
		File newFile = new File(toPath);
		boolean tag = false;
		if (newFile.exists()) {
			return inPath;
		} else {
			try {
				// An empty file is created at the target first, and renameTo then moves the old
				// file onto it.
				newFile.createNewFile();
				tag = oldFile.renameTo(newFile);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		
		if(tag){
			inPath = newFile.getAbsolutePath();
		}else{
			inPath = toPath;
		}
		return inPath;
	}

	/**
	 * Picture type and a path ending in ".gif". The check is case-sensitive, so ".GIF" counts as a
	 * still picture.
	 */
	private boolean isGifWatermark() {
		Boolean isGifWatermark = false;
		if (isPictureWatermark()
				&& MyConfig.getDefaultWatermarkPath(this).endsWith(".gif")) {
			isGifWatermark = true;
		}
		return isGifWatermark;
	}

	/**
	 * Video type and a path ending in ".mp4". The check is case-sensitive, so a video stored with
	 * another extension passes isVideoWatermarkType but not this check.
	 */
	private boolean isVideoWatermark() {
		Boolean isVideoWatermark = false;
		if (isVideoWatermarkType()
				&& MyConfig.getDefaultWatermarkPath(this).endsWith(".mp4")) {
			isVideoWatermark = true;
		}
		return isVideoWatermark;
	}

	/**
	 * Builds and sends one command: source path, watermark file, watermark size and top-left
	 * position in source pixels, and output path. Still case example: an overlay of 270x135 at
	 * scale 0.27 becomes 1000x500, and a centre at (2000, 1500) gives a top-left of (1500, 1250).
	 * Returns false if sending throws.
	 */
	private boolean saveCurrentBitmap(int nIndex, String strSrcImgPathName) {

		int nRotatedImgWidth;
		int nRotatedImgHeight;
		int nImgX;
		int nImgY;
		int nThreadCnt = 2;

		String strOutImgPathName = dealOutImgPath(strSrcImgPathName,
				isGifWatermark());
		String strWaterMarkImgPath = dealWatermarkImgPath(nIndex);

		if (!isVideoWatermark()) {
			nRotatedImgWidth = (int) ((double) (mWaterMarkImageView.mViewWidth) / m_fImgZoomScale
					.get(nIndex));
			nRotatedImgHeight = (int) ((double) (mWaterMarkImageView.mViewHeight) / m_fImgZoomScale
					.get(nIndex));
			nImgX = (int) (m_pfImgMarkCenter.get(nIndex).x) - nRotatedImgWidth
					/ 2;
			nImgY = (int) (m_pfImgMarkCenter.get(nIndex).y) - nRotatedImgHeight
					/ 2;
		} else {// video watermark

			// Video case: the container's size and position in the preview are divided by the
			// preview-to-image scale, which is computed here from the image header rather than
			// taken from the lists.
			int nSurfaceW = mSrcImage.getWidth();
			int nSurfaceH = mSrcImage.getHeight();
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(mListImgFiles.get(nIndex), options);
			int nWidth = options.outWidth;
			int nHeight = options.outHeight;
			double fWidthDivHeight = (double) nWidth / (double) nHeight;
			double fWidthDivHeightBase = (double) mSrcImage.getWidth()
					/ (double) mSrcImage.getHeight();
			double original_bitmap_scale;
			if (fWidthDivHeight > fWidthDivHeightBase) {
				original_bitmap_scale = (double) nSurfaceW / nWidth;
				L.l("============1====");
			} else {
				original_bitmap_scale = (double) nSurfaceH / nHeight;
				L.l("============2====");
			}

			nRotatedImgWidth = (int) (mWaterMarkVideoView.getWidth() * (1 / original_bitmap_scale));
			nRotatedImgHeight = (int) (mWaterMarkVideoView.getHeight() * (1 / original_bitmap_scale));
			nImgX = (int) (mWaterMarkVideoView.getX() * (1 / original_bitmap_scale));
			nImgY = (int) (mWaterMarkVideoView.getY() * (1 / original_bitmap_scale));
		}

		WaterMarkingCmd finalSaveCmd = new WaterMarkingCmd(strSrcImgPathName,
				strWaterMarkImgPath, nRotatedImgWidth, nRotatedImgHeight,
				nImgX, nImgY, strOutImgPathName);

		finalSaveCmd.setWatermarkType(isVideoWatermark() ? 4 : 0);
		finalSaveCmd.setThreadCount(nThreadCnt);

		try {
			if (isVideoWatermark()) {
				// The preview image path is the output file's base name without its extension,
				// under VideoPath; an output "name.mp4" gives "name".
				String m_strOutBitmapFileName = AllConstanceData.VideoPath
						+ File.separator
						+ strOutImgPathName.substring(
								strOutImgPathName.lastIndexOf(File.separator) + 1,
								strOutImgPathName.lastIndexOf("."));

				finalSaveCmd.setPreviewVideoImagePath(m_strOutBitmapFileName);
				// Cleared here and set to true only by the done broadcast, which decides whether
				// the finished screen opens.
				m_bIsSaveSucceed = false;
				// The flag is set to 0 just before it is read, so this branch always passes the
				// soft decode type string.
				MyConfig.setIsHardDecode(this, 0);
				String typeString=null;
				if(MyConfig.getIsHardDecode(this)){
					typeString = "type_hard_decode";
				}else{
					typeString = "type_soft_decode";
				}
				MTWaterMarkingManager.starWaterMarkingService(
						ImgMainActivity.this, finalSaveCmd,
						getVideoDuration(strWaterMarkImgPath),
						"iamge_video_action_watermarking_update",
						"image_video_action_watermarking_done",
						"image_video_action_watermarking_cancel",typeString);
				// Starts polling the service's percentage through mPictureVideoHandler.
				mPictureVideoHandler.sendEmptyMessage(11);
			} else {
				// Still images report progress by image index out of the list size.
				Message message;
				message = new Message();
				message.what = PROGRESS_DIALOG_UPDATEVALUE;
				message.arg1 = nIndex;
				message.arg2 = mListImgFiles.size();
				message.obj = mContext.getResources().getString(R.string.str_processing);
				mProgressHandler.sendMessage(message);
				String typeString=null;
				if(MyConfig.getIsHardDecode(this)){
					typeString = "type_hard_decode";
				}else{
					typeString = "type_soft_decode";
				}
				MTWaterMarkingManager.starWaterMarkingService(ImgMainActivity.this, finalSaveCmd,typeString);
			}

			return true;
		} catch (Exception e) {
			e.printStackTrace();
			saveStringToFile(AllConstanceData.ImageTempPath + File.separator
					+ "errorlog.txt", e.toString());

			return false;
		}

	}

	// 获取视频的时长
	private int getVideoDuration(String videoPath) {
		// Returns the duration in milliseconds, or 0 on any failure, including missing metadata,
		// because parsing null throws and is caught.
		int m_fVideoDuration = 0;
		MediaMetadataRetriever mmr = new MediaMetadataRetriever();
		try {
			if(!videoPath.isEmpty()){

				mmr.setDataSource(videoPath);
			}
			/* 时长 毫秒 */
			m_fVideoDuration = Integer
					.parseInt(mmr
							.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
		} catch (Exception e) {
		}

		return m_fVideoDuration;
	}

	/**
	 * Returns the file the service should overlay. A GIF is re-encoded with the overlay's matrix.
	 * A video type passes its source path through. Any other type draws the overlay's drawable
	 * through the matrix at scale 1.0 into tmp_watermark.png, and that file is overwritten for
	 * every image.
	 */
	private String dealWatermarkImgPath(int nIndex) {

		String strWaterMarkImgPath;

		if (isGifWatermark()) {
			strWaterMarkImgPath = saveGifAllFrame(nIndex);
		} else if (isVideoWatermarkType()) {
			strWaterMarkImgPath = MyConfig.getDefaultWatermarkPath(this);
		} else {
			Matrix matrix = mWaterMarkImageView.getWaterMarkMatrix(1.0f);
			Bitmap returnBm = DrawableBitmapUtils
					.drawableToBitmap(mWaterMarkImageView
							.getWaterMarkDrawable());
			returnBm.setHasAlpha(true);
			Bitmap newBitmap = Bitmap.createBitmap(returnBm, 0, 0, returnBm
					.getWidth(), returnBm.getHeight(), matrix, true);

			strWaterMarkImgPath = saveTempBitmap(newBitmap,
					AllConstanceData.ImageTempPath + File.separator
							+ "tmp_watermark.png", false);

		}
		return strWaterMarkImgPath;
	}

	/**
	 * Picks the output folder and extension, then creates the empty file. A GIF source or a GIF
	 * watermark gives a ".gif" output in the video folder. The suffix checks have no dot and are
	 * case-sensitive, so "photo.PNG" gets ".jpg".
	 */
	private String dealOutImgPath(String strSrcImgPathName, boolean bIsGifImg) {

		String strOutImgPathName;

		if (isVideoWatermark()) {
			strOutImgPathName = AllConstanceData.VideoPath + File.separator
					+ FileUtils.generateFileName(FileUtils.PREFIX_VIDEO, ".mp4");
		} else if (strSrcImgPathName.endsWith("gif") || bIsGifImg) {
			strOutImgPathName = AllConstanceData.VideoPath + File.separator
					+ FileUtils.generateFileName(FileUtils.PREFIX_PICTURE, ".gif");
		} else if (strSrcImgPathName.endsWith("png")) {
			strOutImgPathName = AllConstanceData.PicturePath + File.separator
					+ FileUtils.generateFileName(FileUtils.PREFIX_PICTURE, ".png");
		} else {
			strOutImgPathName = AllConstanceData.PicturePath + File.separator
					+ FileUtils.generateFileName(FileUtils.PREFIX_PICTURE, ".jpg"); // jpg
		}

		File file = new File(strOutImgPathName);
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return strOutImgPathName;
	}

	private void startShareWatermarkPicturesActivity() {

		Intent intent = new Intent(this, FinishedWatermarkActivity.class);
		startActivity(intent);
	}

	/**
	 * The argument is not read. The alpha comes from MyConfig, which the stop-tracking listener
	 * writes just before calling. Video has no branch, and a picture that fails to decode keeps
	 * the previous bitmap.
	 */
	public void scrollMakeBitmapAlpha(int current) {

		if (MyConfig
				.getDefaultWatermarkWatermarkType(this) == MyConfig.WATERMARK_TYPE_WORD) {
			mRightShuiyinImg = ImageUtil.createBitmapFromBitmap(
					MyConfig.getDefaultWatermarkColor(mContext),
					MyConfig.getDefaultWatermarkBackgroundColor(mContext),
					new float[] { 5, 2, 2, MyConfig.getDefaultWatermarkShadowColor(mContext) },
					MyConfig.getDefaultWatermarkText(mContext),
					MyConfig.getDefaultWatermarkAlpha(mContext),
					MyConfig.getDefaultTypeface(mContext), null,DpiHelper.getDpi(mContext));
		} else if (MyConfig
				.getDefaultWatermarkWatermarkType(this) == MyConfig.WATERMARK_TYPE_PICTURE) {
			String path = MyConfig.getDefaultWatermarkPath(this);
			Bitmap srcBmp = BitmapFactory.decodeFile(path);
			if (srcBmp != null) {
				double fWidthDivHeightBase = (double) srcBmp.getWidth()
						/ (double) srcBmp.getHeight();
				int nWidth = (int) (MyConfig.getImgWatermarkHeight() * fWidthDivHeightBase);
				mRightShuiyinImg = ImageUtil
						.getTransparentBitmap(
								ThumbnailUtils.extractThumbnail(srcBmp, nWidth,
										MyConfig.getImgWatermarkHeight()),
								MyConfig.getDefaultWatermarkAlpha(this));
			}
		} else if (MyConfig.getDefaultWatermarkWatermarkType(this) == MyConfig.WATERMARK_TYPE_TEMPLATE) {
			String path =MyConfig.getDefaultWatermarkPath(this);
			mRightShuiyinImg = ImageUtil.getTransparentBitmap(
					BitmapFactory.decodeFile(path),
					MyConfig.getDefaultWatermarkAlpha(this));
		} else if (MyConfig.getDefaultWatermarkWatermarkType(this) == MyConfig.WATERMARK_TYPE_STICK) {
			String path =MyConfig.getDefaultWatermarkPath(this);
			mRightShuiyinImg = ImageUtil.getTransparentBitmap(
					CoverImageManager.getStickEncrypt(path),
					MyConfig.getDefaultWatermarkAlpha(this));
		} 
		// A GIF watermark is reloaded from its path, so it keeps its animation and original alpha.
		Drawable watermarkDarawable = isGifWatermark() ? getDrawableByPath(MyConfig.getDefaultWatermarkPath(this)) : DrawableBitmapUtils
				.bitmapToDrawable(getResources(), mRightShuiyinImg);
		mWaterMarkImageView
				.setWaterMarkDrawable(watermarkDarawable);
		mWatermarkButton.setImageBitmap(mRightShuiyinImg);

	}

	@Override
	public void onClickPopupWindow(int flag, Bitmap watermarkBitmap) {

		// Any flag other than NO_ALPHA_CHANGE is used directly as the new seek bar progress. A
		// flag of 3 also closes the image popup. A null bitmap leaves the watermark unchanged.
		if(flag != WatermarkSettingFragment.NO_ALPHA_CHANGE){
			verticalAlphaSeekBar.setProgress(flag);
		}
		if(watermarkBitmap != null){		
		  MyConfig.setDefaultWatermarkWatermarkType(this,MyConfig.WATERMARK_TYPE_WORD);
		  mRightShuiyinImg = watermarkBitmap;
		  mWatermarkButton.setImageBitmap(mRightShuiyinImg);
		  showImgWatermark();
		  // adjustWatermarkCenterPoint divides by the source image's size, so the centre and
		  // drawable are updated only once a source image is loaded.
		  if(mFirstLoadedImg != null){
		  mWaterMarkImageView.setCenterPoint(adjustWatermarkCenterPoint());
		  mWaterMarkImageView.setWaterMarkDrawable(DrawableBitmapUtils.bitmapToDrawable(getResources(), mRightShuiyinImg));
		  }
		  if(flag == 3){
		  	  if(popupWindow != null && popupWindow.isShowing()){
		  		  popupWindow.dismiss();
		  	  }
		  }
		}

	}

	/**
	 * Registered in onCreate and unregistered in onDestroy.
	 */
	private UpdateBroadcastReceiver mUpdateBroadcastReceiver = new UpdateBroadcastReceiver();
	/**
	 * Message 11 polls the service's percentage and sends itself again one second later while the
	 * service is bound. Message 12 stops the polling, dismisses the dialog and opens the finished
	 * screen when the save succeeded.
	 */
	private Handler mPictureVideoHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			if (msg.what == 11) {
				L.l("========update========");
				if (mWaterMarkingService != null) {
					int nPercent = mWaterMarkingService.getPercent();
					L.l("=========now ===npercent:" + nPercent);
					if (progressDialog != null && progressDialog.isShowing()) {
						// Only values from 0 to 99 are shown, as progress out of 100 with the
						// percentage in the title.
						if (nPercent >= 0 && nPercent < 100) {

							Message message = new Message();
							message.what = PROGRESS_DIALOG_UPDATEVALUE;
							message.arg1 = nPercent;
							message.arg2 = 100;
							message.obj = getString(R.string.progress_msg,
									"" + nPercent);
							mProgressHandler.sendMessage(message);
						}
					}
					// removeMessages clears queued polls, but the send below still queues the next
					// one, so polling goes on until message 12 clears it.
					if (nPercent >= 100) {
						removeMessages(11);

					}

					sendEmptyMessageDelayed(11, 1000);
				}

			} else if (msg.what == 12) {
				removeMessages(11);

				mProgressHandler.sendEmptyMessage(PROGRESS_DIALOG_DISMISS);
				if (m_bIsSaveSucceed) {
					Intent intent = new Intent(ImgMainActivity.this,FinishedWatermarkActivity.class);
					startActivity(intent);
				}
			}
		}
	};

	/**
	 * The done broadcast marks success and removes the temporary GIF. The cancel broadcast leaves
	 * the success flag false, so no finished screen opens. An update broadcast triggers an extra
	 * poll.
	 */
	class UpdateBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals(
					"image_video_action_watermarking_done")) {
				ViewUtils.showToastShort(ImgMainActivity.this,
						R.string.str_video_watermarking_done);
				deleteTempWatermarkGif();
				m_bIsSaveSucceed = true;
				mPictureVideoHandler.sendEmptyMessage(12);

			} else if (intent.getAction().equals(
					"image_video_action_watermarking_cancel")) {
				ViewUtils.showToastShort(ImgMainActivity.this,
						R.string.str_video_watermarking_canceled);
				mPictureVideoHandler.sendEmptyMessage(12);
			} else if (intent.getAction().equals(
					"iamge_video_action_watermarking_update")) {
				mPictureVideoHandler.sendEmptyMessage(11);
			}

		}
	}

	/**
	 * Decodes the GIF watermark and applies the overlay's matrix to each frame. It writes the
	 * frames to temp_watermark.gif, replacing any older file, and returns that path. Repeat 0
	 * makes the result loop without end. The frame delay is the total duration divided by the
	 * frame count, so a 1000 ms GIF with 10 frames gets 100 ms per frame. A null drawable fails
	 * the instanceof check and the method returns null.
	 */
	public String saveGifAllFrame(int nIndex) {
		
		String retString = null;
		GifDrawable mDrawable = (GifDrawable) getDrawableByPath(MyConfig
				.getDefaultWatermarkPath(this));
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		AnimatedGifEncoder gifEncoder = new AnimatedGifEncoder();
		gifEncoder.start(baos);
		gifEncoder.setRepeat(0);
		
		
		if (mDrawable instanceof GifDrawable) {
			Matrix matrix = mWaterMarkImageView.getWaterMarkMatrix(1.0f);
			GifDrawable gif = mDrawable;
			int number_frame = gif.getNumberOfFrames();
			if (number_frame > 0) {
				gifEncoder.setDelay(gif.getDuration() / number_frame);
			}
			for (int i = 0; i < number_frame; i++) {
				Message message;
				message = new Message();
				message.what = PROGRESS_DIALOG_UPDATEVALUE;
				message.arg1 = i;
				message.arg2 = number_frame;
				// Shows which image is processed, counted from 1, with frame progress out of the
				// frame count.
				message.obj = getString(R.string.str_gif_processing, "" + (nIndex + 1));
				mProgressHandler.sendMessage(message);
				Bitmap returnBm = gif.seekToFrameAndGet(i);
				returnBm.setHasAlpha(true);

				Bitmap newBitmap = Bitmap.createBitmap(returnBm, 0, 0,
						returnBm.getWidth(), returnBm.getHeight(), matrix, true);

				// Black pixels in every frame are marked transparent in the encoded GIF.
				gifEncoder.setTransparent(Color.BLACK);
				gifEncoder.addFrame(newBitmap);
				L.l("==============frame====:" + i);
			}
			gifEncoder.finish();

			String gifpathString = getTempWatermarkGifPath();
			File file = new File(gifpathString);
			if (file.exists()) {
				file.delete();
			}
			FileOutputStream fos;
			try {
				fos = new FileOutputStream(gifpathString);
				baos.writeTo(fos);
				baos.flush();
				fos.flush();

				baos.close();
				fos.close();

			} catch (IOException e) {
				e.printStackTrace();
			}
			retString = gifpathString;
		}
		return retString;
	}

	private String getTempWatermarkGifPath() {
		String path = AllConstanceData.ImageTempPath + File.separator
				+ "temp_watermark.gif";
		return path;
	}

	/**
	 * Called when a save completes, so the temporary GIF does not carry over to the next save.
	 */
	private void deleteTempWatermarkGif() {
		File file = new File(getTempWatermarkGifPath());
		if (file.exists()) {
			file.delete();
		}
	}

	/**
	 * The file is deleted and recreated first, so it holds only this text even though the writer
	 * opens in append mode.
	 */
	private void saveStringToFile(String filepath, String in) {

		try {

			String data = in;

			File file = new File(filepath);

			// if file doesnt exists, then create it
			if (!file.exists()) {
				file.createNewFile();
			} else {
				file.delete();
				file.createNewFile();
			}

			FileWriter fileWritter = new FileWriter(file.getAbsolutePath(), true);
			BufferedWriter bufferWritter = new BufferedWriter(fileWritter);
			bufferWritter.write(data);
			bufferWritter.close();

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes the bitmap as PNG and returns the path, or an empty string on any failure. Toasts
	 * depend on bNeedToast, except the one shown when the temporary folder cannot be created. The
	 * folder checked is ImageTempPath, whatever folder strFileName names.
	 */
	public String saveTempBitmap(Bitmap srcBmp, final String strFileName,
			boolean bNeedToast) {
		String savedMessage = getString(R.string.img_already_saved, strFileName);
		String temp_path = strFileName;
		FileOutputStream fOut;
		File fileImgToSave = new File(strFileName);
		File dirForFileCache = new File(AllConstanceData.ImageTempPath);
		if (!dirForFileCache.exists() && !dirForFileCache.mkdirs()) {
			Toast.makeText(ImgMainActivity.this, R.string.failed_to_save_file,
					Toast.LENGTH_SHORT).show();
			return "";
		}

		try {
			fileImgToSave.createNewFile();
		} catch (IOException e) {
			if (bNeedToast)
				Toast.makeText(ImgMainActivity.this,
						R.string.failed_to_save_file, Toast.LENGTH_SHORT)
						.show();
			e.printStackTrace();
			return "";
		}

		try {
			fOut = new FileOutputStream(fileImgToSave);
		} catch (FileNotFoundException e) {
			if (bNeedToast)
				Toast.makeText(ImgMainActivity.this,
						R.string.failed_to_save_file, Toast.LENGTH_SHORT)
						.show();
			e.printStackTrace();
			return "";
		}

		// PNG is lossless, so the quality value of 100 has no effect on the output.
		srcBmp.compress(Bitmap.CompressFormat.PNG, 100, fOut);

		try {
			fOut.flush();
			if (bNeedToast)
				Toast.makeText(ImgMainActivity.this, savedMessage,
						Toast.LENGTH_SHORT).show();
		} catch (IOException e) {
			if (bNeedToast)
				Toast.makeText(ImgMainActivity.this,
						R.string.failed_to_save_file, Toast.LENGTH_SHORT)
						.show();
			return "";
		}
		try {
			fOut.close();
		} catch (IOException e) {
			return "";
		}
		return temp_path;
	}

	/**
	 * Returns null when the file is missing or reading it throws IOException. A path ending in
	 * ".gif" gives an animated GifDrawable; any other path is decoded by Drawable.createFromPath.
	 */
	public Drawable getDrawableByPath(String pathString) {
		Drawable drawable =null;
		try {
		File file = new File(pathString);
		if(file.exists()){
		drawable = pathString.endsWith(".gif") ? new GifDrawable(file) : (Drawable.createFromPath(pathString));
		}
		} catch (IOException e) {
		}
		return drawable;
		}
}
