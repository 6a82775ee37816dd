/*
 * Exercises the watermark views: it loads an asset GIF into a GifWatermarkImageView, and sizes and
 * loads a VideoWatermarkImageView from a fixed external-storage video. Tapping the test text
 * re-encodes another asset GIF frame by frame through the image view's watermark matrix and writes
 * it to a file. The re-encoding runs on a new worker thread and returns to the UI thread only for
 * its toast. initVideoPlay stores the source frame size in two fields that the play button later
 * reuses, so it must run before that button is tapped.
 */
package com.dordenor.xiaodaomuyu.activity;

import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.syvolin.utils.L;
import com.dordenor.xiaodaomuyu.R;
import com.dordenor.xiaodaomuyu.data.AllConstanceData;
import com.dordenor.xiaodaomuyu.ui.view.VideoWatermarkImageView;
import com.dordenor.xiaodaomuyu.utils.MyCatchException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import pl.droidsonroids.gif.AnimatedGifEncoder;
import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifWatermarkImageView;

/**
 * Extends MyCatchException, which must implement Thread.UncaughtExceptionHandler, because onCreate
 * registers this activity as the default handler.
 */
public class TestGifMainActivity extends MyCatchException {
    GifWatermarkImageView testImageView;
    VideoWatermarkImageView testVideo;
    Button playButton;
    VideoView testVideoView;
    Button videoScaleControlButton;
    TextView testButton;

    /**
     * Pixel size of the video's representative frame, filled by initVideoPlay. Both stay 0 if
     * reading the frame fails, and the play button would then double 0.
     */
    int m_nSrcVideoWidth;
    int m_nSrcVideoHeight;

    /**
     * Moves the watermark video view to (100, 100) and redraws it for any message, whatever
     * message.what is. It is created while the activity is constructed, so it runs on that thread.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message message) {
            testVideo.setX(100);
            testVideo.setY(100);
            testVideo.invalidate();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Installs this activity as the process-wide default handler, so uncaught exceptions on
        // any thread, including the GIF worker below, reach it.
        Thread.setDefaultUncaughtExceptionHandler(this);
        setContentView(R.layout.test_gif_main);

        testImageView = (GifWatermarkImageView)findViewById(R.id.test_imageview);
        testVideo = (VideoWatermarkImageView)findViewById(R.id.test_video);
        playButton = (Button)findViewById(R.id.play_video);
        testVideoView = (VideoView)findViewById(R.id.testVideoView);
        videoScaleControlButton = (Button)findViewById(R.id.video_control_size);
        testButton = (TextView)findViewById(R.id.test);
        testButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Decoding and re-encoding every frame is slow, so it runs off the UI thread, and
                // any failure is only logged.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            AssetFileDescriptor fileDescriptor = getAssets().openFd("twoman.gif");
                            final GifDrawable gifDrawable = new GifDrawable(fileDescriptor);
                            saveGifAllFrame(gifDrawable);
                        } catch (Exception ex) {
                            L.l("=========Exception:" + ex);
                        }
                    }
                }).start();

            }
        });
        // Any exception during setup, from a missing asset to a video error, is swallowed here,
        // and every setup step after the failing one is skipped.
        try {
            AssetFileDescriptor fileDescriptor = getAssets().openFd("app_info/happy_day.gif");
            final GifDrawable gifDrawable = new GifDrawable(fileDescriptor);
            Drawable drawable = getResources().getDrawable(R.drawable.twoman);
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.twoman);

            L.l("================drawable:" + drawable);

            testImageView.setWaterMarkDrawable(gifDrawable);

            File nFile = new File(getExternalFilesDir(null), "app_info/test_video.mp4");
            testVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer arg0) {

                    try {
                        L.l("============video prepare ok====now====");
                    } catch (Exception ex) {
                    }
                }
            });
            testVideo.setVideoControlButton(videoScaleControlButton);
            testVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer arg0) {
                    L.l("========play -----is completion=====");
                }
            });
            // Must run before the play button listener is used, because it fills m_nSrcVideoWidth
            // and m_nSrcVideoHeight.
            initVideoPlay();
            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Doubles the recorded size and passes height first, as initVideoPlay does.
                    // For example, a 640x360 source becomes setVideoScale(720, 1280).
                    testVideo.setVideoScale(m_nSrcVideoHeight * 2, m_nSrcVideoWidth * 2);

                }
            });

            gifDrawable.getNumberOfFrames();


        } catch (Exception ex) {

        }

    }

    private void initVideoPlay() {

        // Fixed absolute path. The VideoView is wired only if the file exists, but the retriever
        // below tries the path anyway, and any failure ends in the empty catch.
        String path = "/storage/emulated/0/test2.mp4";
        MediaController mediaController = new MediaController(this);

        File file = new File(path);
        if (file.exists()) {
            testVideoView.setVideoPath(file.getAbsolutePath());
            testVideoView.setMediaController(mediaController);
            mediaController.setMediaPlayer(testVideoView);
            testVideoView.requestFocus();
        }

        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            if (!path.isEmpty()) {
                mmr.setDataSource(path);
            }
            // getFrameAtTime with no argument returns a representative frame, and its bitmap size
            // is taken as the video size. A null frame throws here, which skips the scaling and
            // path setup.
            Bitmap bitmap = mmr.getFrameAtTime();
            m_nSrcVideoWidth = bitmap.getWidth();
            m_nSrcVideoHeight = bitmap.getHeight();
            L.l("===========testVideo width:" + testVideo.getWidth() + "=====height:" + testVideo.getHeight());
            L.l("============video width:" + m_nSrcVideoWidth + "======height:" + m_nSrcVideoHeight);

            // Starts the watermark video at the source's own size, in the same height-then-width
            // order the play button uses.
            testVideo.setVideoScale(m_nSrcVideoHeight, m_nSrcVideoWidth);
            testVideo.setVideoPath(path);
        } catch (Exception e) {
        }
    }

    public void saveGifAllFrame(GifDrawable mDrawable) {
        // The encoder writes into memory first, and the bytes reach disk only after finish().
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        AnimatedGifEncoder localAnimatedGifEncoder = new AnimatedGifEncoder();
        localAnimatedGifEncoder.start(baos);
        localAnimatedGifEncoder.setRepeat(0);//0为无限循环播放

        if (mDrawable instanceof GifDrawable) {
            // One matrix, taken from the image view's watermark at scale 1.0, is applied to every
            // frame, so all output frames share the same transform.
            Matrix matrix = testImageView.getWaterMarkMatrix(1.0f);
            int number_frame = mDrawable.getNumberOfFrames();
            // Guards the division. For example, 2000 ms over 20 frames gives a 100 ms delay. With
            // zero frames no delay is set and the loop adds nothing.
            if (number_frame > 0) {
                localAnimatedGifEncoder.setDelay(mDrawable.getDuration() / number_frame);//每一帧的延迟取总时长的平均值
            }

            for (int i = 0; i < number_frame; i++) {
                // seekToFrameAndGet renders frame i into a bitmap, and createBitmap then draws it
                // through the matrix with filtering, so the encoder receives the transformed
                // frame.
                Bitmap watermarkBitmap = mDrawable.seekToFrameAndGet(i);
                watermarkBitmap.setHasAlpha(true);
                Bitmap rotatedBitmap = Bitmap.createBitmap(watermarkBitmap, 0, 0, watermarkBitmap.getWidth(), watermarkBitmap.getHeight(), matrix, true);
                L.l("======save path:" + i + "=========i:" + i);
                localAnimatedGifEncoder.addFrame(rotatedBitmap);//添加经过矩阵变换后的单帧bitmap
            }
            // finish() completes the GIF stream in baos, so it must come before the bytes are
            // written out.
            localAnimatedGifEncoder.finish();

            //开始写入文件
            final String path = AllConstanceData.ImageTempPath + File.separator + "save.gif";
            try {
                // The directory at AllConstanceData.ImageTempPath must already exist. If it does
                // not, the FileNotFoundException is caught as an IOException and only printed.
                FileOutputStream fos = new FileOutputStream(path);
                baos.writeTo(fos);
                baos.flush();
                fos.flush();
                baos.close();
                fos.close();

            } catch (IOException e) {
                e.printStackTrace();
            }
            // Called from a worker thread, so the toast is shown on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(TestGifMainActivity.this, "Gif已生成。" + "保存路径：\n" + path, Toast.LENGTH_LONG).show();
                }
            });
        }
        L.l("=======donw=======");
    }

    /**
     * Stops the watermark video if it is still playing, so playback does not outlive the activity.
     */
    protected void onDestroy() {
        super.onDestroy();
        if (testVideo.isPlaying()) {
            testVideo.stopPlayback();
        }
    }

    /**
     * Writes srcBmp as a PNG to savePath and returns savePath on success or an empty string on any
     * failure. Toasts appear only when bNeedToast is set, except the directory-creation failure,
     * which always toasts.
     */
    public String saveTempBitmap(final Bitmap srcBmp, String savePath, boolean bNeedToast) {
        FileOutputStream fOut;
        String savedMessage = getString(R.string.img_already_saved, savePath);
        String savedPath = savePath;
        File fileImgToSave = new File(savePath);
        File dirForFileCache = new File(AllConstanceData.ImageTempPath);
        if (!dirForFileCache.exists()) {
            if (!dirForFileCache.mkdirs()) {
                Toast.makeText(this, R.string.failed_to_save_file,
                        Toast.LENGTH_SHORT).show();
                return "";
            }
        }

        try {
            try {
                // createNewFile returns false when the file already exists. That result is
                // ignored, and the stream below then overwrites the file.
                fileImgToSave.createNewFile();
            } catch (IOException e) {
                if (bNeedToast) {
                    Toast.makeText(this, R.string.failed_to_save_file,
                            Toast.LENGTH_SHORT).show();
                }
                e.printStackTrace();
                return "";
            }

            fOut = new FileOutputStream(fileImgToSave);
        } catch (FileNotFoundException e) {
            if (bNeedToast) {
                Toast.makeText(this, R.string.failed_to_save_file,
                        Toast.LENGTH_SHORT).show();
            }
            e.printStackTrace();
            return "";
        }

        // PNG is lossless, so the quality value 100 has no effect on the output.
        srcBmp.compress(Bitmap.CompressFormat.PNG, 100, fOut);
        try {
            fOut.flush();
            if (bNeedToast) {
                Toast.makeText(this, savedMessage, Toast.LENGTH_SHORT).show();
            }
        } catch (IOException e) {
            if (bNeedToast) {
                Toast.makeText(this, R.string.failed_to_save_file,
                        Toast.LENGTH_SHORT).show();
            }
            return "";
        }

        // A close failure also yields an empty result, even after a successful flush.
        try {
            fOut.close();
        } catch (IOException e) {
            return "";
        }

        return savedPath;
    }

}
