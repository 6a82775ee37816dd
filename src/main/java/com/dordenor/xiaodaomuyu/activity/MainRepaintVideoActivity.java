/*
 * Lets the user pick one video, plays it with a seek bar and clock, and lays a drawing layer over
 * the player where boxes are drawn around areas to blank out. On save, each box is mapped from
 * view pixels to video pixels and joined into an ffmpeg delogo filter chain. A background thread
 * runs the chain through FFmpegCmd with hardware H.264 encoding; a second mode trims by start and
 * end seconds kept in MyConfig instead. Three handlers on the main thread split the work: mHandler
 * shows the waiting dialog, mProcessHandler polls job progress and reports the end, and myHandler
 * drives the playback clock and sizes the drawing layer. Saves past a free trial count need a
 * logged-in VIP user holding the matching rule.
 */
package com.dordenor.xiaodaomuyu.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.ffmpegcmd.FFmpegCmd;
import com.syvolin.manager.LoginUserManager;
import com.syvolin.manager.RulesAccessManager;
import com.syvolin.utils.MyCatchException;
import com.syvolin.utils.SecurityUtil;
import com.welvevia.kuaiqu.ad.MyConfig;
import com.dordenor.xiaodaomuyu.utils.FileUtils;
import com.welvevia.kuaiqu.model.Rect;
import com.welvevia.kuaiqu.utils.KuaiquConfig;
import com.welvevia.kuaiqu.view.AbstractDrawView.POSITION;
import com.welvevia.kuaiqu.view.AbstractDrawView.SHOW_TYPE;
import com.welvevia.kuaiqu.view.CoverPaintDrawView;
import com.welvevia.kuaiqu.view.MyVideoView;
import com.welvevia.kuaiqu.view.RangeSeekBar;
import com.welvevia.kuaiqu.view.RangeSeekBar.OnRangeChangeListener;
import com.welvevia.kuaiqu.view.SwitchButton;
import com.welvevia.kuaiqu.view.drawtool.DrawTool;
import com.welvevia.kuaiqu.view.drawtool.DrawToolFactory;
import com.dordenor.xiaodaomuyu.R;
import com.dordenor.xiaodaomuyu.data.AllConstanceData;
import com.dordenor.xiaodaomuyu.utils.ImageUtil;
import com.dordenor.xiaodaomuyu.utils.L;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import vn.tungdx.mediapicker.MediaItem;
import vn.tungdx.mediapicker.MediaOptions;
import vn.tungdx.mediapicker.activities.MediaPickerActivity;

/**
 * Passes itself to Thread.setDefaultUncaughtExceptionHandler in onCreate, so the MyCatchException
 * base must implement Thread.UncaughtExceptionHandler.
 */
public class MainRepaintVideoActivity extends MyCatchException {
	/**
	 * A myHandler what value, posted 200 ms after a new video is picked so the drawing layer is
	 * rebuilt with a default box already on it.
	 */
	private static final int DEFAULT_COVER_PAINT = 3;
	private TextView mVideoTotalDurationTextView, mVideoTitleShowTextView, mCurrentVideoWatermarkTextView,
			mTotalVideoWatermarkTextView, mCurrentVideoTitleTextView;
	private RangeSeekBar mVideoRangeSeekBar;
	private Button mSaveButton, beginCropButton;
	private SharedPreferences mSharedPreferences;
	private SwitchButton mSwitchButton;
	private RelativeLayout titleMenuLayout;
	private LinearLayout bottomSettingLayout;
	/**
	 * Request code for the media picker, matched in onActivityResult to read the chosen video.
	 */
	private static final int REQUEST_MEDIA_SELECT_VIDEO = 101;
	private List<MediaItem> mMediaSelectedList;
	/**
	 * Opened in onCreate with mode 0, which is Context.MODE_PRIVATE.
	 */
	public static final String SHARED_PREFERENCE_NAME = "kuaiqu_android";

	private static final String TAG = "MainRepaintVideoActivity";
	private static final boolean DEBUG = true;
	// 视频播放进度
	private int mPlayedTime = 0;
	// 从视频上加载
	private static final int LOAD_FROM_VIDEO = 100;
	// 视频播放控制按钮
	private ImageButton mCutBtn = null;
	private ImageButton mPlayPauseBtn = null;
	private ImageButton mPlaySelectBtn = null;
	/**
	 * Intent extra key for a video path, read in onCreate and in the LOAD_FROM_VIDEO result
	 * branch.
	 */
	public static final String KEY_PATH = "file_path";
	/**
	 * Flipped on every doPlayOrPause call; true means the last toggle paused playback.
	 */
	private boolean isPaused = false;
	/**
	 * Lets setCoverPaintViewAbout run its setup on the first window focus change only; later focus
	 * changes leave the layer alone.
	 */
	private boolean firstTimeTag = true;
	private ProgressDialog mWaitingDialog = null;
	/**
	 * Built with the no-argument Handler constructor while the activity is created, so it runs on
	 * the main thread; worker threads send PROGRESS_BEGIN here to show the dialog safely on the UI
	 * thread.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (msg.what == PROGRESS_BEGIN) {
				// do show
				showWaitingDialog();
			}
		};
	};

	/**
	 * Does nothing if no dialog has been created yet.
	 */
	public void hideWaitingDialog() {
		if (mWaitingDialog != null) mWaitingDialog.dismiss();
	}

	/**
	 * One dialog is reused for every job; if it already exists it is dismissed first and then set
	 * up and shown again.
	 */
	public void showWaitingDialog() {
		if (null == mWaitingDialog) {
			mWaitingDialog = new ProgressDialog(this);
		} else {
			mWaitingDialog.dismiss();
		}

		mWaitingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mWaitingDialog.setMessage("稍等,正在处理视频中...");
		mWaitingDialog.setIndeterminate(true);
		mWaitingDialog.setCancelable(false);
		mWaitingDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
				getResources().getString(R.string.cancel_it),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Toast.makeText(MainRepaintVideoActivity.this, "取消处理任务，稍等...", Toast.LENGTH_SHORT).show();

						// Asks the native encoder to stop; the worker thread then gets a non-100
						// result from FFmpegCmd.run and posts MSG_ERROR.
						FFmpegCmd.nativeStopSave();
					}
				});
		mWaitingDialog.show();
	}

	/**
	 * The only what value mHandler reacts to; any other message is ignored.
	 */
	private static final int PROGRESS_BEGIN = 19;
	/**
	 * Static and assigned in initViews; the handlers and listeners read these views directly.
	 */
	private static SeekBar mSeekBar = null;
	private static MyVideoView mVideoView = null;
	private static TextView mDurationTextView = null;
	private static TextView mPlayedTextView = null;
	/**
	 * Filled by getScreenSize in onResume and read by setVideoScale when a video is prepared.
	 */
	private static int mScreenWidth = 0;
	private static int mScreenHeight = 0;
	// 编辑涂抹相关控件
	private CoverPaintDrawView coverPaintView = null;
	private ImageButton mDrawBackButton, mDrawTowardButton, mDrawClearButton;
	private RelativeLayout mRepaintDrawControlLayout;
	// 编辑涂抹相关状态记录
	private static final int UPDATE_COVER_PAINT = 1; // handler对应的 what 值
	private static final int TIME = 5000;
	/**
	 * setVideoScale only acts on SCREEN_DEFAULT; passing SCREEN_FULL does nothing there.
	 */
	private static final int SCREEN_FULL = 0; // 全屏模式状态码
	private static final int SCREEN_DEFAULT = 1; // 默认大小显示模式状态码
	private static final int SHOW_COVER_PAINT = 2; // 初始化涂抹层对应的 what 值
	private static final int PROGRESS_CHANGED = 0;// handler对应的what值

	// 当前视频文件路径
	private String mCurrentVideoPath;
	private TextView mProcessTipTextView;

	// 时间裁剪设置popupWindow
	private PopupWindow settingPopupWindow;
	private PopupWindow popupWindow;
	/**
	 * What values for mProcessHandler. MSG_UPDATE has the same value as UPDATE_COVER_PAINT, which
	 * does not clash because they go to different handlers.
	 */
	int MSG_UPDATE = 1;
	int MSG_FINISH = 2;
	int MSG_ERROR = 3;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		L.title_white(this);
		// Applies to every thread in the process, including the worker threads that run ffmpeg.
		Thread.setDefaultUncaughtExceptionHandler(this);
		setContentView(R.layout.activity_main_remove_video);

		titleMenuLayout = (RelativeLayout) findViewById(R.id.title_layout);
		bottomSettingLayout = (LinearLayout) findViewById(R.id.bottom_setting_layout);

		// 屏幕常亮
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// May be null when no path is passed; initViews checks for that before loading.
		mCurrentVideoPath = getIntent().getStringExtra(KEY_PATH);
		mSharedPreferences = getSharedPreferences(SHARED_PREFERENCE_NAME, 0);

		Button backButton = (Button) findViewById(R.id.backButton);
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MainRepaintVideoActivity.this.finish();
			}
		});

		// The hint only appears while the user is still inside the free trial count.
		if (KuaiquConfig.getRepaintVideoSaveCount(this) < KuaiquConfig.MAX_SAVE_VIDEO_COUNT) {
			Toast.makeText(this, "长按【裁剪】按钮可以裁剪长视频为短视频（时间裁剪）;直接按则是画面尺寸裁剪。",
					Toast.LENGTH_LONG).show();
		}
		initViews();
	}

	/**
	 * Runs on a new thread. With crop_tag true, filters is appended after the yuv420p conversion
	 * in -vf; callers pass true only with a non-empty chain. With crop_tag false, the time range
	 * from MyConfig is cut and the audio stream is copied. Output goes to
	 * AllConstanceData.VideoPath under a generated .mp4 name.
	 */
	private void hwDealVideoRepaint(final String srcFilePath, final String filters, final boolean crop_tag) {
		new Thread(new Runnable() {
			public void run() {
				final String shortFileName = FileUtils.generateFileName(FileUtils.PREFIX_VIDEO,
						".mp4");
				final String m_strOutVideoFileName = AllConstanceData.VideoPath + File.separator + shortFileName;
				// The source is moved to a name without spaces for the run and moved back on both
				// outcomes below.
				final String tempPath = dealVideoSpacePath(srcFilePath, null);

				String[] cmd = null;
				if (crop_tag) {
					// 画框处理
					final String[] cmd_hw = { "ffmpeg", "-vcodec", "h264_mediacodec", "-y", "-i", tempPath, "-b:v",
							getVideoBitRate(tempPath), "-vf", "format=pix_fmts=yuv420p," + filters,
							"-y", m_strOutVideoFileName };
					cmd = cmd_hw;
				} else {
					// 直接按【裁剪】钮 切时间
					int startTime = MyConfig.getCurrentVideoMin(MainRepaintVideoActivity.this);
					// Seconds saved by the range bar, e.g. min 5 and max 75 become -ss 00:00:05
					// and -to 00:01:15.
					int endTime = MyConfig.getCurrentVideoMax(MainRepaintVideoActivity.this);

					String startTimeString = getFormatVideoTime(startTime);
					String endTimeString = getFormatVideoTime(endTime);

					final String[] cmd_hw = { "ffmpeg", "-y", "-i", tempPath, "-b:v",
							getVideoBitRate(tempPath),
							"-vcodec", "h264_mediacodec", "-acodec", "copy", "-ss", startTimeString,
							"-to", endTimeString, "-vf", "format=pix_fmts=yuv420p", m_strOutVideoFileName };
					cmd = cmd_hw;
				}

				// Both handlers share the main looper, and this message is queued before
				// MSG_UPDATE, so the dialog exists by the time the first progress update writes to
				// it.
				mHandler.sendEmptyMessage(PROGRESS_BEGIN);
				mProcessHandler.sendEmptyMessage(MSG_UPDATE);
				// 100 is handled as a finished save; any other result, such as 1 for a cancel,
				// ends the job without output.
				final int result = FFmpegCmd.run(cmd);

				if (result == 100) {
					// 保存成功
					// 保存封面文件
					saveFinishVideoThumbnail(m_strOutVideoFileName, shortFileName);
					// 保存到本地android系统
					ImageUtil.fileScan(MainRepaintVideoActivity.this, m_strOutVideoFileName);
					// When the path had no spaces, tempPath equals srcFilePath; that file already
					// exists, so dealVideoSpacePath leaves it untouched.
					dealVideoSpacePath(tempPath, srcFilePath);
					mProcessHandler.sendEmptyMessage(MSG_FINISH);
				} else {
					// 取消处理
					dealVideoSpacePath(tempPath, srcFilePath);
					mProcessHandler.sendEmptyMessage(MSG_ERROR);
				}

				L.l("=====result:" + result);
			}
		}).start();
	}

	/**
	 * Turns the container bitrate into an ffmpeg -b:v value in kilobits per second, e.g. 2,500,000
	 * becomes "2500k". A missing bitrate, or one of 1000 or less, gives "1k"; integer division
	 * truncates, so 1,999 also gives "1k".
	 */
	public String getVideoBitRate(String path) {
		MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
		metadataRetriever.setDataSource(path);

		String widthString = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
		int width = -1;
		if (!TextUtils.isEmpty(widthString)) {
			width = Integer.valueOf(widthString);
		}

		String heightString = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
		int height = -1;
		if (!TextUtils.isEmpty(heightString)) {
			height = Integer.valueOf(heightString);
		}

		String durationString = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
		long duration = -1;
		if (!TextUtils.isEmpty(durationString)) {
			duration = Long.valueOf(durationString);
		}

		String bitrateString = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
		long bitrate = -1;
		if (!TextUtils.isEmpty(bitrateString)) {
			bitrate = Integer.valueOf(bitrateString);
		}

		String degreeStr = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
		int degree = -1;
		if (!TextUtils.isEmpty(degreeStr)) {
			degree = Integer.valueOf(degreeStr);
		}

		// release is wrapped because it can be declared to throw IOException; any failure there is
		// ignored.
		try { metadataRetriever.release(); } catch (java.io.IOException e) { }
		String rate = "1k";

		if (bitrate > 1000) {
			bitrate = bitrate / 1000;
			rate = bitrate + "k";
		}
		return rate;
	}

	/**
	 * Builds the command as a single string and splits it on spaces, so filters must be
	 * space-separated ffmpeg arguments, and any space inside a path would break it apart. This is
	 * why the input is first moved to a space-free name.
	 */
	private void dealVideoRepaint(final String srcFilePath, final String filters) {
		new Thread(new Runnable() {
			public void run() {
				final String shortFileName = FileUtils.generateFileName(FileUtils.PREFIX_VIDEO,
						".mp4");
				final String m_strOutVideoFileName = AllConstanceData.VideoPath + File.separator + shortFileName;
				final String commonCmd = "ffmpeg -y -i %s " + filters + " %s";
				final String tempPath = dealVideoSpacePath(srcFilePath, null);
				final String[] cmdValues = String.format(commonCmd, tempPath,
						m_strOutVideoFileName).split(" ");
				final int length = cmdValues.length;

				mHandler.sendEmptyMessage(PROGRESS_BEGIN);
				mProcessHandler.sendEmptyMessage(MSG_UPDATE);
				final int i = FFmpegCmd.run(cmdValues);

				if (i == 100) {
					// 保存成功
					// 保存封面文件
					saveFinishVideoThumbnail(m_strOutVideoFileName, shortFileName);
					// 保存到本地android系统
					ImageUtil.fileScan(MainRepaintVideoActivity.this, m_strOutVideoFileName);
					dealVideoSpacePath(tempPath, srcFilePath);
					mProcessHandler.sendEmptyMessage(MSG_FINISH);
				} else if (i == 1) {
					// 取消处理
					dealVideoSpacePath(tempPath, srcFilePath);
					mProcessHandler.sendEmptyMessage(MSG_ERROR);
				}
			}
		}).start();
	}

	private String dealVideoSpacePath(String inPath, String toPath) {
		// Paths with spaces are renamed to the same path with every space removed, and that path
		// is returned. With no space and a null toPath, the input comes back unchanged. With a
		// toPath, the file is renamed from inPath to toPath, which the workers use afterwards to
		// restore the original name. The return is the new absolute path if the rename worked,
		// otherwise toPath. A file that already has the target name is left alone, and inPath
		// comes back unchanged.
		if ((inPath != null) && (inPath.contains(" ") || inPath.contains(" "))) {
			// 存在空格则
			toPath = inPath.replaceAll(" ", "");
		} else {
			if (toPath == null)
				return inPath;
		}

		// Example: "/sdcard/My Clip.mp4" is moved to "/sdcard/MyClip.mp4", and that path is
		// returned.
		File oldFile = new File(inPath);
		File newFile = new File(toPath);
		boolean tag = false;
		// Skipping an existing target means another file with that name is never overwritten.
		if (newFile.exists()) {
			return inPath;
		} else {
			try {
				newFile.createNewFile();
				tag = oldFile.renameTo(newFile);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return tag ? newFile.getAbsolutePath() : toPath;
	}

	/**
	 * The thumbnail is saved beside the video with the extension removed, e.g. "abc.mp4" becomes
	 * VideoPath/abc, and is written as PNG data.
	 */
	private void saveFinishVideoThumbnail(String mOutFilePath, String shortFileName) {
		// 从视频第一帧获取略缩图
		final String m_strOutBitmapFileName = AllConstanceData.VideoPath + File.separator
				+ shortFileName.substring(0, shortFileName.lastIndexOf("."));
		Bitmap videoBitmap = getVideoBitmap(mOutFilePath);
		saveCurrentBitmap(videoBitmap, m_strOutBitmapFileName);
	}

	/**
	 * Returns "" for a null bitmap or when AllConstanceData.ImageTempPath cannot be created.
	 * Otherwise it returns savePath even if the write threw, because the IOException is only
	 * printed.
	 */
	public String saveCurrentBitmap(Bitmap srcBmp, String savePath) {

		if (srcBmp == null) {
			return "";
		}

		File fileImgToSave = new File(savePath);
		File dirForFileCache = new File(AllConstanceData.ImageTempPath);
		if (!dirForFileCache.exists()) {
			if (dirForFileCache.mkdirs()) {
				// NO_OP
			} else {
				// 目录创建失败
				return "";
			}
		}

		try {
			fileImgToSave.createNewFile();
			FileOutputStream fOut = new FileOutputStream(fileImgToSave);
			// PNG is lossless, so the quality argument of 100 has no effect on the output.
			srcBmp.compress(Bitmap.CompressFormat.PNG, 100, fOut);
			fOut.flush();
			fOut.close();
		} catch (IOException e) {
			// 图片保存出现异常
			e.printStackTrace();
		}
		return savePath;
	}

	/**
	 * Runs on the main thread. MSG_UPDATE keeps polling once a second until the percentage reaches
	 * 100; MSG_FINISH and MSG_ERROR stop the polling and close the dialog.
	 */
	private Handler mProcessHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (msg.what == MSG_UPDATE) {
				// Removing pending updates first keeps a single polling chain going even if
				// MSG_UPDATE is sent more than once.
				removeMessages(MSG_UPDATE);
				int nowTime = FFmpegCmd.nativeGetCurrTime();
				// Example: a native time of 30,000 against a player duration of 120,000 gives 25%.
				int nPercent = (nowTime * 100) / mVideoView.getDuration();
				if (nPercent < 100 && mVideoView.getDuration() > 0) {
					mWaitingDialog.setMessage("当前进度:" + nPercent + "%");
					sendEmptyMessageDelayed(MSG_UPDATE, 1000);
				}
			} else if (msg.what == MSG_FINISH) {
				removeMessages(MSG_UPDATE);
				hideWaitingDialog();
				Toast.makeText(MainRepaintVideoActivity.this, "恭喜!去水印处理成功!", Toast.LENGTH_SHORT).show();
				// Opens the results screen while this activity stays on the back stack.
				Intent intent = new Intent(MainRepaintVideoActivity.this, FinishedWatermarkActivity.class);
				startActivity(intent);
			} else if (msg.what == MSG_ERROR) {
				removeMessages(MSG_UPDATE);
				Toast.makeText(MainRepaintVideoActivity.this, "已取消去水印任务操作!", Toast.LENGTH_SHORT).show();
				hideWaitingDialog();
			}
		};
	};
	// 播放进度与涂抹层更新
	private Handler myHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
				case UPDATE_COVER_PAINT:
					mPlayPauseBtn.setBackgroundResource(R.drawable.stop_red);
					// 设置涂抹层的对应宽高
					updateCoverPaintView(false);
					break;
				case SHOW_COVER_PAINT:
					setCoverPaintViewAbout();
					break;
				// This message posts itself again every 500 ms, so the seek bar and clock keep
				// updating until onDestroy removes it. Time display example: 3,725,000 ms is 3,725
				// s, shown as "01:02:05".
				case PROGRESS_CHANGED:
					int i = mVideoView.getCurrentPosition();
					// The seek bar max is set to the duration in milliseconds in onPrepared, so
					// the position in milliseconds can be used directly.
					mSeekBar.setProgress(i);

					i /= 1000;
					int minute = i / 60;
					int hour = minute / 60;
					int second = i % 60;
					minute %= 60;
					mPlayedTextView.setText(String.format("%02d:%02d:%02d", hour, minute, second));
					sendEmptyMessageDelayed(PROGRESS_CHANGED, 500);
					break;
				case DEFAULT_COVER_PAINT:
					mPlayPauseBtn.setBackgroundResource(R.drawable.stop_red);
					// 设置涂抹层的对应宽高
					updateCoverPaintView(true);
					break;
				default:
					break;
			}
			super.handleMessage(msg);
		};
	};

	private void initViews() {
		mDurationTextView = (TextView) findViewById(R.id.duration);
		mPlayedTextView = (TextView) findViewById(R.id.has_played);

		mCutBtn = (ImageButton) findViewById(R.id.cut);
		mPlayPauseBtn = (ImageButton) findViewById(R.id.play_pause);
		mPlaySelectBtn = (ImageButton) findViewById(R.id.play_select);

		mSaveButton = (Button) findViewById(R.id.saveButton);

		// 涂抹相关
		coverPaintView = (CoverPaintDrawView) findViewById(R.id.cover_paint);
		mDrawBackButton = (ImageButton) findViewById(R.id.draw_back);
		mDrawTowardButton = (ImageButton) findViewById(R.id.draw_toward);
		mDrawClearButton = (ImageButton) findViewById(R.id.draw_clear);
		mRepaintDrawControlLayout = (RelativeLayout) findViewById(R.id.repaint_draw_layout);

		// Each button gets its own listener instance, which branches on which view was clicked.
		mDrawBackButton.setOnClickListener(new MyDrawListener());
		mDrawTowardButton.setOnClickListener(new MyDrawListener());
		mDrawClearButton.setOnClickListener(new MyDrawListener());
		// The layout matches none of the listener's branches, so clicking it runs no drawing
		// action.
		mRepaintDrawControlLayout.setOnClickListener(new MyDrawListener());

		// 初始化视频播放控件
		mVideoView = (MyVideoView) findViewById(R.id.vv);

		// 没有视频路径时默认停止状态
		if (!TextUtils.isEmpty(mCurrentVideoPath)) {
			// The path is only set while the view reports a zero video height.
			if (mVideoView.getVideoHeight() == 0) {
				mVideoView.setVideoPath(mCurrentVideoPath);
			}
			mPlayPauseBtn.setBackgroundResource(R.drawable.stop_red);
		} else {
			mPlayPauseBtn.setBackgroundResource(R.drawable.play_red);
		}

		mPlaySelectBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				openSelectMedia();
			}
		});

		mCutBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The cut button only shows or hides the undo, redo and clear toolbar.
				if (mRepaintDrawControlLayout.getVisibility() == RelativeLayout.INVISIBLE) {
					mRepaintDrawControlLayout.setVisibility(RelativeLayout.VISIBLE);
				} else {
					mRepaintDrawControlLayout.setVisibility(RelativeLayout.INVISIBLE);
				}
			}
		});

		mSaveButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				saveRepaintVideo();
			}
		});

		mPlayPauseBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				doPlayOrPause();
			}
		});

		mSeekBar = (SeekBar) findViewById(R.id.seekbar);
		mSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
				// Only user drags seek the video; the 500 ms clock sets progress in code, and
				// without this check each tick would seek the player to its own position.
				if (fromUser) {
					mVideoView.seekTo(progress);
				}
			}
		});

		mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// 设置视频播放的宽高
				setVideoScale(SCREEN_DEFAULT);

				int i = mVideoView.getDuration();
				Log.d("onCompletion", "" + i);

				mSeekBar.setMax(i);

				i /= 1000;
				int minute = i / 60;
				int hour = minute / 60;
				int second = i % 60;
				minute %= 60;

				mDurationTextView.setText(String.format("%02d:%02d:%02d", hour, minute, second));

				mVideoView.start();
				mPlayPauseBtn.setBackgroundResource(R.drawable.pause);
				// Starts the self-repeating PROGRESS_CHANGED loop in myHandler.
				myHandler.sendEmptyMessage(PROGRESS_CHANGED);
			}
		});

		mVideoView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
				}
				// Returning true consumes every touch on the player view.
				return true;
			}
		});

		// 自动初始化时开启选择视频进入界面
		Handler handler = new Handler();
		// The picker opens 300 ms after the views are wired, on every onCreate.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				openSelectMedia();
			}
		}, 300);
	}

	/**
	 * Single-video selection; the result comes back to onActivityResult under
	 * REQUEST_MEDIA_SELECT_VIDEO.
	 */
	public void openSelectMedia() {
		MediaOptions.Builder builder = new MediaOptions.Builder();
		// 选择视频
		MediaOptions options = builder.selectVideo().canSelectMultiVideo(
				false).build();

		MediaPickerActivity.open(MainRepaintVideoActivity.this, REQUEST_MEDIA_SELECT_VIDEO, options);
	}

	private int getCurrentVideoDurationSecond() {
		// Integer division truncates, so 9,999 ms gives 9 seconds.
		int duration = mVideoView.getDuration() / 1000; // 毫秒到秒的转换
		return duration;
	}

	/**
	 * Time-trim mode: no filter chain, and crop_tag false makes hwDealVideoRepaint cut by the
	 * MyConfig range.
	 */
	private void saveCropVideoTime() {
		hwDealVideoRepaint(mCurrentVideoPath, "", false);
	}

	/**
	 * Splits whole seconds into hh:mm:ss, e.g. 75 becomes "00:01:15".
	 */
	private String getFormatVideoTime(int time) {
		int minute = time / 60;
		int hour = minute / 60;
		int second = time % 60;
		minute %= 60;
		return String.format("%02d:%02d:%02d", hour, minute, second);
	}

	/**
	 * Each call throws away any earlier window and builds a new one. Range changes are written to
	 * MyConfig straight away, and the begin button starts the time trim with those values.
	 */
	private void showSettingPopupWindow() {
		if (settingPopupWindow != null) {
			if (settingPopupWindow.isShowing()) {
				settingPopupWindow.dismiss();
			}
			settingPopupWindow = null;
		}

		View contentView = LayoutInflater.from(getApplicationContext()).inflate(
				R.layout.video_qushuiyin_setting_pupopwindow,
				null);

		mVideoTotalDurationTextView = (TextView) contentView.findViewById(R.id.video_total_duration);
		mVideoTitleShowTextView = (TextView) contentView.findViewById(R.id.show_hide_name);
		mCurrentVideoWatermarkTextView = (TextView) contentView.findViewById(R.id.current_video_watermark);
		mTotalVideoWatermarkTextView = (TextView) contentView.findViewById(R.id.total_video_watermark);
		mCurrentVideoTitleTextView = (TextView) contentView.findViewById(R.id.current_video_title);

		beginCropButton = (Button) contentView.findViewById(R.id._beginCropVideo);

		mTotalVideoWatermarkTextView.setVisibility(View.INVISIBLE);

		mSwitchButton = (SwitchButton) contentView.findViewById(R.id.sb_default);

		beginCropButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (settingPopupWindow.isShowing()) {
					settingPopupWindow.dismiss();
					settingPopupWindow = null;
				}
				saveCropVideoTime();
			}
		});

		mVideoRangeSeekBar = (RangeSeekBar) contentView.findViewById(R.id.video_setting_range);
		mVideoRangeSeekBar.setCurrentVideoDuration(getCurrentVideoDurationSecond());
		mVideoRangeSeekBar.setOnRangeChangeListener(new OnRangeChangeListener() {
			@Override
			public void onRangeChange(double leftValue, double rightValue) {
				// The range values are percentages, e.g. a 120 s video with left 25 and right 50
				// gives 30.0 to 60.0 seconds, which the int casts below store as 30 and 60.
				double leftSeconds = getCurrentVideoDurationSecond() * leftValue / 100;
				double rightSeconds = getCurrentVideoDurationSecond() * rightValue / 100;

				String showString = "裁剪保留从第" + leftSeconds + "秒到第" + rightSeconds + "秒";
				mCurrentVideoWatermarkTextView.setText(showString);

				MyConfig.setCurrentVideoMin(MainRepaintVideoActivity.this, (int) leftSeconds);
				MyConfig.setCurrentVideoMax(MainRepaintVideoActivity.this, (int) rightSeconds);
			}
		});

		mSwitchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

			}
		});

		mVideoTotalDurationTextView.setText("[当前视频" + getCurrentVideoDurationSecond() + "秒]");

		// Both sides use the screen width, so the window is a square 70% of the screen width.
		int width = (int) (KuaiquConfig.getScreenWidth(this) * 0.7);
		int height = (int) (KuaiquConfig.getScreenWidth(this) * 0.7);

		settingPopupWindow = new PopupWindow(findViewById(R.id.repaint_video_main), width, height);
		settingPopupWindow.setContentView(contentView);

		// A fully transparent background together with setFocusable lets the window take the back
		// key and outside touches.
		ColorDrawable cd = new ColorDrawable(0);
		settingPopupWindow.setBackgroundDrawable(cd);
		settingPopupWindow.setFocusable(true);
	}

	/**
	 * Scales are video pixels per view pixel, e.g. a 1920x1080 video in a 960x540 view gives 2.0
	 * for both. A box from view (100,50) to (300,150) then becomes delogo=x=200:y=100:w=400:h=200,
	 * and the boxes are joined with commas, with none after the last.
	 */
	public void saveRepaintVideo() {
		ArrayList<DrawTool> mAllList = coverPaintView.getAllDrawToolsList();
		// drawTool
		StringBuffer sb_filter = new StringBuffer();
		float width_scale = (float) mVideoView.getVideoWidth() / mVideoView.getWidth();
		float height_scale = (float) mVideoView.getVideoHeight() / mVideoView.getHeight();

		L.l("===============repaint scale width:" + width_scale + "=====scale height:"
				+ height_scale);
		int cmdRectSize = mAllList.size();
		for (int i = 0; i < cmdRectSize; i++) {

			Rect rect = getRealRect((int) mAllList.get(i).startX, (int) mAllList.get(i).startY,
					(int) mAllList.get(i).endX, (int) mAllList.get(i).endY);

			// x and y are kept at 1 or more. Width and height are clipped so the box stays inside
			// the frame; e.g. x=1800 and w=200 in a 1920-wide video becomes w=119.
			int x = Math.max((int) (((float) rect.x) * width_scale), 1);
			int y = Math.max((int) (((float) rect.y) * height_scale), 1);
			int w = (int) (((float) rect.width) * width_scale);
			int h = (int) (((float) rect.height) * height_scale);

			if ((x + w) >= (mVideoView.getVideoWidth())) {
				w = mVideoView.getVideoWidth() - x - 1;
			}
			if ((y + h) >= (mVideoView.getVideoHeight())) {
				h = mVideoView.getVideoHeight() - y - 1;
			}

			String singleCmd = "delogo=x=" + x + ":y=" + y + ":w=" + w + ":h=" + h + (
					i == (cmdRectSize - 1)
							? ""
							: ",");

			if (i > 0) {
				singleCmd = "delogo=x=" + x + ":y=" + y + ":w=" + w + ":h=" + h + (i == (cmdRectSize - 1)
						? ""
						: ",");
			}

			sb_filter.append(singleCmd);
		}

		if (cmdRectSize > 0) {
			// During the trial the count goes up before the job starts; after that,
			// adjustUserRules must pass or nothing runs.
			if (KuaiquConfig.getRepaintVideoSaveCount(this) < KuaiquConfig.MAX_SAVE_VIDEO_COUNT) {
				// 赠送 用户一次处理试用机会
				int times = KuaiquConfig.getRepaintVideoSaveCount(this) + 1;
				KuaiquConfig.setRepaintVideoSaveCount(this, KuaiquConfig.getRepaintVideoSaveCount(this) + 1);
			} else {
				// 需要用户权限 判断
				if (!adjustUserRules()) {
					return;
				}
			}

			hwDealVideoRepaint(mCurrentVideoPath, sb_filter.toString(), true);
		} else {
			Toast.makeText(this, "没有处理的地方,请先在水印上画一个标记框!", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Normalizes a drag made in any direction, e.g. start (300,150) and end (100,50) give x=100,
	 * y=50, w=200, h=100.
	 */
	public Rect getRealRect(int start_x, int start_y, int end_x, int end_y) {
		Rect mRect = new Rect();
		int rstartX = Math.min(start_x, end_x);
		int rendX = Math.max(start_x, end_x);
		int rstartY = Math.min(start_y, end_y);
		int rendY = Math.max(start_y, end_y);
		mRect.x = rstartX;
		mRect.y = rstartY;
		mRect.width = rendX - rstartX;
		mRect.height = rendY - rstartY;

		return mRect;
	}

	/**
	 * Needs exactly one drawn box, which becomes an ffmpeg crop=w:h:x:y filter using the same
	 * scaling and edge clipping as saveRepaintVideo. Trial and permission handling also match,
	 * with a toast showing which trial use this is.
	 */
	public void saveCropVideo() {
		ArrayList<DrawTool> mAllList = coverPaintView.getAllDrawToolsList();
		// drawTool
		StringBuffer sb_filter = new StringBuffer();
		float width_scale = (float) mVideoView.getVideoWidth() / mVideoView.getWidth();
		float height_scale = (float) mVideoView.getVideoHeight() / mVideoView.getHeight();

		int cmdRectSize = mAllList.size();

		if (cmdRectSize == 1) {
			int x = Math.max((int) (((float) mAllList.get(0).startX) * width_scale), 1);
			int y = Math.max((int) (((float) mAllList.get(0).startY) * height_scale), 1);
			int w = (int) (((float) mAllList.get(0).endX - mAllList.get(0).startX) * width_scale);
			int h = (int) (((float) mAllList.get(0).endY - mAllList.get(0).startY) * height_scale);

			if ((x + w) >= (mVideoView.getVideoWidth())) {
				w = mVideoView.getVideoWidth() - x - 1;
			}
			if ((y + h) >= (mVideoView.getVideoHeight())) {
				h = mVideoView.getVideoHeight() - y - 1;
			}

			String singleCmd = "crop=" + w + ":" + h + ":" + x + ":" + y;

			sb_filter.append(singleCmd);

			if (KuaiquConfig.getRepaintVideoSaveCount(this) < KuaiquConfig.MAX_SAVE_VIDEO_COUNT) {
				// 正常流程 播放试用版本提示
				// 赠送 用户一次处理试用机会
				int times = KuaiquConfig.getRepaintVideoSaveCount(this) + 1;
				Toast.makeText(
						this,
						"您有" + KuaiquConfig.MAX_SAVE_VIDEO_COUNT + "次试用机会，这是第" + times + "次试用，画框区域为视频裁剪保留区域及模糊水印区域。",
						Toast.LENGTH_LONG).show();
				KuaiquConfig
						.setRepaintVideoSaveCount(this, KuaiquConfig.getRepaintVideoSaveCount(this) + 1);
				hwDealVideoRepaint(mCurrentVideoPath, sb_filter.toString(), true);
			} else {
				// 需要用户权限 判断
				if (adjustUserRules()) {
					hwDealVideoRepaint(mCurrentVideoPath, sb_filter.toString(), true);
				}
			}
		} else {
			if (cmdRectSize > 1) {
				Toast.makeText(this, "裁剪视频只能画一个区域。", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this, "没有需要裁剪的区域,请先画框标注保留区域。", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Offers the same clear, undo and redo actions as the on-screen draw buttons, in a focusable
	 * popup centred on parent.
	 */
	public void showMenuPopupWindow(Context mContext, View parent) {
		View contentView = LayoutInflater.from(mContext).inflate(R.layout.popup_repaint_video_menu, null);
		Button clear = (Button) contentView.findViewById(R.id.clear);
		Button undo = (Button) contentView.findViewById(R.id.back_draw);
		Button redo = (Button) contentView.findViewById(R.id.recover);

		clear.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				coverPaintView.clearDrawTool();
			}
		});

		undo.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				coverPaintView.setRebackDraw(true);
			}
		});

		redo.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				coverPaintView.setRebackDraw(false);
			}
		});

		popupWindow = new PopupWindow(contentView,
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
		popupWindow.setTouchable(true);
		popupWindow.setTouchInterceptor(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				return false;
				// 这里如果返回true的话，touch事件将被拦截
				// 拦截后 PopupWindow的onTouchEvent不被调用，这样点击外部区域无法dismiss
			}
		});

		popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.xiangce_bg));
		popupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
	}

	/**
	 * @return 以上全部满足返回true;
	 */
	private boolean adjustUserRules() {
		// Checks run in order (login, VIP, then the watermark rule inside the user's rules
		// decrypted with their web token), and the first failure shows its own toast and returns
		// false.
		if (!LoginUserManager.isLogin()) {
			Toast.makeText(MainRepaintVideoActivity.this, R.string.need_to_login,
					Toast.LENGTH_SHORT)
					.show();
			return false;
		}
		if (!LoginUserManager.isVIP()) {
			Toast.makeText(MainRepaintVideoActivity.this, R.string.need_to_vip, Toast.LENGTH_SHORT)
					.show();
			return false;
		}

		String rules = LoginUserManager.getLogingUser().getRules();
		String decryptRules = SecurityUtil.decrypt(rules, LoginUserManager.getLogingUser()
				.getWebToken());
		boolean hasRule = RulesAccessManager.hasVipVideoWatermark(decryptRules);
		if (!hasRule) {
			Toast.makeText(MainRepaintVideoActivity.this, R.string.need_to_vip_rules,
					Toast.LENGTH_SHORT)
					.show();
			return false;
		}
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results are ignored.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				case LOAD_FROM_VIDEO:
					if (data != null) {
						String path = data.getStringExtra(KEY_PATH);
						if (mCurrentVideoPath == path) {
							mPlayPauseBtn.setBackgroundResource(R.drawable.play_red);
						} else {
							if (!TextUtils.isEmpty(path)) {
								mCurrentVideoPath = path;
								mVideoView.setVideoPath(mCurrentVideoPath);
								mPlayedTime = 0;
								mVideoView.seekTo(mPlayedTime);
								mPlayPauseBtn.setBackgroundResource(R.drawable.play_red);
							}
						}
					}
					break;
				case REQUEST_MEDIA_SELECT_VIDEO:
					mMediaSelectedList = MediaPickerActivity.getMediaItemSelected(data);
					if (mMediaSelectedList != null) {
						// Opened as single-select, so the loop normally sees one item. A new
						// non-empty path reloads the player from position 0, clears old boxes and
						// schedules DEFAULT_COVER_PAINT.
						for (MediaItem mediaItem : mMediaSelectedList) {
							String path = mediaItem.getPathOrigin(this);
							if (mCurrentVideoPath == path) {
								mPlayPauseBtn.setBackgroundResource(R.drawable.play_red);
							} else {
								if (!TextUtils.isEmpty(path)) {
									mCurrentVideoPath = path;
									mVideoView.setVideoPath(mCurrentVideoPath);
									mPlayedTime = 0;
									mVideoView.seekTo(mPlayedTime);
									coverPaintView.clearDrawTool();
									myHandler.sendEmptyMessageDelayed(
											DEFAULT_COVER_PAINT,
											200);
								}
							}
						}
					}
					break;
			}
		}
	}

	/**
	 * Sizes the layer to the player view and gives it a transparent ALPHA_8 bitmap of the same
	 * size. Bitmap.createBitmap rejects a zero width or height, so the view must already be laid
	 * out.
	 */
	private void updateCoverPaintView(boolean defaultTag) {
		coverPaintView.setViewWidthHeight(mVideoView.getWidth(), mVideoView.getHeight());
		// 背景图 形状,模式
		final android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(mVideoView.getWidth(),
				mVideoView.getHeight(), Bitmap.Config.ALPHA_8);
		coverPaintView.setBackgroundBitmap(bitmap, SHOW_TYPE.SCALE, POSITION.CENTER_CENTER);
		// Draw tool type 7 with alpha 80 is the same setup that setCoverPaintViewAbout uses.
		coverPaintView.setDrawTool(DrawToolFactory.createDrawTool(this, 7));
		coverPaintView.setDrawToolAlpha(80);
		if (defaultTag) {
			coverPaintView.addDefaultRepaintVideoDrawTool();
		}
	}

	/*
	 * 窗口焦点变化时初始化涂抹层
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Runs on both gaining and losing focus; firstTimeTag limits the setup to the first call.
		super.onWindowFocusChanged(hasFocus);
		L.l("=============onWindowFocus======");
		myHandler.sendEmptyMessage(SHOW_COVER_PAINT);
	}

	// 根据视频路径生成gif名称
	private String generateGifName(String filename, int start, int tolerence) {
		String gifName = "gif";
		File file = new File(filename);
		String name = file.getName();
		int index = name.indexOf('.');

		if (index != -1) {
			gifName = name.substring(0, index);
		}

		return gifName + "-" + start + "-" + tolerence;
	}

	/**
	 * Starts or pauses the player and sets the matching icon, then flips isPaused.
	 */
	private void doPlayOrPause() {
		if (isPaused) {
			mVideoView.start();
			mPlayPauseBtn.setBackgroundResource(R.drawable.stop_red);
		} else {
			mVideoView.pause();
			mPlayPauseBtn.setBackgroundResource(R.drawable.play_red);
		}
		isPaused = !isPaused;
	}

	private void setCoverPaintViewAbout() {
		if (firstTimeTag) {
			// firstTimeTag is cleared even when the width is still 0, in which case the layer is
			// left for UPDATE_COVER_PAINT to size after prepare.
			if (mVideoView.getWidth() > 0) {
				coverPaintView.setViewWidthHeight(mVideoView.getWidth(), mVideoView.getHeight());
				// 背景图 形状,模式
				final Bitmap bitmap = Bitmap.createBitmap(mVideoView.getWidth(),
						mVideoView.getHeight(), Bitmap.Config.ALPHA_8);
				coverPaintView.setBackgroundBitmap(bitmap, SHOW_TYPE.SCALE, POSITION.CENTER_CENTER);
				coverPaintView.setDrawTool(DrawToolFactory.createDrawTool(this, 7));
				coverPaintView.setDrawToolAlpha(80);
			}
			firstTimeTag = false;
		}
	}

	@Override
	protected void onPause() {
		// The position is saved so that onResume can seek back to it.
		mPlayedTime = mVideoView.getCurrentPosition();
		mVideoView.pause();
		mPlayPauseBtn.setBackgroundResource(R.drawable.stop_red);
		super.onPause();
	}

	@Override
	protected void onResume() {
		// Screen size is read here, and setVideoScale uses it when a video is prepared.
		getScreenSize();
		mVideoView.seekTo(mPlayedTime);
		mVideoView.start();
		if (mVideoView.getVideoHeight() != 0) {
			mPlayPauseBtn.setBackgroundResource(R.drawable.stop_red);
		}
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Stops the self-repeating clock so it no longer updates the static views after the
		// activity is gone.
		myHandler.removeMessages(PROGRESS_CHANGED);
		super.onDestroy();
	}

	private void getScreenSize() {
		// The deprecated Display getters give the display size in pixels.
		Display d = getWindowManager().getDefaultDisplay();
		@SuppressWarnings("deprecation")
		int mHeight = d.getHeight();
		@SuppressWarnings("deprecation")
		int mWidth = d.getWidth();
		mScreenHeight = mHeight;
		mScreenWidth = mWidth;
	}

	/**
	 * Back undoes (setRebackDraw true), toward redoes (false), and clear removes all boxes.
	 */
	class MyDrawListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			if (v == mDrawBackButton) {
				coverPaintView.setRebackDraw(true);
			} else if (v == mDrawClearButton) {
				coverPaintView.clearDrawTool();
			} else if (v == mDrawTowardButton) {
				coverPaintView.setRebackDraw(false);
			}
		}
	}

	/**
	 * Fits the video inside the screen area left between the title and bottom bars while keeping
	 * its aspect ratio, comparing the ratios by cross-multiplying integers. Example: area
	 * 1080x1500 and video 1920x1080 give 2,880,000 > 1,166,400, so the height becomes 1,166,400 /
	 * 1920 = 607, and the result is 1080x607.
	 */
	private void setVideoScale(int flag) {

		switch (flag) {
			case SCREEN_DEFAULT:
				// 获取视频 资源的 宽高
				int videoWidth = mVideoView.getVideoWidth();
				int videoHeight = mVideoView.getVideoHeight();

				// 设置最大宽高
				int mWidth = mScreenWidth;
				int mHeight = mScreenHeight - titleMenuLayout.getHeight() - bottomSettingLayout.getHeight();

				if (videoWidth > 0 && videoHeight > 0) {

					// 计算方法 得到的是视频整个的 宽高
					int widthi = videoWidth * mHeight;
					int heighti = mWidth * videoHeight;

					if (widthi > heighti) {
						mHeight = heighti / videoWidth;
					} else if (widthi < heighti) {
						mWidth = widthi / videoHeight;
					}
				}

				mVideoView.setVideoScale(mWidth, mHeight);
				L.l("size: [" + mWidth + ", " + mHeight + "]");
				myHandler.sendEmptyMessage(UPDATE_COVER_PAINT);
				break;
			default:
				break;
		}
	}

	private int Min(int i, int j) {
		return (i <= j) ? i : j;
	}

	private int Max(int i, int j) {
		return (i > j) ? i : j;
	}

	/**
	 * Returns null for an empty path; otherwise it returns the frame chosen by getFrameAtTime()
	 * with no time argument, which can itself be null.
	 */
	private Bitmap getVideoBitmap(String videoPath) {
		Bitmap bitmap = null;
		if (TextUtils.isEmpty(videoPath)) {
			return null;
		}

		Uri uri = Uri.fromFile(new File(videoPath));

		MediaMetadataRetriever mmr = new MediaMetadataRetriever();
		mmr.setDataSource(this, uri);
		bitmap = mmr.getFrameAtTime();
		return bitmap;
	}

	private void logd(String info) {
		// DEBUG is a constant true, so every call logs.
		if (DEBUG) {
			L.l(info);
		}
	}

}
