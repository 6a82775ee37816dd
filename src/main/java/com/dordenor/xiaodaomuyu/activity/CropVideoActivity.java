/*
 * Lets the user pick one video, play it scaled to fit between the title and bottom bars, draw a
 * box over it and choose a time range, then crops or trims it with ffmpeg into a new MP4 under
 * AllConstanceData.VideoPath. The media picker opens 300 ms after start; its result loads the
 * video, clears the boxes and later adds a default box and resets the stored range. The save
 * button turns the on-screen box into a crop filter in video pixels, and a popup chooses hardware
 * or software decoding. A worker thread then runs FFmpegCmd.run and, on success, writes a
 * thumbnail and triggers a media scan. Progress and the result go back to the main thread through
 * mProcessHandler, while the range lives in MyConfig and the boxes in coverPaintView.
 */
package com.dordenor.xiaodaomuyu.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.syvolin.utils.SecurityUtil;
import com.dordenor.xiaodaomuyu.utils.FileUtils;
import com.welvevia.kuaiqu.model.Rect;
import com.welvevia.kuaiqu.utils.KuaiquConfig;
import com.welvevia.kuaiqu.view.AbstractDrawView;
import com.welvevia.kuaiqu.view.CoverPaintDrawView;
import com.welvevia.kuaiqu.view.MyVideoView;
import com.welvevia.kuaiqu.view.RangeSeekBar;
import com.welvevia.kuaiqu.view.drawtool.DrawTool;
import com.welvevia.kuaiqu.view.drawtool.DrawToolFactory;
import com.dordenor.xiaodaomuyu.R;
import com.dordenor.xiaodaomuyu.data.AllConstanceData;
import com.dordenor.xiaodaomuyu.utils.ImageUtil;
import com.dordenor.xiaodaomuyu.utils.L;
import com.dordenor.xiaodaomuyu.utils.MyConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import vn.tungdx.mediapicker.MediaItem;
import vn.tungdx.mediapicker.MediaOptions;
import vn.tungdx.mediapicker.activities.MediaPickerActivity;

public class CropVideoActivity extends Activity {
	/**
	 * Message code for myHandler that rebuilds the overlay with a default box; it is posted 200 ms
	 * after a new video is chosen.
	 */
	private static final int DEFAULT_COVER_PAINT = 3;
    /**
     * Playback position in milliseconds, saved in onPause and restored in onResume; reset to 0
     * when a new video is loaded.
     */
    private int mPlayedTime = 0;
	/**
	 * Static, so these fields refer to the views of the most recently created instance of this
	 * activity; initViews reassigns them.
	 */
	private static MyVideoView mVideoView = null;
	/**
	 * Reports its left and right values as percentages of the video length, which the listener in
	 * initViews turns into whole seconds.
	 */
	private RangeSeekBar mVideoRangeSeekBar;
	private static SeekBar mSeekBar = null;
	
	
	private static TextView mDurationTextView = null;
	private static TextView mPlayedTextView = null;
	private ImageButton mCutBtn = null;
	private ImageButton mPlayPauseBtn = null;
	private ImageButton mPlaySelectBtn = null;
	private Button mCropButton;
	
	private RelativeLayout mTimeSettingLayout;
	/**
	 * Overlay that holds the boxes the user draws; saveCropVideo and saveRepaintVideo read its
	 * list of draw tools in view pixels.
	 */
	private CoverPaintDrawView coverPaintView;
	private ImageButton mDrawBackButton ;
	private ImageButton mDrawTowardButton;
	private ImageButton mDrawClearButton;
	private ImageButton mDownTimeLayout;
	
	private PopupWindow  popupWindow;
	/**
	 * Popup built by showSaveMethodPopupWindow; each of its buttons dismisses it before starting
	 * the job.
	 */
	private PopupWindow hardDecodePopupWindow;
  
	
	private static final String TAG = "CropVideoActivity";
	private static final boolean DEBUG = true;
	/**
	 * Filled by getScreenSize in onResume and read by setVideoScale to size the video view.
	 */
	private static int mScreenWidth = 0, mScreenHeight = 0;
	/**
	 * Tracks only the toggles made through doPlayOrPause; onPause and onPrepared change playback
	 * without touching it.
	 */
	private boolean isPaused = false;
	/**
	 * Request codes for onActivityResult; REQUEST_MEDIA_SELECT_VIDEO is what both the automatic
	 * picker and the select button use.
	 */
	private static final int LOAD_FROM_VIDEO = 100;
	private static final int REQUEST_MEDIA_SELECT_VIDEO = 101;
	

	
	/**
	 * What codes handled by myHandler. They overlap numerically with MSG_UPDATE and the other
	 * mProcessHandler codes, but the two handlers keep separate queues.
	 */
	private static final int PROGRESS_CHANGED = 0;
	private static final int UPDATE_COVER_PAINT = 1;
	private static final int SHOW_COVER_PAINT = 2;
	/**
	 * Flags for setVideoScale, which acts only on SCREEN_DEFAULT.
	 */
	private static final int SCREEN_FULL = 0;
	private static final int SCREEN_DEFAULT = 1;
	private static final int TIME = 5000;

	/**
	 * Ensures setCoverPaintViewAbout configures the overlay at most once, on the first
	 * window-focus event.
	 */
	private boolean firstTimeTag = true;
	
	 
	/**
	 * Intent extra carrying a video path, read both in onCreate and in LOAD_FROM_VIDEO results.
	 */
	public static final String KEY_PATH = "file_path";
	public static final String SHARED_PREFERENCE_NAME = "caijianqie_android";
	/**
	 * Source video for every job; it may be null until the picker returns a path.
	 */
	private String mCurrentVideoPath;
	
	
	private LinearLayout bottomSettingLayout;
	private RelativeLayout titleMenuLayout;
	private TextView showVideoTimeTitle;
	
	private List<MediaItem> mMediaSelectedList;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		L.title_white(this);
		setContentView(R.layout.activity_main_cut_video);
		titleMenuLayout = (RelativeLayout) findViewById(R.id.title_layout);
		bottomSettingLayout = (LinearLayout) findViewById(R.id.bottom_setting_layout);
		// Keeps the display awake while the video plays and while a job runs.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// May be null when the extra is absent; initViews then loads nothing and waits for the
		// picker.
		mCurrentVideoPath = getIntent().getStringExtra(KEY_PATH);
		
		Button backButton = (Button) findViewById(R.id.backButton);
		backButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				CropVideoActivity.this.finish();
			}
		});
		
		// The hint is shown only while the free save counter is still below its limit.
		if(KuaiquConfig.getRepaintVideoSaveCount(this) < KuaiquConfig.MAX_SAVE_VIDEO_COUNT){
			Toast.makeText(this, "画面裁剪请先选择视频然后进行操作。", Toast.LENGTH_LONG).show();
		}
		
		// Must run after setContentView, since it looks up every view in the inflated layout.
		initViews();
		
	}
	
	/**
	 * Created lazily by showWaitingDialog and reused for every job; mProcessHandler writes
	 * progress into it.
	 */
	private ProgressDialog mWaitingDialog = null;
	
	/**
	 * Min and Max return pos1 on ties; the two values are equal then, so either is correct.
	 */
	private int Min(int pos1, int pos2) {
		return pos1 <= pos2 ? pos1 : pos2;
	}
	
	private int Max(int pos1, int pos2) {
		return pos1 <= pos2 ? pos2 : pos1;
	}
	

	/**
	 * Dismisses the dialog but keeps the instance so the next showWaitingDialog can reuse it.
	 */
	public void hideWaitingDialog() {
		if (mWaitingDialog != null) {
			mWaitingDialog.dismiss();
		}
	}
	/**
	 * Runs on the main thread through mHandler message 19. Any visible instance is dismissed
	 * first, so repeated jobs never stack dialogs.
	 */
	public void showWaitingDialog() {
		if (mWaitingDialog == null) {
			mWaitingDialog = new ProgressDialog(this);
		} else {
			mWaitingDialog.dismiss();
		}
		mWaitingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mWaitingDialog.setMessage("稍等,正在处理视频中...");
		mWaitingDialog.setIndeterminate(true);
		// The back key cannot close it; the negative button is the only way to cancel.
		mWaitingDialog.setCancelable(false);
		// 设置ProgressDialog 的一个Button
		mWaitingDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
				getResources().getString(R.string.cancel_it), new DialogInterface.OnClickListener() {
					// Asks the native side to stop. FFmpegCmd.run then returns a non-100 result,
					// and the worker reports it as MSG_ERROR.
					public void onClick(DialogInterface dialog, int i) {
						Toast.makeText(CropVideoActivity.this, "取消处理任务，稍等...", Toast.LENGTH_SHORT).show();
						FFmpegCmd.nativeStopSave();
					}
				});
		mWaitingDialog.show();
	}
	
	/**
	 * With toPath null, renames inPath to the same path with spaces removed and returns it, e.g.
	 * "/a/my clip.mp4" becomes "/a/myclip.mp4". A path without spaces is returned unchanged, and so
	 * is inPath when a file already has the target name, which is then left alone.
	 * Called again after the job as (tempPath, srcFilePath) to rename the file back.
	 */
	private String dealVideoSpacePath(String inPath, String toPath) {
		if (inPath != null) {
			if (inPath.contains(" ") || inPath.contains(" ")) {
				toPath = inPath.replaceAll(" ", "");
			} else {
				if (toPath == null) {
					return inPath;
				}
			}
		} else if (toPath == null) {
			return inPath;
		}
		
		// Reached either to strip spaces from inPath or to move a file back to toPath on the
		// second call.
		File oldFile = new File(inPath);
		File newFile = new File(toPath);
		
		boolean tag = false;
		// An existing target is left untouched. For a source without spaces, the rename-back call
		// gets tempPath equal to srcFilePath, so it returns here.
		if(newFile.exists()) {
				return inPath;
		} else {
			try {
				newFile.createNewFile();
				tag = oldFile.renameTo(newFile);
			} catch(Exception e){
				e.printStackTrace();
			}
		}
		
		// On success the absolute path of the new file is returned; otherwise toPath is returned
		// as given.
		if(tag) {
			inPath = newFile.getAbsolutePath();
		} else {
			inPath = toPath;
		}
		return inPath;
	}
	
	/**
	 * Precondition: isOnlyTime is passed as true only when isTimeRangeSet() is true and the
	 * filter string is empty (see saveCropVideo). -vcodec before -i selects the decoder, so hw
	 * decodes with h264_mediacodec; -ss/-to after -i trim on the output side.
	 */
	private void hwDealVideoRepaint(final String srcFilePath, final String filters, final boolean hw, final boolean isOnlyTime) {
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// Each job writes a freshly generated name, so earlier outputs are never
				// overwritten.
				String shortFileName = FileUtils.generateFileName(FileUtils.PREFIX_VIDEO_CROP,".mp4");
				String m_strOutVideoFileName = AllConstanceData.VideoPath + File.separator + shortFileName;
				
				// Spaces are stripped before the command is built; the same tempPath is renamed
				// back to srcFilePath once ffmpeg finishes.
				String tempPath = dealVideoSpacePath(srcFilePath, null);
				// Whole seconds stored by the range listener, formatted as HH:MM:SS for -ss and
				// -to; for example 75 becomes "00:01:15".
				int startTime = MyConfig.getCropVideoTimeMin(CropVideoActivity.this);
				int endTime = MyConfig.getCropVideoTimeMax(CropVideoActivity.this);
				String startTimeString = getFormatVideoTime(startTime);
				String endTimeString = getFormatVideoTime(endTime);
				String[] cmd;
				
				// hw: decode with h264_mediacodec, otherwise encode with libx264
				if(hw) {
					if(!isTimeRangeSet()){
						cmd = new String[] {"ffmpeg", "-vcodec", "h264_mediacodec", "-y", "-i", tempPath, "-vf",
								"format=pix_fmts=yuv420p," + filters, "-y", m_strOutVideoFileName};
					} else {
						if(isOnlyTime){
							cmd = new String[] {"ffmpeg", "-vcodec", "h264_mediacodec", "-y", "-i", tempPath, "-ss",
									startTimeString, "-to", endTimeString, "-vf", "format=pix_fmts=yuv420p", "-y",
									m_strOutVideoFileName};
						} else {
							cmd = new String[] {"ffmpeg", "-vcodec", "h264_mediacodec", "-y", "-i", tempPath, "-ss",
									startTimeString, "-to", endTimeString, "-vf", "format=pix_fmts=yuv420p," + filters,
									"-y", m_strOutVideoFileName};
						}
					}
				} else {
					if(!isTimeRangeSet()) {
						cmd = new String[] {"ffmpeg", "-y", "-i", tempPath, "-vf", filters, "-vcodec", "libx264", "-y",
								m_strOutVideoFileName};
					} else {
						if(isOnlyTime){
							cmd = new String[] {"ffmpeg", "-y", "-i", tempPath, "-ss", startTimeString, "-to", endTimeString,
									"-vcodec", "libx264", "-y", m_strOutVideoFileName};
						} else {
							cmd = new String[] {"ffmpeg", "-y", "-i", tempPath, "-ss", startTimeString, "-to", endTimeString,
									"-vf", filters, "-vcodec", "libx264", "-y", m_strOutVideoFileName};
						}
					}
				}
				
				// Both handlers run on the main looper, so message 19 creates and shows the dialog
				// before MSG_UPDATE writes progress into it.
				mHandler.sendEmptyMessage(19);
				mProcessHandler.sendEmptyMessage(MSG_UPDATE);
				// Blocks this worker thread. 100 is treated as success and any other result, such as
				// 1, as failure or cancel.
				int result = FFmpegCmd.run(cmd);
				
				// Thumbnail and media scan use the output file, and the source is renamed back
				// before MSG_FINISH opens the next screen.
				if (result == 100) {
					saveFinishVideoThumbnail(m_strOutVideoFileName, shortFileName);
					ImageUtil.fileScan(CropVideoActivity.this, m_strOutVideoFileName);
					dealVideoSpacePath(tempPath, srcFilePath);
					mProcessHandler.sendEmptyMessage(MSG_FINISH);
				} else {
					dealVideoSpacePath(tempPath, srcFilePath);
					mProcessHandler.sendEmptyMessage(MSG_ERROR);
				}
			}
		}).start();
	}
	
	/**
	 * Builds a delogo job from saveRepaintVideo. Each run below the limit increments the free
	 * counter; once the limit is reached, adjustUserRules must pass or nothing happens.
	 */
	private void dealVideoRepaint(final String srcFilePath, final String filters){
		
		if(KuaiquConfig.getRepaintVideoSaveCount(CropVideoActivity.this) < KuaiquConfig.MAX_SAVE_VIDEO_COUNT) {
			KuaiquConfig.setRepaintVideoSaveCount(CropVideoActivity.this, KuaiquConfig.getRepaintVideoSaveCount(CropVideoActivity.this) + 1);
		} else {
			if(!adjustUserRules()){
				return;
			}
		}
		
		 // The command is built as one string and split on single spaces, so any space in the
		 // source path, output path or filter string would break an argument apart. This is why
		 // the source is first renamed by dealVideoSpacePath. The filter string is inserted
		 // verbatim after -vf, between the input and output.
		 final String commonCmd = "ffmpeg -y -i %s -vf " + filters + " %s";
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				
				String shortFileName = FileUtils.generateFileName(FileUtils.PREFIX_VIDEO_CROP,".mp4");
				String m_strOutVideoFileName = AllConstanceData.VideoPath + File.separator + shortFileName;
				String tempPath = dealVideoSpacePath(srcFilePath, null);
				// For example, the filter "delogo=x=200:y=100:w=400:h=300" gives "ffmpeg -y -i
				// /a/clip.mp4 -vf delogo=x=200:y=100:w=400:h=300 /out/x.mp4".
				String str = String.format(commonCmd, tempPath, m_strOutVideoFileName);
				// Each single space separates one ffmpeg argument.
				String[] cmd = str.split(" ");
				int length = cmd.length;
				
				mHandler.sendEmptyMessage(19);
				mProcessHandler.sendEmptyMessage(MSG_UPDATE);
				int result = FFmpegCmd.run(cmd);
				if (result == 100) {
					saveFinishVideoThumbnail(m_strOutVideoFileName, shortFileName);
					ImageUtil.fileScan(CropVideoActivity.this, m_strOutVideoFileName);
					dealVideoSpacePath(tempPath, srcFilePath);
					mProcessHandler.sendEmptyMessage(MSG_FINISH);
				} else if (result == 1) {
					dealVideoSpacePath(tempPath, srcFilePath);
					mProcessHandler.sendEmptyMessage(MSG_ERROR);
				}
			}
		}).start();
	}
	
	/**
	 * The thumbnail takes the output name minus its extension, so "abc.mp4" yields a PNG written
	 * to VideoPath/abc with no suffix.
	 */
	private void saveFinishVideoThumbnail(String mOutFilePath, String shortFileName) {
		final String m_strOutBitmapFileName = AllConstanceData.VideoPath + File.separator + shortFileName.substring(0, shortFileName.lastIndexOf("."));
		final Bitmap bitmap = getVideoBitmap(mOutFilePath);
		saveCurrentBitmap(bitmap, m_strOutBitmapFileName);
		
	}
	
	/**
	 * Returns "" for a null bitmap or when ImageTempPath cannot be created. Otherwise it writes a
	 * PNG at quality 100 and returns savePath, even when writing threw an IOException.
	 */
	public String saveCurrentBitmap(Bitmap srcBmp, String savePath) {
		if (srcBmp == null) {
			return "";
		}
		File fileImgToSave = new File(savePath);
		File dirForFileCache = new File(AllConstanceData.ImageTempPath);
		
		if(!dirForFileCache.exists()) {
			boolean b = dirForFileCache.mkdirs();
			if(!b){
				return "";
			}
		}
		
		try {
			fileImgToSave.createNewFile();
			FileOutputStream fOut = new FileOutputStream(fileImgToSave);
			srcBmp.compress(Bitmap.CompressFormat.PNG, 100, fOut);
			fOut.flush();
			fOut.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return savePath;
	}
	
	/**
	 * Returns null for an empty path; otherwise it returns the frame MediaMetadataRetriever picks
	 * when no time is given, which may be null.
	 */
	private Bitmap getVideoBitmap(String path) {
		if(TextUtils.isEmpty(path)){
			return null;
		}
		Uri uri = Uri.fromFile(new File(path));
		MediaMetadataRetriever mmr = new MediaMetadataRetriever();
		mmr.setDataSource(this, uri);
		Bitmap bitmap = mmr.getFrameAtTime();
		return bitmap;
	}
	
	/**
	 * Binds views and listeners, loads the intent's video if one was passed, and schedules the
	 * picker to open.
	 */
	private void initViews() {
		mDurationTextView = (TextView) findViewById(R.id.duration);
		mPlayedTextView = (TextView) findViewById(R.id.has_played);
		mCutBtn = (ImageButton) findViewById(R.id.cut);
		mPlayPauseBtn = (ImageButton) findViewById(R.id.play_pause);
		mPlaySelectBtn = (ImageButton) findViewById(R.id.play_select);
		mCropButton = (Button) findViewById(R.id.saveButton);
		coverPaintView = (CoverPaintDrawView) findViewById(R.id.cover_paint);
		
		mVideoView = (MyVideoView) findViewById(R.id.vv);
		
		mTimeSettingLayout = (RelativeLayout) findViewById(R.id.bottom_time_layout);
		mDrawBackButton = (ImageButton) findViewById(R.id.draw_back);
		mDrawTowardButton = (ImageButton) findViewById(R.id.draw_toward);
		mDrawClearButton = (ImageButton) findViewById(R.id.draw_clear);
		mDownTimeLayout = (ImageButton) findViewById(R.id.down_time_layout);
		
		mDrawBackButton.setOnClickListener(new MyDrawListener());
		mDrawTowardButton.setOnClickListener(new MyDrawListener());
		mDrawClearButton.setOnClickListener(new MyDrawListener());
		mTimeSettingLayout.setOnClickListener(new MyDrawListener());
		
		// A video height of 0 means nothing has been loaded yet, so the path is set only once.
		if (!TextUtils.isEmpty(mCurrentVideoPath)) {
			if (mVideoView.getVideoHeight() == 0) {
				mVideoView.setVideoPath(mCurrentVideoPath);
			}
			 
			mPlayPauseBtn.setBackgroundResource(R.drawable.stop_red);
		} else {
			mPlayPauseBtn.setBackgroundResource(R.drawable.play_red);
		}
		
		mPlaySelectBtn.setOnClickListener(new OnClickListener(){
            // 选择视频
            public void onClick(View v) {
            	MediaOptions.Builder builder = new MediaOptions.Builder();
        		MediaOptions options = builder.selectVideo().canSelectMultiVideo(false).build();
        		MediaPickerActivity.open(CropVideoActivity.this, REQUEST_MEDIA_SELECT_VIDEO, options);
            }
		});
		
		mVideoRangeSeekBar = (RangeSeekBar) findViewById(R.id.video_setting_time_range);
		
		showVideoTimeTitle = (TextView) findViewById(R.id.show_video_title);
		
		// The duration is read from mVideoView; before a video is prepared it may not reflect any
		// real clip.
		mVideoRangeSeekBar.setCurrentVideoDuration(getCurrentVideoDurationSecond());
		mVideoRangeSeekBar.setProgressColor(Color.parseColor("#d58596"));
		mVideoRangeSeekBar.setOnRangeChangeListener(new RangeSeekBar.OnRangeChangeListener() {
			
			@Override
			public void onRangeChange(double leftValue, double rightValue) {
				// Percent is truncated before multiplying, and the product is divided in int
				// arithmetic. With left 25.7 and a 120 s video, 25 * 120 / 100 = 30, shown as 30.0
				// seconds.
				float resultLeftValue = (int)leftValue * getCurrentVideoDurationSecond() / 100 ;
				float resultRightValue = (int)rightValue * getCurrentVideoDurationSecond() / 100 ;
				String showString = "时间裁剪:从第" + resultLeftValue + "秒到第" + resultRightValue + "秒";
				showVideoTimeTitle.setText(showString);
				// These stored whole seconds feed isTimeRangeSet and the -ss/-to arguments.
				MyConfig.setCropVideoTimeMin(CropVideoActivity.this, (int)resultLeftValue);
				MyConfig.setCropVideoTimeMax(CropVideoActivity.this, (int)resultRightValue);
				L.l("=======2222====video long:" + resultRightValue);
			}
		});
		
		// Closes the time panel and brings back the bottom settings bar; mCutBtn below does the
		// reverse.
		mDownTimeLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				bottomSettingLayout.setVisibility(View.VISIBLE);
				mTimeSettingLayout.setVisibility(View.INVISIBLE);
			}
		});
		
		mDownTimeLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				bottomSettingLayout.setVisibility(View.VISIBLE);
				mTimeSettingLayout.setVisibility(View.INVISIBLE);
			}
		});
		
		mCutBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				bottomSettingLayout.setVisibility(View.INVISIBLE);
				mTimeSettingLayout.setVisibility(View.VISIBLE);
			}
		});
		
		mCropButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				saveCropVideo();
			}
		});
		
		mPlayPauseBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				doPlayOrPause();
			}
		});

		mSeekBar = (SeekBar)findViewById(R.id.seekbar);
		mSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() { 			
			@Override  
			public void onStopTrackingTouch(SeekBar seekBar) {
			}  
			@Override  
			public void onStartTrackingTouch(SeekBar seekBar) {
			}  			
			@Override  
			public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) { 
				if (fromUser) {
					mVideoView.seekTo(progress);
				}
			}
		});
		
		mVideoView.setOnPreparedListener(new OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mediaPlayer) {
				// Scaling happens first; setVideoScale posts UPDATE_COVER_PAINT, which fits the
				// overlay to the new view size and resets the stored range.
				setVideoScale(SCREEN_DEFAULT);
				
				int i = mVideoView.getDuration();

				Log.d("onCompletion", "" + i);
				mSeekBar.setMax(i);
				
				// Converts milliseconds to HH:MM:SS; 3,725,000 ms becomes 3725 s, i.e. 62 min,
				// giving "01:02:05".
				int hour = 0, minute = 0, second = 0;
				i = i / 1000;
				minute = i / 60;
				hour = minute / 60;
				second = i % 60;
				minute = minute % 60;
				
				mDurationTextView.setText(String.format("%02d:%02d:%02d", hour, minute, second));
				mVideoView.start();
				mPlayPauseBtn.setBackgroundResource(R.drawable.stop_red);	
				// Starts the 500 ms position ticks that keep the seek bar and played time current.
				myHandler.sendEmptyMessage(PROGRESS_CHANGED);	
			}				
		});
		// Returning true consumes every touch on the video view, so taps never reach the player's
		// default handling.
		mVideoView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
				}
				return true;				
			}			
		});
		
		// The picker opens 300 ms after the views are set up, so a video can be chosen without a
		// tap.
		Handler handler= new Handler();
        handler.postDelayed (new Runnable(){
             @Override
             public void run() {
            	 openSelectMedia();
            }
        }, 300);
		
	}
	
	
	public void openSelectMedia() {
    	MediaOptions.Builder builder = new MediaOptions.Builder();
		MediaOptions options = builder.selectVideo().canSelectMultiVideo(false).build();
		MediaPickerActivity.open(this, REQUEST_MEDIA_SELECT_VIDEO, options);
    }
	
	/**
	 * Whole seconds, truncated; a 9,999 ms clip gives 9.
	 */
	private int getCurrentVideoDurationSecond() {
		return mVideoView.getDuration() / 1000;
	}
	
	/**
	 * Takes whole seconds, e.g. 3725 gives minute 62, hour 1, second 5, then minute 2, so
	 * "01:02:05".
	 */
	private String getFormatVideoTime(int time) {
		String str = "";
		int hour = 0, minute = 0, second = 0;
		minute = time / 60;
		hour = minute / 60;
		second = time % 60;
		minute = minute % 60;
		
		str = String.format("%02d:%02d:%02d", hour, minute, second);
		return str;
	}
	
	/**
	 * Builds one delogo filter per drawn box and chains them with commas. An empty list shows a
	 * hint instead of starting a job.
	 */
	public void saveRepaintVideo() {
		ArrayList<DrawTool> mAllList = coverPaintView.getAllDrawToolsList();
		StringBuffer sb_filter = new StringBuffer();
		
		// View-to-video pixel ratios. A 1280x720 video shown in a 640x360 view gives 2.0 on each
		// axis.
		float widthScale = (float)mVideoView.getVideoWidth() / mVideoView.getWidth();
		float heightScale = (float)mVideoView.getVideoHeight() / mVideoView.getHeight();
		
		L.l("===============repaint scale width:" + widthScale + "=====scale height:" + heightScale );
		
		String singleCmd = "";
		int drawToolCount = mAllList.size();
		int x, y ;
		int width, height, bottom;
		for(int i = 0; i < drawToolCount; i++) {
			Rect rect = getRealRect((int)mAllList.get(i).startX, (int)mAllList.get(i).startY, (int)mAllList.get(i).endX, (int)mAllList.get(i).endY);
			
			// Coordinates are kept at least 1, and a box that would reach the right or bottom edge
			// is shrunk to end one pixel inside the frame.
			x = Math.max((int)(rect.x * widthScale), 1);
			y = Math.max((int)(rect.y * heightScale), 1);	
			
			width = (int)(rect.width * widthScale);
			height = (int)(rect.height * heightScale);
			
			// With a video width of 1280, x 1000 and width 400, the sum 1400 >= 1280, so width
			// becomes 1280 - 1000 - 1 = 279.
			if((x + width) >= mVideoView.getVideoWidth()) {
				width = mVideoView.getVideoWidth() - x - 1 ;
			}
			bottom = y + height;
			if(bottom >= mVideoView.getVideoHeight()) {
				height = mVideoView.getVideoHeight() - y - 1;
			}
			
			// The last box adds no comma, so two boxes give "delogo=...,delogo=...".
			singleCmd = "delogo=x=" + x + ":" + "y=" + y + ":" + "w=" + width + ":" + "h=" + height + (i == drawToolCount - 1 ? "" : ",");
			
			if (i > 0){
				singleCmd = "delogo=x=" + x + ":" + "y=" + y + ":" + "w=" + width + ":" + "h=" + height + (i == drawToolCount - 1 ? "" : ",");
			}
			
			 sb_filter.append(singleCmd);
		}
		
		if(drawToolCount > 0){
			dealVideoRepaint(mCurrentVideoPath, sb_filter.toString());
		} else {
			Toast.makeText(this, "没有处理的地方,请先在水印上画一个标记框!", Toast.LENGTH_SHORT).show();
		}
		
	}
	
	/**
	 * Normalises a box drawn in any direction. Start (300,200) and end (100,50) give x 100, y 50,
	 * width 200, height 150.
	 */
	public Rect getRealRect(int startX, int startY, int endX, int endY){
		Rect rect = new Rect();
		int realStartX = Min(startX, endX);
		int realEndX = Max(startX, endX);
		int realStartY = Min(startY, endY);
		int realEndY = Max(startY, endY);

		rect.x = realStartX;
		rect.y = realStartY;
		rect.width = realEndX - realStartX;
		rect.height = realEndY - realStartY;
		return rect;
	}
	/**
	 * One instance is attached per button and dispatches on view identity; a click on any other
	 * view, such as mTimeSettingLayout, does nothing.
	 */
	class MyDrawListener implements OnClickListener{

		@Override
		public void onClick(View v) {
			if(v == mDrawBackButton) {
				coverPaintView.setRebackDraw(true);
			} else if (v == mDrawClearButton) {
				coverPaintView.clearDrawTool();
			} else if (v == mDrawTowardButton) {
				coverPaintView.setRebackDraw(false);
			}
			
		}
		
	}
	
	
	/**
	 * Exactly one box gives "crop=w:h:x:y" in video pixels, normalised like saveRepaintVideo's
	 * boxes, and it must be over 100 pixels each way. With no box, a trim-only job runs if the
	 * range differs from the full video; more than one box is refused.
	 */
	public void saveCropVideo() {
		
		ArrayList<DrawTool> mAllList = coverPaintView.getAllDrawToolsList();
		StringBuffer sb_filter = new StringBuffer();
		
		float widthScale = (float)mVideoView.getVideoWidth() / mVideoView.getWidth();
		float heightScale = (float)mVideoView.getVideoHeight() / mVideoView.getHeight();
		
		String singleCmd = "";
		int drawToolCount = mAllList.size();
		int x, y ;
		int width, height;
		if(drawToolCount == 1) {
			Rect rect = getRealRect((int) mAllList.get(0).startX, (int) mAllList.get(0).startY,
					(int) mAllList.get(0).endX, (int) mAllList.get(0).endY);
			// With scale 2.0 and box x 100, y 50, w 200, h 150, this gives crop=400:300:200:100,
			// i.e. ffmpeg's width:height:x:y order.
			x = Math.max((int)(rect.x * widthScale), 1);
			y = Math.max((int)(rect.y * heightScale), 1);
			
			width = (int)(rect.width * widthScale);
			height = (int)(rect.height * heightScale);
			
			if((x + width) >= mVideoView.getVideoWidth()) {
				width = mVideoView.getVideoWidth() - x - 1 ;
			}
			if((y + height) >= mVideoView.getVideoHeight()) {
				height = mVideoView.getVideoHeight() - y - 1;
			}
			
			singleCmd = "crop=" + width + ":" + height + ":" + x + ":" + y ;
			
			 sb_filter.append(singleCmd);
			 
			 if(width > 100 && height > 100) {
				 showSaveMethodPopupWindow(CropVideoActivity.this, mCropButton, sb_filter.toString(), false);
			 } else {
				 Toast.makeText(CropVideoActivity.this, "选框区域太小(" + width +"*" + height + "),请重新清除再画框！", Toast.LENGTH_SHORT).show();
			 }
			 
		} else if(drawToolCount > 1){
			Toast.makeText(CropVideoActivity.this, "裁剪视频只能画一个区域。请看道场里的教程如何操作！", Toast.LENGTH_SHORT).show();
		} else if(drawToolCount == 0){
			
			if(!isTimeRangeSet()){
				Toast.makeText(CropVideoActivity.this, "没有裁剪或时间区域,请先画框标识裁剪或时间保留区域。请看道场里的教程如何操作！", Toast.LENGTH_LONG).show();
			} else {
				// The empty filter string is passed together with isOnlyTime true, so
				// hwDealVideoRepaint builds a trim-only command.
				showSaveMethodPopupWindow(CropVideoActivity.this, mCropButton, sb_filter.toString(), true);
			}
		}
	}
	
	/**
	 * Returns false only when the stored range is exactly 0 to the current duration in whole
	 * seconds, which is what updateCoverPaintView stores after a video loads.
	 */
	private boolean isTimeRangeSet() {
		boolean tag = true;
		int startTime = MyConfig.getCropVideoTimeMin(CropVideoActivity.this);
		int endTime = MyConfig.getCropVideoTimeMax(CropVideoActivity.this);
		if((startTime == 0) && endTime == getCurrentVideoDurationSecond()) {
			tag = false;
		}
		return tag;
	}
	
	/**
	 * cmdLine is the ffmpeg filter string, possibly empty. The popup's buttons choose software (hw
	 * false) or hardware (hw true) and start the job for mCurrentVideoPath.
	 */
	public void showSaveMethodPopupWindow(Context mContext, View view, final String cmdLine, final boolean isOnlyTime) {
        View contentView = LayoutInflater.from(mContext).inflate(
                R.layout.popup_decode_menu, null);
        
        Button  soft_decode_button = (Button) contentView.findViewById(R.id.soft_decode);
        Button hard_decode_button = (Button)contentView.findViewById(R.id.hard_decode);
        
        soft_decode_button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if ((hardDecodePopupWindow != null) && hardDecodePopupWindow.isShowing() && (hardDecodePopupWindow != null)) {
					hardDecodePopupWindow.dismiss();
				}
				hwDealVideoRepaint(mCurrentVideoPath, cmdLine, false, isOnlyTime);
			}
        	
        });
        
        hard_decode_button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if ((hardDecodePopupWindow != null) && hardDecodePopupWindow.isShowing() && (hardDecodePopupWindow != null)) {
					hardDecodePopupWindow.dismiss();
				}
				L.l("========hd====crop================");
				hwDealVideoRepaint(mCurrentVideoPath, cmdLine, true, isOnlyTime);
			}
        	
        });

        // Focusable popup of wrap-content size; a new one is built on every save, replacing the
        // field.
        hardDecodePopupWindow = new PopupWindow(contentView,LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
        hardDecodePopupWindow.setTouchable(true);
        // Returning false leaves touches to the popup's normal handling.
        hardDecodePopupWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionevent) {
                return false;
            }
        });
        // PopupWindow窗口背景
        hardDecodePopupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.xiangce_bg));
        
        // 设置PopupWindow 显示的位置
        hardDecodePopupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
	}
	
	/**
	 * Offers clear, undo and redo actions for the boxes, the same actions as MyDrawListener,
	 * inside a centred popup.
	 */
	public void showMenuPopupWindow(Context mContext, View view) {
        
        View contentView = LayoutInflater.from(mContext).inflate(
                R.layout.popup_repaint_video_menu, null);
        
        Button clearButton = (Button) contentView.findViewById(R.id.clear);
        Button backDrawButton = (Button) contentView.findViewById(R.id.back_draw);
        Button recoverButton = (Button)contentView.findViewById(R.id.recover);
        
        clearButton.setOnClickListener(new OnClickListener() {
        	
        	@Override
			public void onClick(View arg0) {
				coverPaintView.clearDrawTool();
			}
		});
        
        backDrawButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				coverPaintView.setRebackDraw(true);
			}
		});
        
        recoverButton.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				coverPaintView.setRebackDraw(false);
			}
		});
        
        popupWindow = new PopupWindow(contentView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
        popupWindow.setTouchable(true);
        popupWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionevent) {
                return false;
            }
        });
        // PopupWindow窗口背景
        popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.xiangce_bg));
        
        // 设置PopupWindow 显示的位置
        popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
	}
	
	/**
	 * Checks login, then VIP status, then the decrypted rules of the logged-in user, in that
	 * order. The first failure shows its own toast and returns false.
	 */
	private boolean adjustUserRules() {
		boolean result = false;
		if (!LoginUserManager.isLogin()) {
			Toast.makeText(this, R.string.need_to_login, Toast.LENGTH_SHORT).show();
		} else if (!LoginUserManager.isVIP()) {
			Toast.makeText(this, R.string.need_to_vip, Toast.LENGTH_SHORT).show();
		} else if (!RulesAccessManager.hasVipVideoWatermark(SecurityUtil.decrypt(LoginUserManager.getLogingUser()
				.getRules(), LoginUserManager.getLogingUser().getWebToken()))) {
			Toast.makeText(this, R.string.need_to_vip_rules, Toast.LENGTH_SHORT).show();
		} else {
			result = true;
		}
		return result;
	}
	
	private final int MSG_UPDATE  = 1;
	private final int MSG_FINISH  = 2;
	private final int MSG_ERROR  = 3;
	/**
	 * Created on the main thread, so the worker can post to it and touch the dialog and views
	 * safely on the UI side.
	 */
	private Handler mProcessHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == MSG_UPDATE) {
				// Removing pending copies first means only one poll is queued at a time.
				removeMessages(MSG_UPDATE);
				int nowTime = FFmpegCmd.nativeGetCurrTime();
				int duration = mVideoView.getDuration();
				if (duration > 0) {
					// With nowTime 4500 against a duration of 9000, nPercent is 50; polling stops
					// once nPercent reaches 100 or when the duration is 0.
					int nPercent = nowTime * 100 / duration;
					if (nPercent < 100) {
						mWaitingDialog.setMessage("当前进度:" + nPercent + "%");
						sendEmptyMessageDelayed(MSG_UPDATE, 1000);
					}
				}
			} else if (msg.what == MSG_FINISH) {
				// Stopping the poll before hiding the dialog keeps a queued update from writing
				// into it afterwards.
				removeMessages(MSG_UPDATE);
				hideWaitingDialog();
				Toast.makeText(CropVideoActivity.this, "恭喜!处理视频成功!", Toast.LENGTH_SHORT).show();
				Intent intent = new Intent(CropVideoActivity.this, FinishedWatermarkActivity.class);
				startActivity(intent);
			} else if(msg.what == MSG_ERROR) {
				removeMessages(MSG_UPDATE);
				// Every non-success result ends up here, with the same cancel message whether the
				// user cancelled or ffmpeg failed.
				Toast.makeText(CropVideoActivity.this, "已取消处理任务操作!", Toast.LENGTH_SHORT).show();
				hideWaitingDialog();
			}
		}
	};
	
	/**
	 * Exists only to show the waiting dialog on the main thread when the worker posts message 19.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message message) {
			if (message.what == 19) {
				showWaitingDialog();
			} 
		}
	};  
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any cancelled or failed pick leaves the current video and boxes unchanged.
		if (resultCode != RESULT_OK) {    
	        return;    
	    } 
		switch(requestCode) {
		case LOAD_FROM_VIDEO:
			L.l("=====from video======");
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
			// The picker is opened with multi-select off, so the loop normally sees one item; for
			// several, the last non-empty path wins.
			mMediaSelectedList = MediaPickerActivity.getMediaItemSelected(data);    
	        if (mMediaSelectedList != null) {    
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
		                    String showString = "裁剪时间尚未设置";
							showVideoTimeTitle.setText(showString);
							// Old boxes are cleared because they were drawn against the previous
							// video's layout.
							coverPaintView.clearDrawTool();
		                    // After 200 ms the overlay is rebuilt with a
		                    // default box and the time range is reset to the new video.
		                    myHandler.sendEmptyMessageDelayed(DEFAULT_COVER_PAINT, 200);
		                }
					} 
	            }    
	        }
			break;
			
		}
	}
	
	/**
	 * Sizes the overlay to the video view and gives it a blank ALPHA_8 background of the same
	 * size. It optionally adds a default crop box, and it resets the stored range to the full
	 * duration so isTimeRangeSet reads false.
	 */
	private void updateCoverPaintView(boolean defaultTag) {
		coverPaintView.setViewWidthHeight(mVideoView.getWidth(), mVideoView.getHeight());
		Bitmap bitmap = Bitmap.createBitmap(mVideoView.getWidth(), mVideoView.getHeight(), Bitmap.Config.ALPHA_8);
		coverPaintView.setBackgroundBitmap(bitmap, AbstractDrawView.SHOW_TYPE.SCALE,AbstractDrawView.POSITION.CENTER_CENTER);
		coverPaintView.setDrawTool(DrawToolFactory.createDrawTool(CropVideoActivity.this, 8));
		coverPaintView.setDrawToolAlpha(80);
		if(defaultTag) {
			coverPaintView.addDefaultCropVideoDrawTool();
		}
		MyConfig.setCropVideoTimeMin(this, 0);
		MyConfig.setCropVideoTimeMax(this, getCurrentVideoDurationSecond());
	}
	
	/**
	 * Runs on the main thread and handles position ticks and overlay setup; several overlay codes
	 * are posted by other methods after layout or load.
	 */
	private Handler myHandler = new Handler() {  
    	@Override  
        public void handleMessage(Message msg) {     
        	switch (msg.what) {
        	
	        	case PROGRESS_CHANGED:
					// Position in milliseconds, formatted the same way as the duration in
					// onPrepared.
					int i = mVideoView.getCurrentPosition();
					mSeekBar.setProgress(i);
					i = i / 1000;
					int hour = 0, minute = 0, second = 0;
					minute = i / 60;
					hour = minute / 60;
					second = i % 60;
					minute = minute % 60;
					mPlayedTextView.setText(String.format("%02d:%02d:%02d", hour, minute, second));
					// Re-posts itself every 500 ms until onDestroy removes it.
					sendEmptyMessageDelayed(PROGRESS_CHANGED, 500);
					break;
				case UPDATE_COVER_PAINT:
					mPlayPauseBtn.setBackgroundResource(R.drawable.stop_red);
					updateCoverPaintView(false);
					break;
				case SHOW_COVER_PAINT:
					setCoverPaintViewAbout();
					break;
				case DEFAULT_COVER_PAINT:
					updateCoverPaintView(true);
					break;
				default:
					break;
        	}
            super.handleMessage(msg);  
        }  
	};
	
	private String generateGifName(String videoPath, int currentPos, int max){
		String gifN = "gif";
		File file = new File(videoPath);
		String name = file.getName();
 		int i = name.indexOf('.');
		if(i != -1){ 
			gifN = name.substring(0,i - 1);
		}
		return gifN + "-" + currentPos + "-" + max;
	}
	
	/**
	 * Switches between start and pause and keeps the button icon in step with the new state.
	 */
	private void doPlayOrPause(){
		if(isPaused){
			mVideoView.start();
			mPlayPauseBtn.setBackgroundResource(R.drawable.stop_red);			 
		}
		else{
			mVideoView.pause();
			mPlayPauseBtn.setBackgroundResource(R.drawable.play_red);
		}
		isPaused = !isPaused;
	}
	
	/**
	 * The first focus event sets the overlay up only if the video view has a width. The flag is
	 * cleared either way, so later focus changes never repeat it.
	 */
	private void setCoverPaintViewAbout() {
		if (firstTimeTag) {
			if(mVideoView.getWidth() > 0 ){
				coverPaintView.setViewWidthHeight(mVideoView.getWidth(), mVideoView.getHeight());
				Bitmap bitmap = Bitmap.createBitmap(mVideoView.getWidth(), mVideoView.getHeight(), Bitmap.Config.ALPHA_8);
				coverPaintView.setBackgroundBitmap(bitmap, AbstractDrawView.SHOW_TYPE.SCALE,AbstractDrawView.POSITION.CENTER_CENTER);
				coverPaintView.setDrawTool(DrawToolFactory.createDrawTool(CropVideoActivity.this, 8));
				coverPaintView.setDrawToolAlpha(80);
			}
			firstTimeTag = false;
		}
	}
	
	/**
	 * Focus arrives after layout, so by then the video view normally has its size.
	 */
	@Override 
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		L.l("=============onWindowFocus======");
		myHandler.sendEmptyMessage(SHOW_COVER_PAINT);
		
	}
	
	@Override
	protected void onPause() {
		// Saved here so onResume can seek back to the same millisecond.
		mPlayedTime = mVideoView.getCurrentPosition();
		mVideoView.pause();
		mPlayPauseBtn.setBackgroundResource(R.drawable.play_red);
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		getScreenSize();
		// Resumes from the saved position; the stop icon is shown only when a video is loaded.
		mVideoView.seekTo(mPlayedTime);
		mVideoView.start();
		if (mVideoView.getVideoHeight() != 0) {
			mPlayPauseBtn.setBackgroundResource(R.drawable.stop_red);
		}
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		// Stops the 500 ms position loop, which would otherwise keep re-posting after the activity
		// is gone.
		myHandler.removeMessages(PROGRESS_CHANGED);
		super.onDestroy();
	}
	
	private void getScreenSize() {
		Display display = getWindowManager().getDefaultDisplay(); 
		mScreenHeight = display.getHeight();
		mScreenWidth = display.getWidth();
	} 
	
	/**
	 * Fits the video inside the screen width and the height left by both bars. On 1080x1920 with
	 * bars of 150 and 300, the space is 1080x1470; a 1920x1080 video is wider than that space, so
	 * the height becomes 1080 * 1080 / 1920 = 607.
	 */
	private void setVideoScale(int flag) {
		switch (flag) {				
			case SCREEN_DEFAULT:
				int videoWidth = mVideoView.getVideoWidth();
				int videoHeight = mVideoView.getVideoHeight();
				int mWidth = mScreenWidth;
				int mHeight = mScreenHeight - titleMenuLayout.getHeight() - bottomSettingLayout.getHeight();
				
				if (videoWidth > 0 && videoHeight > 0) {
					// Cross-multiplying compares aspect ratios without division; when they are
					// equal, both dimensions are kept.
					if (videoWidth * mHeight > mWidth * videoHeight) {
						mHeight = mWidth * videoHeight / videoWidth;
					} else if (videoWidth * mHeight < mWidth * videoHeight) {
						mWidth = mHeight * videoWidth / videoHeight;
					} 
				}
				mVideoView.setVideoScale(mWidth, mHeight);		
				if (DEBUG) {
					logd("size: [" + mWidth + ", " + mHeight + "]");
				}
				// The overlay is rebuilt after the view size changes, so boxes are drawn in the
				// same space whose size saveCropVideo uses for scaling.
				myHandler.sendEmptyMessage(UPDATE_COVER_PAINT);
				break;
		}
	} 

	/**
	 * Logs through L only while DEBUG is true.
	 */
	private void logd(String message) {
		if (DEBUG) {
			L.l(message);
		}
	}
}
