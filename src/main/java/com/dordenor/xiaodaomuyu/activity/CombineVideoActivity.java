/*
 * Lets the user pick several videos, preview them, and join them into one MP4 with FFmpeg.
 * initViews wires the controls and opens the multi-select picker after 300 ms. onActivityResult
 * replaces mListVideoFiles with the picked paths, loads the first one into the video view and
 * fills the horizontal strip. The save button shows a two-button popup whose choice calls
 * hwDealVideoRepaint, which works on a worker thread: it converts each clip to MPEG-TS,
 * concatenates and re-encodes them, then remuxes the result with a rotation tag. Progress reaches
 * the screen through main-thread handlers, and myHandler refreshes the seek bar every 500 ms
 * during playback.
 */
package com.dordenor.xiaodaomuyu.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaExtractor;
import android.media.MediaFormat;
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
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ffmpegcmd.FFmpegCmd;
import com.syvolin.manager.LoginUserManager;
import com.syvolin.manager.RulesAccessManager;
import com.syvolin.utils.SecurityUtil;
import com.dordenor.xiaodaomuyu.utils.FileUtils;
import com.welvevia.kuaiqu.utils.KuaiquConfig;
import com.welvevia.kuaiqu.view.MyVideoView;
import com.dordenor.xiaodaomuyu.R;
import com.dordenor.xiaodaomuyu.adapter.HorizontalListViewAdapter;
import com.dordenor.xiaodaomuyu.data.AllConstanceData;
import com.dordenor.xiaodaomuyu.ui.view.HorizontalListView;
import com.dordenor.xiaodaomuyu.utils.ImageUtil;
import com.dordenor.xiaodaomuyu.utils.L;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import vn.tungdx.mediapicker.MediaItem;
import vn.tungdx.mediapicker.MediaOptions;
import vn.tungdx.mediapicker.activities.MediaPickerActivity;

public class CombineVideoActivity extends Activity {
    private static final String TAG = CombineVideoActivity.class.getSimpleName();

    /**
     * Gates logd and the duration log in onPrepared.
     */
    private static final boolean DEBUG = true;

    /**
     * Intent extra key, read in onCreate for the first video to show and in LOAD_FROM_VIDEO
     * results.
     */
    public static final String KEY_PATH = "file_path";

    /**
     * Request code handled in onActivityResult; that result carries a single path under KEY_PATH.
     */
    private static final int LOAD_FROM_VIDEO = 100;

    /**
     * Request code for every media picker launch: the select button, openSelectMedia and the
     * strip's extra item after the last path.
     */
    private static final int REQUEST_MEDIA_SELECT_VIDEO = 101;

    /**
     * myHandler message that switches the play/pause button to its playing icon.
     */
    private static final int UPDATE_COVER_PAINT = 1;

    private static final int SCREEN_FULL = 0;

    /**
     * The only scale mode that setVideoScale acts on; any other flag does nothing there.
     */
    private static final int SCREEN_DEFAULT = 1;

    /**
     * Sent to myHandler on each window focus change.
     */
    private static final int SHOW_COVER_PAINT = 2;

    /**
     * mHandler message whose obj is the summed clip duration as a Long, in milliseconds.
     */
    private static final int PROGRESS_BEGIN = 19;

    /**
     * myHandler message that re-posts itself every 500 ms to refresh the seek bar and elapsed
     * time.
     */
    private static final int PROGRESS_CHANGED = 0;


    /**
     * The static view fields are reassigned by each call to initViews, so they refer to the views
     * of the most recently created instance.
     */
    private static MyVideoView mVideoView = null;

    /**
     * Playback position in milliseconds, saved in onPause and restored in onResume; reset to 0
     * whenever another clip is loaded.
     */
    private int mPlayedTime = 0;

    private static SeekBar mSeekBar = null;

    private static TextView mDurationTextView = null;

    private static TextView mPlayedTextView = null;

    private ImageButton mCutBtn = null;

    private ImageButton mPlayPauseBtn = null;

    private ImageButton mPlaySelectBtn = null;

    private static int mScreenWidth = 0;

    private static int mScreenHeight = 0;

    /**
     * Toggled only by doPlayOrPause; onPause and onResume change playback without touching it.
     */
    private boolean isPaused = false;

    private Button mCombineButton = null;

    /**
     * Path currently loaded in the video view; compared by reference in onActivityResult.
     */
    private String mCurrentVideoPath;

    private List<MediaItem> mMediaSelectedList;

    private ImageButton mDownSelectVideoLayout;

    private RelativeLayout mSettingLayout;

    private HorizontalListView mHorizontalListView;

    private HorizontalListViewAdapter mHorizontalListViewAdapter;

    /**
     * Ordered paths chosen by the user; this order is the concatenation order. Each picker result
     * replaces it, and a long click removes one entry.
     */
    private ArrayList<String> mListVideoFiles = new ArrayList<String>();

    /**
     * Snapshot taken when a combine starts, so delFileTxt restores names from the list as it was
     * then, even if the user edits mListVideoFiles meanwhile.
     */
    private ArrayList<String> mCombineVideoFiles = new ArrayList<String>();

    private boolean firstTimeTag = true;

    private PopupWindow popupWindow;

    /**
     * Recreated on every showSaveMethodPopupWindow call.
     */
    private PopupWindow hardDecodePopupWindow;// 合并按钮弹出层

    private RelativeLayout titleMenuLayout;

    private LinearLayout bottomSettingLayout;

    private static final int TIME = 5000;

    /**
     * Created lazily by showWaitingDialog and reused for later combines.
     */
    private ProgressDialog mWaitingDialog = null;

    /**
     * Codes handled by mProcessHandler. MSG_UPDATE is the one-second progress poll; the others end
     * polling and hide the dialog.
     */
    private int MSG_UPDATE = 1;

    private int MSG_FINISH = 2;

    private int MSG_ERROR = 3;

    private int MSG_CANCEL = 4;

    /**
     * Total input duration in milliseconds, stored from PROGRESS_BEGIN. It is the divisor of the
     * progress percentage, and 0 means no percentage is shown.
     */
    private long allVideoDuration = 0;

    /**
     * Created on the thread that builds the activity, so messages from the worker thread are
     * handled on the main thread.
     */
    private Handler mProcessHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == MSG_UPDATE) {
                // Drops any queued poll so only one poll chain runs at a time.
                removeMessages(MSG_UPDATE);
                int nowTime = FFmpegCmd.nativeGetCurrTime();
                // Example: nowTime 5000 with allVideoDuration 20000 gives (5000 * 100) / 20000 =
                // 25. With no known duration the result is -1.
                int percent = allVideoDuration > 0 ? (int) (((nowTime * 100) / allVideoDuration)) : -1;
                L.l("===========percent:" + percent + "=======all:" + allVideoDuration + "=====nowtime:" + nowTime);

                // Only a percentage from 0 to 99 updates the dialog text. At 100 or beyond, or
                // with -1, the old text stays, but polling continues until FINISH, ERROR or CANCEL
                // removes it.
                if (percent < 100 && allVideoDuration > 0 && percent >= 0) {
                    mWaitingDialog.setMessage("正在处理视频，当前进度:" + percent + "%");
                    sendEmptyMessageDelayed(MSG_UPDATE, 1000);
                } else {
                    sendEmptyMessageDelayed(MSG_UPDATE, 1000);
                }

            } else if (msg.what == MSG_FINISH) {
                // Success path: stop polling, close the dialog, then open
                // FinishedWatermarkActivity.
                removeMessages(MSG_UPDATE);
                hideWaitingDialog();
                Toast.makeText(CombineVideoActivity.this, "恭喜!处理视频成功!", Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(CombineVideoActivity.this, FinishedWatermarkActivity.class);
                startActivity(intent);
            } else if (msg.what == MSG_ERROR) {
                // Reached when either FFmpeg pass returns something other than 100.
                removeMessages(MSG_UPDATE);
                Toast.makeText(CombineVideoActivity.this, "已取消处理任务操作!", Toast.LENGTH_SHORT).show();
                hideWaitingDialog();
            } else if (msg.what == MSG_CANCEL) {
                // Posted by the dialog's cancel button right after asking the native side to stop.
                removeMessages(MSG_UPDATE);
                Toast.makeText(CombineVideoActivity.this, "取消进度!", Toast.LENGTH_SHORT).show();
                hideWaitingDialog();
            }
        }
    };

    /**
     * The sum is in milliseconds, and a clip without duration metadata adds 0. Every file is
     * opened here.
     */
    public long getAllVideoDuration() {
        // The worker in hwDealVideoRepaint sums the same durations itself over its snapshot rather
        // than calling this.
        long allVideoTime = 0;
        for (int i = 0; i < mListVideoFiles.size(); i++) {
            long nowVideoTime = getVideoDuration(mListVideoFiles.get(i));
            allVideoTime = allVideoTime + nowVideoTime;
        }
        return allVideoTime;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        L.title_white(this);
        setContentView(R.layout.activity_main_combine_video);
        titleMenuLayout = (RelativeLayout) findViewById(R.id.title_layout);
        bottomSettingLayout = (LinearLayout) findViewById(R.id.bottom_setting_layout);
        // Keeps the screen on during playback and during a long combine.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // May be null; initViews loads a video only when this is non-empty.
        mCurrentVideoPath = getIntent().getStringExtra(KEY_PATH);
        Button backBtn = (Button) findViewById(R.id.backButton);
        backBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The hint toast appears only while the saved count from KuaiquConfig is below
        // MAX_SAVE_VIDEO_COUNT.
        if (KuaiquConfig.getRepaintVideoSaveCount(this) < KuaiquConfig.MAX_SAVE_VIDEO_COUNT) {
            Toast.makeText(this, "请先选择视频然后进行操作。", Toast.LENGTH_LONG).show();
        }

        // Must follow the read of mCurrentVideoPath, because initViews loads that path.
        initViews();
    }

    public void hideWaitingDialog() {
        // Nothing happens if the dialog was never created.
        if (mWaitingDialog != null) {
            mWaitingDialog.dismiss();
        }
    }

    /**
     * 显示转圈的进度框
     */
    public void showWaitingDialog() {

        // Reuses one dialog; an existing one is dismissed before it is reconfigured and shown
        // again.
        if (mWaitingDialog == null) {
            mWaitingDialog = new ProgressDialog(CombineVideoActivity.this);
        } else {
            mWaitingDialog.dismiss();
        }
        mWaitingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mWaitingDialog.setMessage("稍等,正在处理视频中...");
        mWaitingDialog.setIndeterminate(true);
        // The back key cannot close it. The negative button is the only way out besides the finish
        // and error messages.
        mWaitingDialog.setCancelable(false);
        mWaitingDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getResources().getString(R.string.cancel_it), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Toast.makeText(CombineVideoActivity.this, "取消处理任务，稍等...", Toast.LENGTH_LONG).show();
                // Asks the native encoder to stop, then reports the cancel to the main thread so
                // polling ends and the dialog closes.
                FFmpegCmd.nativeStopSave();
                mProcessHandler.sendEmptyMessage(MSG_CANCEL);
            }
        });
        mWaitingDialog.show();
    }


    /**
     * With oldPath null, this strips every space from path and moves the file there. For example,
     * "/sdcard/My Clip.mp4" becomes "/sdcard/MyClip.mp4". Spaces in directory names are removed
     * too, so that directory must already exist. With oldPath given, it moves path back to
     * oldPath. A path without spaces and a null oldPath is returned unchanged, as is a null path
     * with a null oldPath, and a path whose target file already exists, which is then left alone.
     */
    private String dealVideoSpacePath(String path, String oldPath) {
        File recordFile;
        // When path has a space, any oldPath the caller passed is replaced by the space-free form
        // of path. A caller's oldPath therefore counts only when path has no space.
        if (path != null && (path.contains(" ") || path.contains(" "))) {
            oldPath = path.replaceAll(" ", "");
        } else if (oldPath == null) {
            return path;
        }
        File oldFile = new File(path);
        recordFile = new File(oldPath);
        boolean tag = false;
        // An existing target is never overwritten. In restore mode, an input whose name had no
        // spaces hits this branch, because path and oldPath are the same file.
        if (recordFile.exists()) {
            return path;
        } else {
            try {
                // An empty file is created at the target first, and renameTo then moves the source
                // onto that name.
                recordFile.createNewFile();
                tag = oldFile.renameTo(recordFile);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The target path is returned whether or not renameTo succeeded.
        if (tag) {
            path = recordFile.getAbsolutePath();
        } else {
            path = oldPath;
        }
        return path;
    }

    /**
     * Each of the two buttons closes the popup and starts the combine: the soft button passes
     * false and the hard button passes true.
     */
    public void showSaveMethodPopupWindow(Context mContext, View view) {
        View contentView = LayoutInflater.from(mContext).inflate(R.layout.popup_decode_menu, null);
        Button soft_decode_button = (Button) contentView.findViewById(R.id.soft_decode);
        Button hard_decode_button = (Button) contentView.findViewById(R.id.hard_decode);
        soft_decode_button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hardDecodePopupWindow.isShowing() && hardDecodePopupWindow != null) {
                    hardDecodePopupWindow.dismiss();
                }
                hwDealVideoRepaint(false);
            }
        });
        hard_decode_button.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (hardDecodePopupWindow.isShowing() && hardDecodePopupWindow != null) {
                    hardDecodePopupWindow.dismiss();
                }
                hwDealVideoRepaint(true);
            }
        });
        // 设置好参数之后再show
        hardDecodePopupWindow = new PopupWindow(contentView, RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT, true);
        hardDecodePopupWindow.setTouchable(true);
        hardDecodePopupWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionevent) {
                // Returning false lets every touch go on to the popup's normal handling.
                return false;
            }
        });

        hardDecodePopupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.xiangce_bg));
        // Centred in the window that holds view, with no offset.
        hardDecodePopupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
    }

    /**
     * @param hw 是否硬件解码
     */
    private void hwDealVideoRepaint(final boolean hw) {
        // At least two clips are needed; with 0 or 1 only a toast is shown.
        if (mListVideoFiles.size() <= 1) {
            Toast.makeText(this, "需选择2个以上视频才能合并！", Toast.LENGTH_SHORT).show();
        } else {
            // Copies the list so the worker and delFileTxt see the same paths in the same order.
            mCombineVideoFiles = new ArrayList<String>(mListVideoFiles);
            final ArrayList<String> videoFiles = mCombineVideoFiles;
            // FFmpegCmd.run returns a result code, so each command runs to completion on this
            // worker thread instead of blocking the main thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String listFilePath = AllConstanceData.VideoPath + File.separator
                            + FileUtils.generateFileName(FileUtils.PREFIX_VIDEO_COMBINE, "txt");
                    String shortFileName = FileUtils.generateFileName(FileUtils.PREFIX_VIDEO_COMBINE_TEMP, ".mp4");
                    String shortFileName1 = FileUtils.generateFileName(FileUtils.PREFIX_VIDEO_COMBINE_RESULT, ".mp4");
                    // Concat output, deleted after the second pass by deTsFile.
                    String m_strOutVideoFileName = AllConstanceData.VideoPath + File.separator + shortFileName;
                    // Final file with the rotation tag; it also names the thumbnail.
                    String m_finalOutVideoFileName = AllConstanceData.VideoPath + File.separator + shortFileName1;
                    ArrayList<String> fileNames = new ArrayList<String>();
                    ArrayList<String> outTsFileNames = new ArrayList<String>();
                    // Builds the concat list, for example "a.ts|b.ts|c.ts" for three clips, with
                    // no separator after the last one.
                    StringBuffer sb = new StringBuffer();
                    if (videoFiles.size() > 1) {
                        //去掉视频路径中的空格
                        String[] cmd;
                        // Metadata is read from the original paths before any input is renamed.
                        String videoBitRate = getVideoBitRate(videoFiles.get(0));
                        // This is 360 minus the first clip's rotation, so an unrotated clip gives
                        // 360.
                        int videoDegree = getVideoDegree(videoFiles.get(0));
                        long totalDuration = 0;
                        for (int i = 0; i < videoFiles.size(); i++) {
                            // Each input is renamed to a space-free path before use. delFileTxt
                            // later renames fileNames.get(i) back to mCombineVideoFiles.get(i), so
                            // fileNames, outTsFileNames and that snapshot must stay
                            // index-aligned.
                            totalDuration += getVideoDuration(videoFiles.get(i));
                            String tempPath = dealVideoSpacePath(videoFiles.get(i), null);
                            fileNames.add(tempPath);
                            // Each clip gets its own temporary TS file in VideoPath.
                            String tempTsPath = AllConstanceData.VideoPath + File.separator + FileUtils.generateFileName(FileUtils.PREFIX_VIDEO_COMBINE, ".ts");
                            outTsFileNames.add(tempTsPath);
                            sb.append(tempTsPath);
                            if (i != (videoFiles.size() - 1)) {
                                sb.append("|");
                            }
                            //合并之前先转换成ts文件
                            String[] cmd_hw = new String[]{"ffmpeg", "-y", "-i", tempPath, "-vcodec", "copy", "-acodec", "copy", "-vbsf", "h264_mp4toannexb", "-f", "mpegts", tempTsPath};
                            cmd = cmd_hw;
                            //开始执行命令
                            FFmpegCmd.run(cmd);
                        }
                        if (hw) {
                            // The concat protocol reads the TS files in list order. Video is
                            // re-encoded with libx264 at the first clip's bitrate and audio is
                            // copied. aac_adtstoasc converts ADTS AAC back to MP4 framing, and
                            // +faststart puts the index at the front of the file.
                            String[] cmd_hw = new String[]{"ffmpeg", "-y", "-i", "concat:" + sb.toString(), "-b:v", videoBitRate, "-acodec", "copy", "-vcodec", "libx264", "-bsf:a", "aac_adtstoasc", "-movflags", "+faststart", m_strOutVideoFileName};
                            cmd = cmd_hw;
                        } else {
                            String[] cmd_sw = new String[]{"ffmpeg", "-y", "-i", "concat:" + sb.toString(), "-b:v", videoBitRate, "-acodec", "copy", "-vcodec", "libx264", "-bsf:a", "aac_adtstoasc", "-movflags", "+faststart", m_strOutVideoFileName};
                            cmd = cmd_sw;
                        }

                        // PROGRESS_BEGIN is handled on the main thread, where the total duration
                        // is stored and the dialog is created. It is posted before the 100 ms
                        // MSG_UPDATE on the same main looper, so mWaitingDialog exists when the
                        // first poll calls setMessage.
                        mHandler.sendMessage(mHandler.obtainMessage(PROGRESS_BEGIN, Long.valueOf(totalDuration)));

                        //提示进度
                        mProcessHandler.sendEmptyMessageDelayed(MSG_UPDATE, 100);

                        L.l("=======cmd String:" + StringUtils.join(cmd));
                        // Blocks this worker thread until the concat run ends; the poller reads
                        // progress meanwhile.
                        int result = FFmpegCmd.run(cmd);
                        // 100 is treated as success and any other result, such as 1, as failure.
                        if (result == 100) {
                            // The second pass copies the video and audio streams, and
                            // tags rotation from the first clip only. For example, a clip rotated
                            // 90 gets rotate=270.
                            String[] cmd_sw = new String[]{"ffmpeg", "-y", "-i", m_strOutVideoFileName, "-vcodec", "copy", "-acodec", "copy", "-metadata:s:v", "rotate=" + videoDegree, m_finalOutVideoFileName};
                            cmd = cmd_sw;
                            int result1 = FFmpegCmd.run(cmd);
                            if (result1 == 100) {
                                // Writes a PNG frame next to the result, named after it without
                                // the extension.
                                saveFinishVideoThumbnail(m_finalOutVideoFileName, shortFileName1);
                                ImageUtil.fileScan(CombineVideoActivity.this, m_finalOutVideoFileName);
                                mProcessHandler.sendEmptyMessage(MSG_FINISH);
                            } else {
                                mProcessHandler.sendEmptyMessage(MSG_ERROR);
                            }
                        } else {
                            mProcessHandler.sendEmptyMessage(MSG_ERROR);
                        }
                        //恢复视频原路径并删除临时文件
                        delFileTxt(fileNames, outTsFileNames);
                        // Despite the name, this removes the intermediate MP4 from the concat
                        // pass.
                        deTsFile(m_strOutVideoFileName);
                    } else {
                        Toast.makeText(CombineVideoActivity.this, "只有1个视频，需选择1个以上视频", Toast.LENGTH_SHORT).show();
                    }
                }
            }).start();
        }
    }

    /**
     * Reads KEY_BIT_RATE of track 0 and returns it as a decimal string; for example 128000 becomes
     * "128000".
     */
    public String getAudioBitRate(String path) {

        MediaExtractor mex = new MediaExtractor();
        int bitRate = 0;
        try {
            mex.setDataSource(path);
        } catch (IOException e) {
            e.printStackTrace();
        }
        MediaFormat mf = mex.getTrackFormat(0);
        bitRate = mf.getInteger(MediaFormat.KEY_BIT_RATE);
        return "" + bitRate;


    }

    /**
     * Duration in milliseconds from the metadata; 0 when the key is missing or empty.
     */
    public long getVideoDuration(String path) {
        long duration = 0;
        MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
        metadataRetriever.setDataSource(path);
        String durationString = metadataRetriever
                .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        if (!TextUtils.isEmpty(durationString)) {
            duration = Long.valueOf(durationString);
        }
        // release is wrapped because newer SDKs declare that it throws IOException.
        try { metadataRetriever.release(); } catch (java.io.IOException e) { }
        return duration;
    }

    /**
     * Returns 360 minus the stored rotation: 0 gives 360 and 270 gives 90. A missing key leaves
     * -1, which gives 361.
     */
    public int getVideoDegree(String path) {
        int degree = -1;
        MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
        metadataRetriever.setDataSource(path);
        String degreeString = metadataRetriever
                .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
        if (!TextUtils.isEmpty(degreeString)) {
            degree = Integer.valueOf(degreeString);
        }
        try { metadataRetriever.release(); } catch (java.io.IOException e) { }
        degree = 360 - degree;
        return degree;
    }

    /**
     * Returns the container bitrate in kbit/s with a "k" suffix, ready for ffmpeg's -b:v. Width,
     * height, duration and rotation are read but do not affect the result.
     */
    public String getVideoBitRate(String path) {
        int w = -1;
        int h = -1;
        long duration = 0;
        int bitrate = -1;
        int degree = -1;
        MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
        metadataRetriever.setDataSource(path);
        String width = metadataRetriever
                .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
        if (!TextUtils.isEmpty(width)) {
            w = Integer.valueOf(width);
        }
        String height = metadataRetriever
                .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
        if (!TextUtils.isEmpty(height)) {
            h = Integer.valueOf(height);
        }
        String durationString = metadataRetriever
                .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        if (!TextUtils.isEmpty(durationString)) {
            duration = Long.valueOf(durationString);
        }
        String bitRateString = metadataRetriever
                .extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        if (!TextUtils.isEmpty(bitRateString)) {
            bitrate = Integer.valueOf(bitRateString);
        }
        String degreeString = metadataRetriever
                .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
        if (!TextUtils.isEmpty(degreeString)) {
            degree = Integer.valueOf(degreeString);
        }
        try { metadataRetriever.release(); } catch (java.io.IOException e) { }
        String vBitRate = "1k";
        // Integer division: 2500000 gives "2500k" and 1999 gives "1k". A bitrate of 1000 or less,
        // or a missing one (-1), also gives "1k".
        if (bitrate > 1000) {
            vBitRate = (bitrate / 1000) + "k";
        }
        return vBitRate;
    }

    /**
     * 运行本地命令
     */
    public String runLocalCmd(String[] cmd, String work_directory)
            throws IOException {
        StringBuffer result = new StringBuffer();
        InputStream in = null;
        try {
            ProcessBuilder builder = new ProcessBuilder(cmd);
            if (work_directory != null) {
                builder.directory(new File(work_directory));
                builder.redirectErrorStream(true);
                Process process = builder.start();
                // 读取ffmpeg信息
                in = process.getInputStream();
                byte[] buffer = new byte[1024];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    // Each chunk is decoded on its own with the default charset.
                    result = result.append(new String(buffer, 0, len));
                }
            }
            if (null != in) in.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result.toString();
    }

    /**
     * Deletes the given file if it exists, whatever its type.
     */
    public void deTsFile(String tsFileNames) {
        /**
         * 删除得到的ts文件
         */
        String tempPath = tsFileNames;
        File file = new File(tempPath);
        if (file.exists()) {
            file.delete();
        }

    }

    /**
     * 恢复视频原路径并删除对应的ts文件
     */
    public void delFileTxt(ArrayList<String> fileNames, ArrayList<String> tsFileNames) {
        // Example: an input "/a/My Clip.mp4" ran as "/a/MyClip.mp4" and is renamed back here. An
        // input without spaces has the same path in both lists and stays where it is.
        for (int i = 0; i < fileNames.size(); i++) {
            String tempPath = fileNames.get(i);
            dealVideoSpacePath(tempPath, mCombineVideoFiles.get(i));
            File file = new File(tsFileNames.get(i));
            if (file.exists()) {
                file.delete();
            }
        }
    }

    // 将信息写入 txt,返回路径
    public String writeFilePathTxt(String inString, String filePath) {
        File saveFile = null;
        String resultPath = null;

        String inputStream = "";
        try {
            saveFile = new File(filePath);
            if (!saveFile.exists()) {
                saveFile.createNewFile();
            } else {
                // deleteOnExit only schedules removal at VM exit and createNewFile does nothing
                // for an existing file. The append-mode stream then adds the text after the
                // existing content.
                saveFile.deleteOnExit();
                saveFile.createNewFile();
            }
            FileOutputStream outStream = new FileOutputStream(saveFile, true);
            inputStream = inString.trim();
            try {
                outStream.write(inputStream.getBytes());
                String newLine = System.getProperty("line.separator");
                outStream.write(newLine.getBytes());
                outStream.close();
            } catch (IOException e) {
                e.printStackTrace();
                return resultPath;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return resultPath;
        }
        if (saveFile != null) {
            resultPath = saveFile.getAbsolutePath();
        }
        return resultPath;
    }

    private void saveFinishVideoThumbnail(String mOutFilePath, String shortFileName) {
        // Drops the extension: ".../clip.mp4" as shortFileName "clip.mp4" gives VideoPath +
        // "/clip", which gets PNG data and no extension.
        String m_strOutBitmapFileName = AllConstanceData.VideoPath + File.separator + shortFileName.substring(0, shortFileName.lastIndexOf("."));
        saveCurrentBitmap(getVideoBitmap(mOutFilePath), m_strOutBitmapFileName);
    }

    /**
     * Main-thread handler, so the worker's PROGRESS_BEGIN creates and shows the dialog on the UI
     * thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            if (message.what == PROGRESS_BEGIN) {
                allVideoDuration = (Long) message.obj;
                showWaitingDialog();
            }
        }
    };

    public String saveCurrentBitmap(Bitmap srcBmp, String savePath) {
        // Returns "" for a null bitmap or when ImageTempPath cannot be created. Otherwise it
        // returns savePath, even if writing threw.
        String retPath = "";
        if (null == srcBmp) {
            retPath = "";
        } else {
            File fileImgToSave = new File(savePath);
            // The directory checked here is ImageTempPath, while the image itself goes to
            // savePath.
            File dirForFileCache = new File(AllConstanceData.ImageTempPath);
            if (!dirForFileCache.exists()) {
                if (!dirForFileCache.mkdirs()) {
                    return "";
                }
            }
            FileOutputStream fOut;
            try {
                fileImgToSave.createNewFile();
                fOut = new FileOutputStream(fileImgToSave);
                // PNG is lossless, so the quality value 100 has no effect on the output.
                srcBmp.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                fOut.flush();
                fOut.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            retPath = savePath;
        }

        return retPath;
    }

    /**
     * Returns null for an empty path; otherwise a frame picked by the retriever with no time
     * given.
     */
    private Bitmap getVideoBitmap(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        Uri uri = Uri.fromFile(new File(path));
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        //根据文件路径获取缩略图
        mmr.setDataSource(this, uri);
        Bitmap bitmap = mmr.getFrameAtTime();
        return bitmap;
    }

    private void initViews() {
        mDurationTextView = (TextView) this.findViewById(R.id.duration);
        mPlayedTextView = (TextView) this.findViewById(R.id.has_played);
        mCutBtn = (ImageButton) this.findViewById(R.id.combine);
        mPlayPauseBtn = (ImageButton) this.findViewById(R.id.play_pause);
        mPlaySelectBtn = (ImageButton) this.findViewById(R.id.play_select);
        mCombineButton = (Button) this.findViewById(R.id.saveButton);
        mVideoView = (MyVideoView) this.findViewById(R.id.vv);
        mDownSelectVideoLayout = (ImageButton) this.findViewById(R.id.down_select_video_layout);
        mSettingLayout = (RelativeLayout) this.findViewById(R.id.setting_layout);
        mHorizontalListView = (HorizontalListView) this.findViewById(R.id.select_videos_list_view);

        // A launch path is loaded unless the view already reports a video height. The button shows
        // its playing icon because onPrepared will start playback.
        if (!TextUtils.isEmpty(mCurrentVideoPath)) {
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
                MediaOptions.Builder builder = new MediaOptions.Builder();
                MediaOptions options = builder.selectVideo().canSelectMultiVideo(true).build();
                MediaPickerActivity.open(CombineVideoActivity.this, REQUEST_MEDIA_SELECT_VIDEO, options);
            }
        });
        // Returns from the settings panel to the bottom bar.
        mDownSelectVideoLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                L.l("=========click down ======");
                mSettingLayout.setVisibility(View.INVISIBLE);
                bottomSettingLayout.setVisibility(View.VISIBLE);
            }
        });
        // Shows the settings panel only when at least one video is picked; the 2-clip rule is
        // checked later in hwDealVideoRepaint.
        mCutBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListVideoFiles.size() == 0) {
                    Toast.makeText(CombineVideoActivity.this, "先选择两个以上视频再操作", Toast.LENGTH_SHORT).show();
                } else {
                    bottomSettingLayout.setVisibility(View.INVISIBLE);
                    mSettingLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        mCombineButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                saveCombineVideo();
            }
        });
        mPlayPauseBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                doPlayOrPause();
            }
        });

        mSeekBar = (SeekBar) this.findViewById(R.id.seekbar);
        // The seek bar's range is the duration in milliseconds, so progress maps to a seek
        // position one to one.
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onStopTrackingTouch(SeekBar seekbar) {
            }

            public void onStartTrackingTouch(SeekBar seekbar) {
            }

            public void onProgressChanged(SeekBar seekbar, int progress,
                                          boolean fromUser) {
                // Only user drags seek; the 500 ms tick sets progress from code and must not cause
                // a seek.
                if (fromUser) {
                    mVideoView.seekTo(progress);
                }
            }
        });
        mVideoView.setOnPreparedListener(new OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {
                // Scaling needs the video size, which is known once the player is prepared.
                setVideoScale(SCREEN_DEFAULT);

                int i = mVideoView.getDuration();
                if (DEBUG) Log.d("onCompletion", i + "");
                mSeekBar.setMax(i);

                //提取视频长度
                i = i / 1000;
                int minute = i / 60;
                int hour = minute / 60;
                int second = i % 60;
                minute %= 60;
                mDurationTextView.setText(String.format("%02d:%02d:%02d", hour, minute, second));

                mVideoView.start();
                // 更改图标

                mPlayPauseBtn.setBackgroundResource(R.drawable.stop_red);
                // Starts the 500 ms PROGRESS_CHANGED chain; every prepare sends one more
                // PROGRESS_CHANGED.
                myHandler.sendEmptyMessage(PROGRESS_CHANGED);

            }

        });

        mVideoView.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                }
                // Every touch is consumed, so the video view's own touch handling never sees it.
                return true;
            }
        });
        // 延迟打开媒体库
        Handler handler = new Handler();
        // Opens the picker 300 ms after initViews, without waiting for the user to tap.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                openSelectMedia();
            }
        }, 300);

    }

    public void openSelectMedia() {
        MediaOptions.Builder builder = new MediaOptions.Builder();
        MediaOptions options = builder.selectVideo().canSelectMultiVideo(true).build();
        MediaPickerActivity.open(CombineVideoActivity.this, REQUEST_MEDIA_SELECT_VIDEO, options);
    }

    private int getCurrentVideoDurationSecond() {
        return mVideoView.getDuration() / 1000;
    }

    /**
     * Formats whole seconds as hh:mm:ss; for example 3725 becomes "01:02:05". Hours are not
     * wrapped, so 90000 s shows as "25:00:00".
     */
    private String getFormatVideoTime(int time) {
        int minute = time / 60;
        int hour = minute / 60;
        int second = time % 60;
        minute %= 60;
        return String.format("%02d:%02d:%02d", hour, minute, second);
    }

    public void saveCombineVideo() {
        // The combine button is only the anchor that gives the popup its window.
        showSaveMethodPopupWindow(this, mCombineButton);
    }

    /**
     * Checks in order: login, VIP status, then the watermark right in the rules decrypted with the
     * user's web token. The first failed check shows its toast and gives false.
     */
    private boolean adjustUserRules() {
        boolean retValue = false;
        if (!LoginUserManager.isLogin()) {
            Toast.makeText(this, R.string.need_to_login, Toast.LENGTH_SHORT).show();
        } else if (!LoginUserManager.isVIP()) {
            Toast.makeText(this, R.string.need_to_vip, Toast.LENGTH_SHORT).show();
        } else if (!RulesAccessManager.hasVipVideoWatermark(SecurityUtil.decrypt(LoginUserManager.getLogingUser().getRules(), LoginUserManager.getLogingUser().getWebToken()))) {
            Toast.makeText(this, R.string.need_to_vip_rules, Toast.LENGTH_SHORT).show();
        } else {
            retValue = true;
        }
        return retValue;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        //处理视频选择功能。
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case LOAD_FROM_VIDEO:
                    if (data != null) {
                        String path = data.getStringExtra(KEY_PATH);
                        // == compares references, so an equal path held in a different String
                        // object takes the else branch and reloads.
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
                    // A null selection, for example when the picker returns no data, leaves the
                    // current list as it is.
                    mMediaSelectedList = MediaPickerActivity.getMediaItemSelected(data);
                    if (mMediaSelectedList != null) {
                        // Each picker result replaces the previous selection rather than adding to
                        // it.
                        mListVideoFiles = new ArrayList<>();
                        for (MediaItem mediaItem : mMediaSelectedList) {
                            String tempPath = mediaItem.getPathOrigin(this);
                            mListVideoFiles.add(tempPath);
                        }

                        String path = mListVideoFiles.get(0);
                        // The first picked clip is loaded for preview, using the same reference
                        // comparison as above.
                        if (mCurrentVideoPath == path) {
                            mPlayPauseBtn.setBackgroundResource(R.drawable.play_red);
                        } else {
                            if (!TextUtils.isEmpty(path)) {
                                mCurrentVideoPath = path;
                                mVideoView.setVideoPath(mCurrentVideoPath);
                                mPlayedTime = 0;
                                mVideoView.seekTo(mPlayedTime);
                                myHandler.sendEmptyMessage(UPDATE_COVER_PAINT);
                            }
                        }

                        mHorizontalListViewAdapter = new HorizontalListViewAdapter(this, mListVideoFiles);
                        mHorizontalListView.setAdapter(mHorizontalListViewAdapter);
                        mHorizontalListView.setOnItemClickListener(new OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                                //点击预览
                                if (position == mListVideoFiles.size()) {
                                    //添加最后一个按钮的功能。
                                    MediaOptions.Builder builder = new MediaOptions.Builder();
                                    MediaOptions options = builder.selectVideo().canSelectMultiVideo(true).build();
                                    MediaPickerActivity.open(CombineVideoActivity.this, REQUEST_MEDIA_SELECT_VIDEO, options);
                                } else {
                                    mCurrentVideoPath = mListVideoFiles.get(position);
                                    mVideoView.setVideoPath(mCurrentVideoPath);
                                    mPlayedTime = 0;
                                    mVideoView.seekTo(mPlayedTime);
                                    myHandler.sendEmptyMessage(UPDATE_COVER_PAINT);
                                }
                            }
                        });
                        mHorizontalListView.setOnItemLongClickListener(new OnItemLongClickListener() {
                            @Override
                            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long l) {
                                // Removes the item and then previews the new last clip, if any
                                // remain; the adapter gets the same list and is refreshed.
                                if(position < mListVideoFiles.size())
                                {
                                    mListVideoFiles.remove(position);
                                }
                                mHorizontalListViewAdapter.setImgPath(mListVideoFiles);
                                mHorizontalListViewAdapter.notifyDataSetChanged();
                                if (mListVideoFiles.size() > 0) {
                                    mCurrentVideoPath = mListVideoFiles.get(mListVideoFiles.size() - 1);
                                    mVideoView.setVideoPath(mCurrentVideoPath);
                                    mPlayedTime = 0;
                                    mVideoView.seekTo(mPlayedTime);
                                }
                                Toast.makeText(CombineVideoActivity.this, getResources().getString(R.string.cancel_select_success), Toast.LENGTH_SHORT).show();
                                return false;
                            }
                        });

                    }

                    break;

            }
        }
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        L.l("=============onWindowFocus======");
        // Each focus gain or loss posts SHOW_COVER_PAINT to myHandler.
        myHandler.sendEmptyMessage(SHOW_COVER_PAINT);
    }

    /**
     * Takes the name up to the first dot, minus the character before the dot, then adds the
     * position and max. For example, "clip.mp4" with 3 and 10 gives "cli-3-10". A name with no dot
     * gives "gif-3-10".
     */
    private String generateGifName(String videoPath, int currentPos, int max) {

        String gifN = "gif";
        File file = new File(videoPath);
        String name = file.getName();
        int i = name.indexOf('.');

        if (i != -1) {

            gifN = name.substring(0, i - 1);

        }
        gifN += "-" + currentPos + "-" + max;
        return gifN;

    }

    /**
     * isPaused flips after each call, so successive taps alternate pause and start.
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

    }

    @Override
    protected void onPause() {
        // Saved before pausing so onResume can seek back to the same point.
        mPlayedTime = mVideoView.getCurrentPosition();
        mVideoView.pause();
        mPlayPauseBtn.setBackgroundResource(R.drawable.play_red);
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Screen size is refreshed on every resume, before setVideoScale can use it.
        getScreenSize();
        mVideoView.seekTo(mPlayedTime);
        mVideoView.start();
        // A height of 0 means no video is loaded, so the button keeps its current icon.
        if (mVideoView.getVideoHeight() != 0) {
            mPlayPauseBtn.setBackgroundResource(R.drawable.stop_red);
        }
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Stops the seek bar tick; without this it would keep re-posting after the activity ends.
        myHandler.removeMessages(PROGRESS_CHANGED);
        super.onDestroy();
    }

    private void getScreenSize() {
        Display display = getWindowManager().getDefaultDisplay();
        // Uses the full display size, which the title and bottom bars are later subtracted from.
        mScreenHeight = display.getHeight();
        mScreenWidth = display.getWidth();
    }

    private void setVideoScale(int flag) {
        switch (flag) {
            case SCREEN_DEFAULT:
                int videoWidth = mVideoView.getVideoWidth();
                int videoHeight = mVideoView.getVideoHeight();
                int mWidth = mScreenWidth;
                // The area left below the title bar and above the bottom bar.
                int mHeight = mScreenHeight - titleMenuLayout.getHeight() - bottomSettingLayout.getHeight();

                if (videoWidth > 0 && videoHeight > 0) {
                    // Fits the video into that area while keeping its aspect ratio. Example: a
                    // 1080×1920 screen with bars of 150 and 300 gives 1080×1470. A 1920×1080 video
                    // has 1920*1470 > 1080*1080, so the height becomes 1080*1080/1920 = 607,
                    // giving 1080×607.
                    if (videoWidth * mHeight > mWidth * videoHeight) {
                        mHeight = mWidth * videoHeight / videoWidth;
                    } else if (videoWidth * mHeight < mWidth * videoHeight) {
                        mWidth = mHeight * videoWidth / videoHeight;
                    } else {
                    }
                }
                // With an unknown video size (0), the whole area is passed unchanged.
                mVideoView.setVideoScale(mWidth, mHeight);
                logd("size: [" + mWidth + ", " + mHeight + "]");
                myHandler.sendEmptyMessage(UPDATE_COVER_PAINT);
                break;
            default:
                break;
        }
    }

    private int Min(int pos1, int pos2) {
        return (pos1 <= pos2) ? pos1 : pos2;
    }

    private int Max(int pos1, int pos2) {
        return (pos1 <= pos2) ? pos2 : pos1;
    }

    private void logd(String message) {
        if (DEBUG) {
            L.l(message);
        }
    }

    /**
     * Main-thread handler for the playback UI: the seek bar tick, the play-icon update and the
     * focus message.
     */
    private Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // MSG_UPDATE shares the value of UPDATE_COVER_PAINT but goes only to mProcessHandler.
            switch (msg.what) {
                case PROGRESS_CHANGED:
                    int i = mVideoView.getCurrentPosition();
                    mSeekBar.setProgress(i);

                    // Converts milliseconds to whole seconds for the hh:mm:ss text, as in
                    // onPrepared.
                    i = i / 1000;
                    int minute = i / 60;
                    int hour = minute / 60;
                    int second = i % 60;
                    minute %= 60;
                    mPlayedTextView.setText(String.format("%02d:%02d:%02d", hour, minute, second));


                    // Re-posts every 500 ms, so the seek bar and time text update until onDestroy
                    // removes PROGRESS_CHANGED.
                    sendEmptyMessageDelayed(PROGRESS_CHANGED, 500);
                    break;
                case UPDATE_COVER_PAINT:
                    mPlayPauseBtn.setBackgroundResource(R.drawable.stop_red);
                    break;
                case SHOW_COVER_PAINT:
                    // Runs setCoverPaintViewAbout on each focus change; this case is last, so no
                    // break is needed.
                    setCoverPaintViewAbout();
            }
            super.handleMessage(msg);
        }
    };


}
