/*
 * Runs FFmpeg watermarking jobs for pictures and videos and reports video progress through a
 * notification and broadcasts. onStartCommand passes each intent to handleIntent. A picture
 * command runs at once on the calling thread, while a video command is submitted to a five-thread
 * pool and NotificationHandler polls its progress on the main thread. The pool task ends a video
 * job by posting MSG_FINISH or MSG_CANCEL, and a cancel intent asks FFmpeg to stop.
 * onWaterMarkingVideo stores the command and output path that the handler later uses, and the
 * handler sets the state and percent that bound clients read through MyServiceBinder.
 */
package com.dordenor.xiaodaomuyu.activity;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.ffmpegcmd.FFmpegCmd;
import com.dordenor.xiaodaomuyu.R;
import com.dordenor.xiaodaomuyu.data.AllConstanceData;
import com.dordenor.xiaodaomuyu.manager.WaterMarkingCmd;
import com.dordenor.xiaodaomuyu.utils.ImageUtil;
import com.dordenor.xiaodaomuyu.utils.L;
import com.dordenor.xiaodaomuyu.utils.MyConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs FFmpeg watermarking commands for pictures and videos
 */
public class WaterMarkingService extends Service{

    /**
     * A single fixed id, so every progress update and the final notice replace the same
     * notification.
     */
    private static final int NOTIFICATION_ID = 10086;

     /** Type */
    public static final String IS_HARD_DECODE = "is_hard_decode";
    /**
     * Values of the IS_HARD_DECODE extra; a picture intent with neither value runs no FFmpeg
     * command.
     */
    public static final String TYPE_HARD_DECODE = "type_hard_decode";
    public static final String TYPE_SOFT_DECODE = "type_soft_decode";

    public static final String KEY_CMD_TYPE = "key_cmd_type";
    /**
     * Values of KEY_CMD_TYPE; any type other than TYPE_PICTURE, including a missing one, is
     * handled as video.
     */
    public static final String TYPE_PICTURE = "type_picture";
    public static final String TYPE_VIDEO = "type_video";

    /** Video Type Cmd */
    public static final String KEY_CMD_CANCEL = "key_cmd_cancel";
    public static final String KEY_VIDEO_DURATION = "key_video_duration";
    public static final String KEY_ACTION_DONE = "key_action_done";
    public static final String KEY_ACTION_CANCEL = "key_action_cancel";
    public static final String KEY_ACTION_UPDATE = "key_action_update";
    public static final String KEY_CMD = "key_cmd";

    /** Action */
    public static final String ACTION_WATERMARKING_DONE = "action_watermarking_done";
    public static final String ACTION_WATERMARKING_CANCEL = "action_watermarking_cancel";
    public static final String ACTION_WATERMARKING_UPDATE = "action_watermarking_update";

    /** 图片水印处理完毕Action */
    public static final String IMG_VIDEO_ACTION_WATERMARKING_DONE = "image_video_action_watermarking_done";
    /** 图片水印处理取消Action */
    public static final String IMG_VIDEO_ACTION_WATERMARKING_CANCEL = "image_video_action_watermarking_cancel";
    /** 图片水印处理进度Action */
    public static final String IMG_VIDEO_ACTION_WATERMARKING_UPDATE = "iamge_video_action_watermarking_update";

    /**
     * Lifecycle of the video job: IDLE before a start or after a cancel, WORKING once the first
     * progress poll runs, DONE after MSG_FINISH.
     */
    public static final int STATE_IDLE = 0;
    public static final int STATE_WORKING = 1;
    public static final int STATE_DONE = 2;

    private static final String TAG = WaterMarkingService.class.getSimpleName();

    /**
     * Fixed thread pool executor
     */
    private final ExecutorService executorService = Executors.newFixedThreadPool(5);
    /**
     * Created lazily in onBind and returned to every client that binds.
     */
    private MyServiceBinder binder;
    /**
     * NotificationHandler messages:
     *   MSG_UPDATE: refresh progress
     *   MSG_FINISH: task finished
     *   MSG_CANCEL: task cancelled, clean up files and notification
     */
    private static final int MSG_UPDATE = 100;
    private static final int MSG_FINISH = 101;
    private static final int MSG_CANCEL = 102;

    /** 新消息延时1S发送，避免更新太频繁 */
    private static final int MSG_UPDATE_DELAYED = 1000;

    /**
     * Built during field initialisation on the main thread, so it handles messages there; its
     * fields hold per-job settings that onWaterMarkingVideo writes before the first MSG_UPDATE.
     */
    private NotificationHandler mHandler = new NotificationHandler();

    class NotificationHandler extends Handler {

    	/**
    	 * Video length taken from KEY_VIDEO_DURATION and used as the progress divisor; it is never
    	 * 0 while polling, because a zero duration skips the job.
    	 */
    	int allDuration = 0;
    	
        /**
         * Broadcast action names taken from the video intent; they stay empty until a job sets
         * them.
         */
        String action_done = "";
        String action_cancel = "";
        String action_update = "";
        
    	
    	public void setAllDuration(int allDuration) {
    		this.allDuration = allDuration;
    	}
    	
    	
        public void setActionDone(String action_done) {
    		this.action_done = action_done;
    	}
    	
    	public void setActionCancel(String action_cancel) {
    		this.action_cancel = action_cancel;
    	}
    	
    	public void setActionUpdate(String action_update) {
    		this.action_update = action_update;
    	}
        
        
    	@Override
		public void handleMessage(Message msg) {

            if (msg.what == MSG_UPDATE) {
                // Drops any queued poll so that only one MSG_UPDATE chain is pending, even if a
                // new job posts another.
                removeMessages(MSG_UPDATE);
                
                state = STATE_WORKING;
                int nownum = 0;
                if (MyConfig.getIsHardDecode(WaterMarkingService.this)){
                	// Position reached by the running FFmpeg job, in the same units as
                	// allDuration; both decoder settings read it the same way.
                	nownum = FFmpegCmd.nativeGetCurrTime();
                }else{
                	nownum = FFmpegCmd.nativeGetCurrTime();
                }
                
                // Integer percent: position 45 of duration 180 gives 4500 / 180 = 25.
                int progress = nownum * 100 / allDuration;
                
                mPercent = progress;
                
                showNotification(progress);
                
                Intent intent = new Intent(action_update);
                intent.putExtra("percent", progress);
                L.l("==========server percent:" + progress);
                sendBroadcast(intent);
                
                // Reschedules itself every second until MSG_FINISH or MSG_CANCEL removes the
                // pending polls.
                sendEmptyMessageDelayed(MSG_UPDATE, MSG_UPDATE_DELAYED);

            } else if (msg.what == MSG_FINISH) {
            	
                // -1 tells getPercent callers that no job is in progress.
                mPercent = -1;
            	
                // A value of 100 switches showNotification to the dismissable finished notice.
                showNotification(100);

                // Stops the one-second chain; a poll left in the queue would set state back to
                // WORKING and repaint the progress notice over the finished one.
                removeMessages(MSG_UPDATE);
                removeMessages(MSG_FINISH);
                state = STATE_DONE;

                ImageUtil.fileScan(WaterMarkingService.this, mOutFilePath);
                
            	L.l("=================service img:" + mWaterMarkingCmd.getPreviewVideoImagePath());
            	
            	// Grabs a frame from the finished output and writes it as the preview PNG; if the
            	// frame comes back null, nothing is written.
            	saveCurrentBitmap(getVideoBitmap(mOutFilePath), mWaterMarkingCmd.getPreviewVideoImagePath());
            	
            	L.l("==========actionDone:" + action_done);
                Intent intent = new Intent(action_done);
                WaterMarkingService.this.sendBroadcast(intent);

            } else if (msg.what == MSG_CANCEL) {
            	
                removeMessages(MSG_UPDATE);
                mPercent = -1;
                state = STATE_IDLE;
                
                // Deletes the partial output, the watermark image and the preview image named by
                // the current command; any path that is not an existing file is skipped.
                removeFilesWhenTaskIsCancelled(mOutFilePath, mWaterMarkingCmd.getWaterMarkImgPath(), mWaterMarkingCmd.getPreviewVideoImagePath());
                
                Intent intent = new Intent(action_cancel);
                WaterMarkingService.this.sendBroadcast(intent);

                // Removes the progress notice; a cancelled job gets no finished notice.
                clearNotification();
            }
            super.handleMessage(msg);
        }
    }
    
    private WaterMarkingCmd mWaterMarkingCmd;

    private int mPercent = -1;
    
    private int state = STATE_IDLE;
    private String mOutFilePath = "";

    @Override
    public IBinder onBind(Intent intent) {

        // The same binder instance is returned on every bind.
        if (binder == null) {
            binder = new MyServiceBinder();
        }
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	
        // A START_STICKY restart can deliver a null intent, which is ignored.
        if (intent != null) {
        	handleIntent(intent);
        }
        return START_STICKY;
    }

    protected void handleIntent(final Intent intent) {

    	String type = intent.getStringExtra(KEY_CMD_TYPE);

    	if (TYPE_PICTURE.equals(type)) {
    		
            if (intent.hasExtra(KEY_CMD)) {//图片带水印
            	
            	// Uses its own command and output path, so mWaterMarkingCmd and mOutFilePath
            	// stay with the video path.
            	WaterMarkingCmd pictureCmd = (WaterMarkingCmd)intent.getSerializableExtra(KEY_CMD);
            	// The picture command is rendered and then split on single spaces into FFmpeg
            	// arguments, so no argument may itself contain a space.
            	String cmd = pictureCmd.toCmdString(WaterMarkingService.this);
            	String pictureOutFilePath = pictureCmd.getOutFilePath();

                String[] cmdValues = cmd.split(" ");
                final int length = cmdValues.length;
                
                final String decode_type = (String) intent.getSerializableExtra(IS_HARD_DECODE);
                if (WaterMarkingService.TYPE_SOFT_DECODE.equals(decode_type)){
                	
                    // Runs synchronously in the caller of handleIntent, which for onStartCommand
                    // is the main thread, so the scan below sees the finished file.
                    FFmpegCmd.run(cmdValues);
                    
                }else if (WaterMarkingService.TYPE_HARD_DECODE.equals(decode_type)){
                	
                    FFmpegCmd.run(cmdValues);
                }
                
                // The media scan runs even when no FFmpeg command matched the decode type.
                ImageUtil.fileScan(WaterMarkingService.this, pictureOutFilePath);
            }
    	
        } else {
        	
        	L.l("==========video=====");
        	//视频带水印
            onWaterMarkingVideo(intent);
        }
    }

    private void onWaterMarkingVideo(Intent intent) {
    	
        // A cancel intent needs no command; it only asks the native side to stop the current save.
        boolean isCancel = intent.getBooleanExtra(KEY_CMD_CANCEL, false);

        if (isCancel) {

            // The stop request runs on the pool so that the native call does not block
            // onStartCommand.
            executorService.submit(new Runnable() {

                @Override
                public void run() {
                	
                	int result = 0;
                	if (MyConfig.getIsHardDecode(WaterMarkingService.this)){
                		result = FFmpegCmd.nativeStopSave();
                	}else{
                		result = FFmpegCmd.nativeStopSave();
                	}

                    // Only a result of 1 posts MSG_CANCEL; any other value leaves the job state
                    // unchanged here.
                    if (result == 1) {
                        mHandler.sendEmptyMessage(MSG_CANCEL);
                    } 
                }
            });
            
        } else {//开始视频的 watermarking 任务处理
        	
        	// Replaces the shared command and output path, which the handler later uses for
        	// scanning, the preview and cleanup.
        	mWaterMarkingCmd = (WaterMarkingCmd)intent.getSerializableExtra(KEY_CMD);
        	String cmd = mWaterMarkingCmd.toCmdString(WaterMarkingService.this);
        	mOutFilePath = mWaterMarkingCmd.getOutFilePath();
        	
            // A missing or zero duration skips the job entirely, which also keeps the progress
            // calculation from dividing by zero.
            final int duration = intent.getIntExtra(KEY_VIDEO_DURATION, 0);
            
            String action_done = intent.getStringExtra(KEY_ACTION_DONE);
            String action_update = intent.getStringExtra(KEY_ACTION_UPDATE);
            String action_cancel = intent.getStringExtra(KEY_ACTION_CANCEL);
            
            if (duration != 0) {

            	L.l("=========cmd:" + cmd);
            	
                final String[] cmdValues = cmd.split(" ");
                final int length = cmdValues.length;
                

                executorService.submit(new Runnable() {

                    @Override
                    public void run() {
                    	
                    	boolean decode = MyConfig.getIsHardDecode(WaterMarkingService.this);
                    	L.l("===========decode:" + decode);
                        int result = 0;
                        if (decode){
                            // Blocks this pool thread until FFmpeg returns.
                            result = FFmpegCmd.run(cmdValues);
                        } else{
                            result = FFmpegCmd.run(cmdValues);
                        }
                        L.l("======result:" + result);

                        // 100 posts MSG_FINISH. Any other result, including 1, posts
                        // MSG_CANCEL.
                        if (result == 100) {
                            mHandler.sendEmptyMessage(MSG_FINISH);

                        } else {
                            mHandler.sendEmptyMessage(MSG_CANCEL);
                        }
                    }
                });
                
                // The handler settings are written here, before MSG_UPDATE starts the polling
                // chain; the finish and cancel branches read them later.
                mHandler.setAllDuration(duration);
                mHandler.setActionDone(action_done);
                mHandler.setActionCancel(action_cancel);
                mHandler.setActionUpdate(action_update);
                mHandler.sendEmptyMessage(MSG_UPDATE);


            }
        }
    }

    /**
     * True only between the first progress poll and a finish or cancel.
     */
    public boolean isWaterMarking() {
        return state == STATE_WORKING;
    }

    public int getState() {
        return state;
    }

    public int getPercent() {
        return mPercent;
    }

    /**
     * Name of the last video output, or empty before any video job.
     */
    public String getFileName() {
        return TextUtils.isEmpty(mOutFilePath) ? "" : new File(mOutFilePath).getName();
    }

    /**
     * 保存图片
     * 
     * @param srcBmp 要保存的图片
     * @param strFilePath 要保存的地址
     * @return String
     */
    public String saveCurrentBitmap(Bitmap srcBmp, String strFilePath) {

        // Returns the given path even if writing throws an IOException; it is empty only for a
        // null bitmap or when ImageTempPath cannot be created.
        String strResultFilePath;

        if (srcBmp == null) {
            strResultFilePath = "";

        } else {

            File fileImgToSave = new File(strFilePath);// 要输出的文件

            // Only AllConstanceData.ImageTempPath is created; the target file's own folder is not
            // checked.
            File dirForFileCache = new File(AllConstanceData.ImageTempPath);
            // 如果指定targetDir不存在，则自动创建文件夹
            if (!dirForFileCache.exists() && !dirForFileCache.mkdirs()) {
                strResultFilePath = "";

            } else {

                try {
                	
                    fileImgToSave.createNewFile();
                    FileOutputStream fOut = new FileOutputStream(fileImgToSave);
                    
                    // PNG is lossless, so the quality argument 100 does not change the output.
                    srcBmp.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                    fOut.flush();
                    fOut.close();

                } catch (IOException e) {

                    e.printStackTrace();
                }

                strResultFilePath = strFilePath;
            }
        }
        return strResultFilePath;
    }
    
    private Bitmap getVideoBitmap(String playPath) {

        Bitmap bitmap = null;
        // An empty path returns null without touching the retriever.
        if (TextUtils.isEmpty(playPath)) {
            return bitmap;
        }

        Uri url = Uri.fromFile(new File(playPath));

        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        mmr.setDataSource(this, url);
        // No time is passed, so the retriever picks the frame itself.
        bitmap = mmr.getFrameAtTime();
        return bitmap;
    }
    /**
     * watermarking 取消时删除生成的图片和视频文件
     *
     */
    private void removeFilesWhenTaskIsCancelled(String m_strOutVideoFileName,
    		String m_strWaterMarkImgPath, String mPreviewImage) {
    	
        File fileVideoToDel = new File(m_strOutVideoFileName);
        if (fileVideoToDel != null && fileVideoToDel.exists() && fileVideoToDel.isFile()) {
            fileVideoToDel.delete();
        }
        File fileImgToDel = new File(m_strWaterMarkImgPath);
        if (fileImgToDel != null && fileImgToDel.exists() && fileImgToDel.isFile()) {
            fileImgToDel.delete();
        }

        File fileImgToDel1 = new File(mPreviewImage);
        if (fileImgToDel1.exists() && fileImgToDel1.exists() && fileImgToDel1.isFile()) {
            fileImgToDel1.delete();
        }
    }
    
    /**
     * Built from scratch on each call and posted under NOTIFICATION_ID, replacing the previous
     * notice.
     */
    private void showNotification(int progress) {
    	 
        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
        mBuilder.setSmallIcon(R.drawable.logo).setContentTitle(getString(R.string.app_name));

        mBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.logo));
        
        if (progress < 100) {
        	
            // Below 100 the notice is ongoing, shows a determinate bar and opens
            // WaterMarkingTasksActivity; the percent is passed as text into the format string.
            mBuilder.setContentText(String.format(getString(R.string.str_video_watermarking), progress +"")).setOngoing(true).setAutoCancel(false);

            mBuilder.setProgress(100, progress, false);

            Intent mIntent = new Intent(this, WaterMarkingTasksActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, mIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            mBuilder.setContentIntent(pendingIntent);

        } else {//处理完成

            // At 100 or more the notice can be swiped away, cancels itself on tap and opens
            // FinishedWatermarkActivity.
            Intent mIntent = new Intent(this, FinishedWatermarkActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, mIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            mBuilder.setContentText(WaterMarkingService.this.getString(R.string.str_video_watermarking_done)).setOngoing(false).setAutoCancel(true);

            mBuilder.setContentIntent(pendingIntent);
        }

        mNotifyMgr.notify(NOTIFICATION_ID, mBuilder.build());
    }
    /**
     * Clear notification
     */
    private void clearNotification() {
    	
        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mNotifyMgr.cancel(NOTIFICATION_ID);
    }

    /**
     * Lets bound components call the service's public getters directly; this works only for
     * clients in the same process.
     */
    class MyServiceBinder extends Binder {

        public WaterMarkingService getService() {

            return WaterMarkingService.this;
        }
    }
}
