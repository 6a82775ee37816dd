/*
 * Drives one video-watermark job from picking to hand-off. onCreate registers for the service's
 * done and cancel broadcasts and opens the video picker at once. Both picker results arrive in
 * onActivityResult: setVideo reads the video's size, duration and first frame, and setWatermark
 * loads a GIF or still picture into the draggable GifWatermarkImageView. save checks that both
 * were chosen, converts the watermark's on-screen size and centre into video pixels, copies the
 * watermark and starts the service through MTWaterMarkingManager. The receiver lives from onCreate
 * to onDestroy.
 */
package com.dordenor.xiaodaomuyu.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.dordenor.xiaodaomuyu.R;
import com.dordenor.xiaodaomuyu.camera.utils.FileOperateUtil;
import com.dordenor.xiaodaomuyu.data.AllConstanceData;
import com.dordenor.xiaodaomuyu.manager.MTWaterMarkingManager;
import com.dordenor.xiaodaomuyu.manager.WaterMarkingCmd;
import com.dordenor.xiaodaomuyu.utils.DrawableBitmapUtils;
import com.dordenor.xiaodaomuyu.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifWatermarkImageView;
import vn.tungdx.mediapicker.MediaItem;
import vn.tungdx.mediapicker.MediaOptions;
import vn.tungdx.mediapicker.activities.MediaPickerActivity;

/**
 * Adds a picture or GIF watermark to a video: pick the video, pick the watermark picture, drag
 * and scale it over the video's first frame, save. WaterMarkingService writes the video in the
 * background and reports through its action_watermarking_* broadcasts; when it is done, My works
 * opens.
 */
public class VideoMainActivity extends Activity implements View.OnClickListener {
	/**
	 * These request codes tell the two picker results apart in onActivityResult.
	 */
	private static final int REQUEST_VIDEO = 1;
	private static final int REQUEST_WATERMARK = 2;

	private ImageView mFrameView;
	private GifWatermarkImageView mWaterMarkView;
	private String mVideoPath;
	private String mWatermarkPath;
	/**
	 * setVideo fills these from the metadata, with width and height in pixels and duration in
	 * milliseconds; save uses them for the scale and the progress range.
	 */
	private int mVideoWidth, mVideoHeight, mVideoDuration;

	/**
	 * Only done and cancel are registered, so update broadcasts are not received here.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (WaterMarkingService.ACTION_WATERMARKING_DONE.equals(intent.getAction())) {
				Toast.makeText(VideoMainActivity.this, R.string.str_video_watermarking_done, Toast.LENGTH_SHORT).show();
				startActivity(new Intent(VideoMainActivity.this, FinishedWatermarkActivity.class));
			} else if (WaterMarkingService.ACTION_WATERMARKING_CANCEL.equals(intent.getAction())) {
				Toast.makeText(VideoMainActivity.this, R.string.str_video_watermarking_canceled, Toast.LENGTH_SHORT).show();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_main);
		mFrameView = (ImageView) findViewById(R.id.video_main_frame);
		mWaterMarkView = (GifWatermarkImageView) findViewById(R.id.video_main_watermark);
		mWaterMarkView.setEditable(true);
		findViewById(R.id.video_main_back).setOnClickListener(this);
		findViewById(R.id.video_main_pick_video).setOnClickListener(this);
		findViewById(R.id.video_main_pick_watermark).setOnClickListener(this);
		findViewById(R.id.video_main_save).setOnClickListener(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction(WaterMarkingService.ACTION_WATERMARKING_DONE);
		filter.addAction(WaterMarkingService.ACTION_WATERMARKING_CANCEL);
		registerReceiver(mReceiver, filter);
		// If the picker is cancelled it returns without RESULT_OK, and mVideoPath stays null until
		// the pick-video button is used.
		pickVideo();
	}

	@Override
	protected void onDestroy() {
		// This pairs with the registerReceiver in onCreate and runs before super.onDestroy.
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	private void pickVideo() {
		MediaOptions options = new MediaOptions.Builder().selectVideo().canSelectMultiVideo(false).build();
		MediaPickerActivity.open(this, REQUEST_VIDEO, options);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.video_main_back) {
			finish();
		} else if (v.getId() == R.id.video_main_pick_video) {
			pickVideo();
		} else if (v.getId() == R.id.video_main_pick_watermark) {
			Intent intent = new Intent(this, SelectWatermarkPictureActivity.class);
			intent.putExtra("activity_tag", "video");
			startActivityForResult(intent, REQUEST_WATERMARK);
		} else if (v.getId() == R.id.video_main_save) {
			save();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled picker or missing data leaves the previous choice in place.
		if (resultCode != RESULT_OK || data == null) {
			return;
		}
		if (requestCode == REQUEST_VIDEO) {
			List<MediaItem> items = MediaPickerActivity.getMediaItemSelected(data);
			if (items != null && items.size() > 0) {
				// Only the first item is used, matching the single-video picker options.
				setVideo(items.get(0).getPathOrigin(this));
			}
		} else if (requestCode == REQUEST_WATERMARK) {
			// The path is read from Shuiyin_Path inside the All_Shuiyin bundle of the result.
			setWatermark(data.getBundleExtra("All_Shuiyin").getString("Shuiyin_Path"));
		}
	}

	/** Shows the video's first frame in a box of the video's proportions. */
	private void setVideo(String path) {
		MediaMetadataRetriever mmr = new MediaMetadataRetriever();
		// mVideoPath is assigned only after all the metadata and the frame have been read; for
		// example, a null metadata string makes parseInt throw and lands in the catch.
		try {
			mmr.setDataSource(path);
			mVideoWidth = Integer.parseInt(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
			mVideoHeight = Integer.parseInt(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
			mVideoDuration = Integer.parseInt(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
			mFrameView.setImageBitmap(mmr.getFrameAtTime());
			mVideoPath = path;
		} catch (RuntimeException e) {
			// Returning here still runs the finally block, and the box is not resized.
			Toast.makeText(this, getString(R.string.video_unreadable) + path, Toast.LENGTH_LONG).show();
			return;
		} finally {
			try {
				mmr.release();
			} catch (IOException e) {
				// nothing held
			}
		}
		View box = findViewById(R.id.video_main_box);
		ViewGroup.LayoutParams params = box.getLayoutParams();
		// The box takes the parent's current width and a height with the video's aspect ratio, so
		// a 1080x1920 video in a 720-pixel-wide parent gives 720 * 1920 / 1080 = 1280, a 720x1280
		// box.
		int width = ((View) box.getParent()).getWidth();
		params.width = width;
		params.height = width * mVideoHeight / mVideoWidth;
		box.setLayoutParams(params);
	}

	private void setWatermark(String path) {
		Drawable drawable;
		try {
			// The type is chosen by file extension: .gif in any case becomes an animated
			// GifDrawable, and anything else is decoded as a bitmap.
			drawable = path.toLowerCase().endsWith(".gif") ? new GifDrawable(path)
					: DrawableBitmapUtils.bitmapToDrawable(getResources(), BitmapFactory.decodeFile(path));
		} catch (IOException e) {
			drawable = null;
		}
		// When no drawable came out, the previous watermark and mWatermarkPath stay as they were.
		if (drawable == null) {
			return;
		}
		mWatermarkPath = path;
		mWaterMarkView.setWaterMarkDrawable(drawable);
		mWaterMarkView.setCenterPoint(new PointF(mWaterMarkView.getWidth() / 2f, mWaterMarkView.getHeight() / 2f));
	}

	/** Hands the job to WaterMarkingService: the watermark's size and place in the video's pixels. */
	private void save() {
		if (mVideoPath == null) {
			Toast.makeText(this, R.string.please_select_video, Toast.LENGTH_SHORT).show();
			return;
		}
		if (mWatermarkPath == null) {
			Toast.makeText(this, R.string.please_select_watermark, Toast.LENGTH_SHORT).show();
			return;
		}
		// One factor, taken from widths only, converts view pixels to video pixels, which relies
		// on the view having the video's proportions. For a 1080-wide video in a 720-wide view the
		// scale is 1.5, so a 200x100 watermark centred at (360, 640) becomes 300x150.
		double scale = (double) mVideoWidth / mWaterMarkView.getWidth();
		int width = (int) (mWaterMarkView.mViewWidth * scale);
		int height = (int) (mWaterMarkView.mViewHeight * scale);
		PointF center = mWaterMarkView.getCenterPoint();
		// x and y are the top-left corner, the scaled centre minus half the scaled size: in the
		// example, 540 - 150 = 390 and 960 - 75 = 885.
		int x = (int) (center.x * scale) - width / 2;
		int y = (int) (center.y * scale) - height / 2;
		// The service deletes the watermark file when the job is cancelled, so each job gets its own copy.
		String watermark = AllConstanceData.ImageTempPath + File.separator + FileUtils.generateFileName("temp_watermark",
				mWatermarkPath.substring(mWatermarkPath.lastIndexOf('.')));
		FileOperateUtil.copyFile(mWatermarkPath, watermark);
		String name = FileUtils.generateFileName(FileUtils.PREFIX_VIDEO, ".mp4");
		String out = AllConstanceData.VideoPath + File.separator + name;
		new File(AllConstanceData.VideoPath).mkdirs();
		// The second path is the output's base name without .mp4, in the same folder;
		// FinishedWatermarkActivity deletes that extension-less file together with the video.
		WaterMarkingCmd cmd = new WaterMarkingCmd(mVideoPath, watermark, width, height, x, y, out,
				AllConstanceData.VideoPath + File.separator + name.substring(0, name.lastIndexOf('.')));
		// The same extension test as setWatermark, applied to the original path, decides between
		// GIF and still-picture mode.
		cmd.setWatermarkType(mWatermarkPath.toLowerCase().endsWith(".gif") ? WaterMarkingCmd.VIDEO_AND_GIF
				: WaterMarkingCmd.VIDEO_AND_PNG_JPG);
		cmd.setThreadCount(2);
		cmd.setMinValue(0);
		// The progress range is in whole seconds plus one: a 12,500 ms video gives 12 + 1 = 13,
		// and a 12,000 ms one also gives 13.
		cmd.setMaxValue(mVideoDuration / 1000 + 1);
		// The done and cancel action names passed here are the ones the receiver's filter listens
		// for, so changing one needs the other changed too.
		MTWaterMarkingManager.starWaterMarkingService(this, cmd, mVideoDuration,
				WaterMarkingService.ACTION_WATERMARKING_UPDATE, WaterMarkingService.ACTION_WATERMARKING_DONE,
				WaterMarkingService.ACTION_WATERMARKING_CANCEL, WaterMarkingService.TYPE_SOFT_DECODE);
		Toast.makeText(this, R.string.str_watermarking_task_in_background, Toast.LENGTH_SHORT).show();
	}
}
