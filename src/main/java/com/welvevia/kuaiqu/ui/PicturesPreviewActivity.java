/*
 * Shows a pager of pictures whose paths come from the launching intent, and keeps an "n/total"
 * counter in step with the selected page. For pictures opened from the search screen, it lets a
 * logged-in VIP with the watermark rule download the current one. The download runs on a worker
 * thread and reports Begin, Success or Error through mSaveHandler, which shows and dismisses a
 * waiting dialog. For a video page the pager calls initPlayView with its video view, path,
 * first-frame image and play button. mHandler then loads the first frame off the UI thread and
 * sizes the video view, while onClickPlay toggles playback through message 3 and message 4 slides
 * the play button out or in.
 */
package com.welvevia.kuaiqu.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syvolin.manager.LoginUserManager;
import com.syvolin.manager.RulesAccessManager;
import com.syvolin.utils.MyCatchException;
import com.syvolin.utils.SecurityUtil;
import com.welvevia.kuaiqu.R;
import com.welvevia.kuaiqu.data.AllConstanceData;
import com.dordenor.xiaodaomuyu.data.GetImageFolderSingleInstance;
import com.welvevia.kuaiqu.utils.DownloadImgUtils;
import com.welvevia.kuaiqu.utils.ImageUtils;
import com.dordenor.xiaodaomuyu.utils.MyTimeUtils;
import com.welvevia.kuaiqu.view.MyVideoView;
import com.welvevia.kuaiqu.view.ShowPicturePager;
import com.welvevia.kuaiqu.view.WaitingProgressDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 图片预览，支持视频播放与下载
 */
public class PicturesPreviewActivity extends MyCatchException implements
		ShowPicturePager.OnPlayVideoListener {
	RelativeLayout mBackGroundLayout;
	private Dialog waitingProgresDialog;
	Button btnConfirm;
	Button mDeleteButton;
	private ShowPicturePager pager;
	/**
	 * Pictures to show, replaced in onCreate by the intent's list and indexed by count for both
	 * the counter and the download.
	 */
	public List<String> bmpStr = new ArrayList<String>();
	private ShowPicturePager.ViewPagerAdapter adapter;

	/**
	 * Index of the page currently shown; onPageSelected sets it, and the counter and saveBitmap
	 * read it.
	 */
	private int count;

	TextView tvImageNum;

	// 视频播放相关
	private MyVideoView mMyVideoView;
	private ImageButton imgButton;
	private ImageView mImgFirstFrame = null;

	/**
	 * True from startPlay until stopPreviewClicked or a page scroll; message 3 reads it to decide
	 * whether a tap plays or stops.
	 */
	private boolean m_bIsPreviewing = false;
	private String mVideoPath;

	/**
	 * Message codes for mSaveHandler. Begin creates the waiting dialog, and Success and Error
	 * dismiss that same dialog, so Begin has to arrive first.
	 */
	private int Begin = 0;
	private int Success = 1;
	private int Error = 2;
	/**
	 * Built while the activity is constructed on the main thread, so the worker in saveBitmap
	 * posts here to touch the dialog and show toasts.
	 */
	private Handler mSaveHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
			if (what == Begin) {
				waitingProgresDialog = WaitingProgressDialog
						.createWaitingProgressDialog(
								PicturesPreviewActivity.this, "正在保存，请稍等!");
				waitingProgresDialog.show();
			} else if (what == Success) {
				waitingProgresDialog.dismiss();
				Toast.makeText(PicturesPreviewActivity.this, "保存成功！",
						Toast.LENGTH_SHORT).show();
			} else if (what == Error) {
				waitingProgresDialog.dismiss();
				Toast.makeText(PicturesPreviewActivity.this, "保存失败！",
						Toast.LENGTH_SHORT).show();
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Sends uncaught exceptions from threads without their own handler to this activity, which
		// is an UncaughtExceptionHandler through its superclass.
		Thread.setDefaultUncaughtExceptionHandler(this);
		setContentView(R.layout.activity_pictures_preview);

		mBackGroundLayout = (RelativeLayout) findViewById(R.id.pictures_layout);
		tvImageNum = (TextView) findViewById(R.id.tv_num_of_images);
		btnConfirm = (Button) findViewById(R.id.btn_to_confirm);
		btnConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PicturesPreviewActivity.this.finish();
			}
		});

		mDeleteButton = (Button) findViewById(R.id.photo_bt_del);

		Intent intent = getIntent();
		if (intent != null) {
			// Expects a bundle under "All_Select" with the list under "AllSelected"; with no
			// intent or no bundle, bmpStr keeps its empty initial list.
			Bundle bundle = intent.getBundleExtra("All_Select");
			if (bundle != null) {
				bmpStr = bundle.getStringArrayList("AllSelected");
				if (bmpStr != null) {
					String from = bundle.getString("From");
					// Only a "From" of "showBaidu", compared ignoring case, turns the delete
					// button into a download button; otherwise the layout's button is left
					// untouched.
					if ("showBaidu".equalsIgnoreCase(from)) {
						// 来自搜索页面的图片可以下载
						mDeleteButton.setText("下载此图");
						mDeleteButton.setVisibility(View.VISIBLE);
						mDeleteButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// The download starts only when adjustUserRules passes; each
								// failed check has already shown its own toast.
								if(adjustUserRules()){
									saveBitmap();
								}
							}
						});

					}
				}
			}
		}

		pager = (ShowPicturePager) findViewById(R.id.viewpager);
		pager.setOnPageChangeListener(pageChangeListener);
		// The adapter is an inner class of the pager, so it has to be created through the pager
		// instance.
		adapter = pager.new ViewPagerAdapter(this, bmpStr);
		pager.setOnPlayVideoListener(this);
		pager.setAdapter(adapter);
		count = 0;
		// 请求一次，传值
		mHandler.sendEmptyMessage(1);
	}

	/**
	 * Downloads bmpStr[count] into AllConstanceData.SavePath under a name from getSaveFileName. On
	 * success it passes that path to ImageUtils.fileScan and calls flashInit on the shared folder
	 * instance.
	 */
	private void saveBitmap() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Sent before the blocking download so the dialog is up while the worker waits.
				mSaveHandler.sendEmptyMessage(Begin);
				boolean tag = DownloadImgUtils.downloadImgByUrl(
						bmpStr.get(count),
						new File(AllConstanceData.SavePath
								+ File.separator
								+ getSaveFileName(bmpStr.get(count))));
				if (tag) {
					mSaveHandler.sendEmptyMessage(Success);
					ImageUtils.fileScan(
							PicturesPreviewActivity.this,
							AllConstanceData.SavePath
									+ File.separator
									+ getSaveFileName(bmpStr.get(count)));
					GetImageFolderSingleInstance
							.Instance(PicturesPreviewActivity.this).flashInit();
				} else {
					mSaveHandler.sendEmptyMessage(Error);
				}
			}
		}).start();
	}

	/**
	 * 替换文件名称，以便文件检索
	 */
	public String getSaveFileName(String str) {
		// The extension runs from the last dot of the last path segment, ignoring any query or
		// fragment, e.g. "x/y/pic.jpg" gives ".jpg". A segment with no dot gets ".jpg", as the
		// works list and the gallery show only files with an extension.
		String name = str.split("[?#]")[0];
		name = name.substring(name.lastIndexOf('/') + 1);
		String temp = name.lastIndexOf('.') >= 0 ? name.substring(name.lastIndexOf('.')) : ".jpg";
		// The name is the app tag, then the current date string, then the extension; for example
		// "a/b.png?x=1" ends in ".png".
		return AllConstanceData.APP_TAG + MyTimeUtils.getNowDateString() + temp;
	}

	/**
	 * Dispatches UI work by code: 1 refreshes the counter, 2 starts the first-frame load, 3
	 * toggles play and stop, and 4 hides or shows the play button with a slide animation.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (msg.what == 1) {
				int total = bmpStr.size();
				if (total == 0) {
					btnConfirm.setEnabled(false);
					tvImageNum.setText("");
				} else {
					tvImageNum.setText((count + 1) + "/" + total);
				}
			} else if (msg.what == 2) {
				// 设置播放源时。更新播放布局中的第一帧
				// The frame may come over the network, so it is read off the UI thread.
				new Thread(new Runnable() {
					@Override
					public void run() {
						initVideoWidthHeight();
					}
				}).start();
			} else if (msg.what == 3) {
				// An empty path only warns. Otherwise m_bIsPreviewing picks between starting and
				// stopping, so repeated taps alternate.
				if (mVideoPath != null && mVideoPath.isEmpty()) {
					Toast.makeText(PicturesPreviewActivity.this, "请先选择文件",
							Toast.LENGTH_SHORT).show();
				} else {
					if (m_bIsPreviewing == false) {
						startPlay();
					} else {
						// 停止预览
						stopPreviewClicked();
					}
				}
			} else if (msg.what == 4) {
				// 切换播放、暂停按钮的显示与隐藏
				if (imgButton.getVisibility() == View.VISIBLE) {
					Animation anim = AnimationUtils.loadAnimation(
							PicturesPreviewActivity.this,
							R.anim.splash_slide_out);
					imgButton.startAnimation(anim);
					imgButton.setVisibility(View.INVISIBLE);
				} else if (imgButton.getVisibility() == View.INVISIBLE) {
					imgButton.setVisibility(View.VISIBLE);
					Animation anim = AnimationUtils.loadAnimation(
							PicturesPreviewActivity.this,
							R.anim.splash_slide_in);
					imgButton.startAnimation(anim);
				}
			}
		};
	};

	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageSelected(int position) {
			// Keeps count on the shown page, so the counter and the download target follow swipes.
			count = position;
			mHandler.sendEmptyMessage(1);
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			// Any scroll state change, including the start of a drag, stops a playing video and
			// resets the button image; the video view and first frame keep their visibility.
			if (mMyVideoView != null && mMyVideoView.isPlaying()) {
				// 停止播放
				mMyVideoView.stopPlayback();
				m_bIsPreviewing = false;
				imgButton.setBackgroundResource(R.drawable.video_player_bg);
			}
		}

	};

	/**
	 * Checks in this order: logged in, VIP, then the watermark rule decrypted from the user's
	 * rules with their web token. The first failure shows its toast and returns false.
	 */
	private boolean adjustUserRules() {
		// 根据权限规则显示内容
		boolean isRuleChecked = true;
		if (!LoginUserManager.isLogin()) {
			// 提示用户先登陆
			Toast.makeText(PicturesPreviewActivity.this,
					R.string.need_to_login, Toast.LENGTH_SHORT).show();
			isRuleChecked = false;
		} else {
			if (!LoginUserManager.isVIP()) {
				// 提示用户充值
				Toast.makeText(PicturesPreviewActivity.this, R.string.need_to_vip,
						Toast.LENGTH_SHORT).show();
				isRuleChecked = false;
			} else {
				// 判断是否拥有权限
				boolean hasRule = RulesAccessManager
						.hasVipVideoWatermark(SecurityUtil
								.decrypt(LoginUserManager.getLogingUser()
										.getRules(), LoginUserManager
										.getLogingUser().getWebToken()));
				if (!hasRule) {
					Toast.makeText(PicturesPreviewActivity.this,
							R.string.need_to_vip_rules, Toast.LENGTH_SHORT)
							.show();
					isRuleChecked = false;
				}
			}
		}
		return isRuleChecked;
	}
	
	/**
	 * Depends on initPlayView having stored the video view. It rebinds the listeners first; a
	 * touch-down toggles the play button after 10 ms, and returning false leaves the touch to the
	 * view. Message 3 after 50 ms does the actual play or stop.
	 */
	@Override
	public void onClickPlay() {
		// 准备就绪..
		mMyVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				mMyVideoView.start();
			}
		});
		// 播放完成
		mMyVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				stopPreviewClicked();
			}
		});
		// 设置播放 点击监听事件
		mMyVideoView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					mHandler.sendEmptyMessageDelayed(4, 10);
				}
				return false;
			}
		});
		// 控制播放
		mHandler.sendEmptyMessageDelayed(3, 50);
	}

	/**
	 * Returns to the still state: playback stopped, first frame and play button shown, video view
	 * hidden. It also serves as the completion listener.
	 */
	void stopPreviewClicked() {
		m_bIsPreviewing = false;
		mMyVideoView.stopPlayback();
		imgButton.setVisibility(View.VISIBLE);
		imgButton.setBackgroundResource(R.drawable.video_player_bg);
		mImgFirstFrame.setVisibility(View.VISIBLE);
		mMyVideoView.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Swaps the first frame for the video view and sets the path; the prepared listener then
	 * starts playback.
	 */
	public void startPlay() {
		m_bIsPreviewing = true;
		imgButton.setBackgroundResource(R.drawable.video_pause_bg);
		mMyVideoView.setVisibility(View.VISIBLE);
		mImgFirstFrame.setVisibility(View.INVISIBLE);
		try {
			mMyVideoView.setVideoPath(mVideoPath);
		} catch (Exception e) {
		}
		// 2s 后隐藏播放按钮
		mHandler.sendEmptyMessageDelayed(4, 2000);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops a video that is still playing when the activity is destroyed.
		if (mMyVideoView != null && mMyVideoView.isPlaying()) {
			// 停止播放
			mMyVideoView.stopPlayback();
		}
	}

	@SuppressLint("NewApi")
	public void initVideoWidthHeight() {
		MediaMetadataRetriever mmr = new MediaMetadataRetriever();
		try {
			if (!mVideoPath.isEmpty()) {
				HashMap<String, String> mapHeader = new HashMap<String, String>();
				String szUserAgent = "Mozilla/5.0 (Linux; U; Android 4.4.2; zh-CN; MW-KW-001 Build/JRO03C) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 UCBrowser/1.0.0.001 U4/0.8.0 Mobile Safari/533.1";
				mapHeader.put("User-Agent", szUserAgent);
				mmr.setDataSource(mVideoPath, mapHeader);
			}

			// A null frame or any retriever failure lands in the catch and is logged, and the
			// retriever is still released in finally.
			final Bitmap bitmap = mmr.getFrameAtTime();
			final int m_nSrcVideoWidth = bitmap.getWidth();
			final int m_nSrcVideoHeight = bitmap.getHeight();

			// Runs on a worker thread; the views are updated on the UI thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mImgFirstFrame.setImageBitmap(bitmap);
					mImgFirstFrame.invalidate();

					int nSurfaceW = mImgFirstFrame.getWidth();
					int nSurfaceH = mImgFirstFrame.getHeight();
					int m_nSurfaceWidth;
					int m_nSurfaceHeight;
					double fVideo = (double) m_nSrcVideoWidth / m_nSrcVideoHeight;
					// For example, a 1280x720 frame in a 1080x1920 view gives ratio 1.78, so width
					// 1080 and height 607. A 720x1280 frame gives 0.5625, so height 1920 and width
					// 1080.
					if (fVideo > 1.0)
					// 宽屏视频，宽度取满
					{
						m_nSurfaceWidth = nSurfaceW;
						m_nSurfaceHeight = (int) (nSurfaceW / fVideo);
					} else {
						m_nSurfaceWidth = (int) (nSurfaceH * fVideo);
						m_nSurfaceHeight = nSurfaceH;
					}

					mMyVideoView.setVideoScale(m_nSurfaceWidth, m_nSurfaceHeight);
				}
			});

		} catch (Exception ex) {
			Log.e("SDLMain", "MediaMetadataRetriever exception " + ex);
		} finally {
			// The catch is needed because release() is declared to throw IOException in the SDK
			// this compiles against.
			try { mmr.release(); } catch (java.io.IOException e) { }
		}
	}

	/**
	 * The pager calls this for a video page. It stores the views and path that every play method
	 * uses, sets the listeners, and sends message 2 after 30 ms to load the first frame.
	 */
	@Override
	public void initPlayView(MyVideoView myVideoView, String videoPath,
			ImageView imgFirstFrame, ImageButton imgButtons) {
		mMyVideoView = myVideoView;
		mVideoPath = videoPath;
		mImgFirstFrame = imgFirstFrame;
		imgButton = imgButtons;

		// 准备就绪..
		mMyVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				mMyVideoView.start();
			}
		});
		// 播放完成
		mMyVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				stopPreviewClicked();
			}
		});
		mHandler.sendEmptyMessageDelayed(2, 30);
	}
}
