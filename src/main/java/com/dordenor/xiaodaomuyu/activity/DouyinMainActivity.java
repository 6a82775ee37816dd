/*
 * Lets a logged-in user paste a video link, analyses it with AnalyzerTask and downloads the result
 * through a DownloadQueue into the DCIM video folder. Each search click first passes a login check
 * and a save counter kept by KuaiquConfig. Once that counter reaches its maximum, downloads wait
 * until the user accepts a review dialog, which stores a flag in MyConfig. Analysis results arrive
 * in onAnalyzed, which queues the download. The queue then reports through onQueueProgress,
 * onDownloaded and onQueueDownloaded, which drive the progress bar, save a thumbnail, rescan the
 * gallery and open FinishedWatermarkActivity.
 */
package com.dordenor.xiaodaomuyu.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.fly.video.downloader.core.io.Storage;
import com.fly.video.downloader.util.content.analyzer.AnalyzerTask;
import com.fly.video.downloader.util.io.FileStorage;
import com.fly.video.downloader.util.model.Video;
import com.fly.video.downloader.util.network.DownloadQueue;
import com.fly.video.downloader.util.network.Downloader;
import com.syvolin.manager.LoginUserManager;
import com.welvevia.kuaiqu.utils.KuaiquConfig;
import com.dordenor.xiaodaomuyu.R;
import com.dordenor.xiaodaomuyu.camera.view.AppQuitDialog;
import com.dordenor.xiaodaomuyu.data.AllConstanceData;
import com.dordenor.xiaodaomuyu.utils.L;
import com.dordenor.xiaodaomuyu.utils.MyConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

public class DouyinMainActivity extends Activity implements
		AnalyzerTask.AnalyzeListener,DownloadQueue.QueueListener {
	protected Button searchButton;
	protected EditText inputEditText;
	protected Button backButton;
	protected ImageButton clearButton;
	protected ProgressBar progressBar;
	private ClipboardManager cm;
	private ClipData mClipData;

	@Override
	public void onCreate(Bundle saveBundle) {
		super.onCreate(saveBundle);

		L.title_white(this);
		setContentView(R.layout.douyin_main_activity);
		searchButton = (Button) findViewById(R.id.search_button);
		inputEditText = (EditText) findViewById(R.id.video_search_editor);
		backButton = (Button) findViewById(R.id.return_douyin);
		clearButton = (ImageButton) findViewById(R.id.clear_button);
		clearButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				inputEditText.setText("");
			}
		});
		progressBar = (ProgressBar) findViewById(R.id.progress);

		inputEditText.clearFocus();
		searchButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The login check comes first, so a guest never reaches the counter or the
				// download.
				if (!LoginUserManager.isLogin()) {
					Toast.makeText(DouyinMainActivity.this, "请先登录，否则无法解析数据！",
							Toast.LENGTH_SHORT).show();
					return;
				}
				// check douyin video total count
				if (KuaiquConfig.getDouyinVideoSaveCount(DouyinMainActivity.this) < KuaiquConfig.MAX_SAVE_VIDEO_COUNT) {
					int current_count = KuaiquConfig
							.getDouyinVideoSaveCount(DouyinMainActivity.this);
					current_count = current_count + 1;
					if (beginDownloadDouyin(inputEditText.getText().toString())) {
						KuaiquConfig.setDouyinVideoSaveCount(
								DouyinMainActivity.this, current_count);
					}

				} else {

					// At or above the limit, downloads go ahead only after the review dialog has
					// been accepted once, and those downloads no longer change the counter.
					if (!MyConfig
							.getRepaintComment(DouyinMainActivity.this)) {
						showCommentDialog();
					} else
						 beginDownloadDouyin(inputEditText.getText().toString());
				}

			}
		});

		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				DouyinMainActivity.this.finish();
			}
		});
	}

	/**
	 * Returns true only when the link is non-empty and an AnalyzerTask has been started with this
	 * activity, which implements AnalyzeListener. The task is given the field text again, which is
	 * the same value the shown callers pass.
	 */
	private boolean beginDownloadDouyin(String link) {
		// The literal-first comparison returns false for null instead of throwing, so the null
		// test after it still catches a null link.
		if ("".equalsIgnoreCase(link) || link == null) {

			Toast.makeText(this, "请先复制链接,步骤如下图！", Toast.LENGTH_SHORT).show();
			return false;
		}
		Toast.makeText(this, "下载中...", Toast.LENGTH_SHORT).show();
		AnalyzerTask at = new AnalyzerTask(this, this);
		at.execute(inputEditText.getText().toString());
		return true;
	}

	/**
	 * Last video handled by onAnalyzed. It is compared by reference, so the same object arriving
	 * again does not restart its download.
	 */
	public Video video = null;
	/**
	 * A single queue is shared by all analyses, and each new video clears it before adding its
	 * entry.
	 */
	protected DownloadQueue downloadQueue = new DownloadQueue();

	private Dialog dialog = null;

	private void copyClipComment() {
		Random rand = new Random();
		// nextInt(50) yields 0 to 49, each a valid index into the 50 entries of commentsString, so
		// the fallback text is used only if the array holds fewer than 50 ids.
		int result = rand.nextInt(50);
		String clipComment = "非常棒！好用！";
		if (result < commentsString.length)
			clipComment = getString(commentsString[result]);

		cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		// The chosen text replaces the clipboard's current content as plain text, so the user can
		// paste it into the store review.
		mClipData = ClipData.newPlainText("Xiaodaomuyu_comment", clipComment);
		cm.setPrimaryClip(mClipData);
	}

	/**
	 * String resource ids for the prewritten review texts that copyClipComment picks from.
	 */
	private int[] commentsString = { R.string.comment_1, R.string.comment_2,
			R.string.comment_3, R.string.comment_4, R.string.comment_5,
			R.string.comment_6, R.string.comment_7, R.string.comment_8,
			R.string.comment_9, R.string.comment_10, R.string.comment_11,
			R.string.comment_12, R.string.comment_13, R.string.comment_14,
			R.string.comment_15, R.string.comment_16, R.string.comment_17,
			R.string.comment_18, R.string.comment_19, R.string.comment_20,
			R.string.comment_21, R.string.comment_22, R.string.comment_23,
			R.string.comment_24, R.string.comment_25, R.string.comment_26,
			R.string.comment_27, R.string.comment_28, R.string.comment_29,
			R.string.comment_30, R.string.comment_31, R.string.comment_32,
			R.string.comment_33, R.string.comment_34, R.string.comment_35,
			R.string.comment_36, R.string.comment_37, R.string.comment_38,
			R.string.comment_39, R.string.comment_40, R.string.comment_41,
			R.string.comment_42, R.string.comment_43, R.string.comment_44,
			R.string.comment_45, R.string.comment_46, R.string.comment_47,
			R.string.comment_48, R.string.comment_49, R.string.comment_50 };

	/**
	 * Builds the review prompt. Both button handlers dismiss the dialog through the stored field,
	 * which is assigned before show() so no press can find it null.
	 */
	protected void showCommentDialog() {
		AppQuitDialog.Builder sBuilder = new AppQuitDialog.Builder(this);

		sBuilder.setTitle(getResources().getString(R.string.comment_title));
		sBuilder.setMessage(getResources().getString(R.string.comment_message));

		sBuilder.setBackButton(getResources()
				.getString(R.string.comment_sure),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Storing this flag makes later over-limit searches skip the dialog and
						// download directly.
						MyConfig.setRepaintComment(DouyinMainActivity.this, 1);
						DouyinMainActivity.this.dialog.dismiss();
						DouyinMainActivity.this.dialog = null;
						// copy clip comment
						copyClipComment();
						Toast.makeText(DouyinMainActivity.this,
								"已复制评论，直接去粘贴好评吧!", Toast.LENGTH_SHORT).show();
						// Opens the store page through a market URI. If no app handles it,
						// startActivity throws ActivityNotFoundException, which is turned into a
						// toast.
						try {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri
									.parse("market://details?id="
											+ "com.dordenor.xiaodaomuyu"));

							startActivity(intent);
						} catch (ActivityNotFoundException anfe) {
							Toast.makeText(getApplicationContext(),
									R.string.no_market_installed,
									Toast.LENGTH_SHORT).show();
						}
					}
				});

		sBuilder.setConfirmButton(getResources().getString(
				R.string.comment_cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Cancel stores no flag, so the next over-limit search shows the dialog
						// again and still downloads nothing.
						DouyinMainActivity.this.dialog.dismiss();
						DouyinMainActivity.this.dialog = null;
					}
				});

		dialog = sBuilder.createQuitDialog();
		dialog.show();
	}

	/**
	 * Values of 100 or more are shown as 0, so a finished download empties the bar instead of
	 * leaving it full.
	 */
	public void setMainProgress(int value) {
		if (value >= 100) {
			value = 0;
		}
		progressBar.setProgress(value);
	}

	@Override
	public void onAnalyzed(Video video) {

		onAnalyzed(video, false);
	}

	@Override
	public void onAnalyzeCanceled() {

		L.l("===11==cancel=====");
	}

	@Override
	public void onAnalyzeError(Exception e) {

		L.l("==11==e:" + e.toString());
	}

	@Override
	public void onQueueProgress(DownloadQueue queue, long loaded, long total) {

		// A zero or negative total skips the division. Otherwise, multiplying in long before
		// dividing avoids int overflow: 3,000,000 of 12,000,000 bytes gives 25.
		if (total <= 0) {
			setMainProgress(0);

		} else
			setMainProgress((int) (loaded * 100 / total));
	}

	@Override
	public void onQueueDownloaded(DownloadQueue queue, ArrayList<String> canceled) {

		// Opens the finished screen once the queue completes, whatever the canceled list holds.
		Intent intent = new Intent();
		intent.setClass(DouyinMainActivity.this,
				FinishedWatermarkActivity.class);
		startActivity(intent);
	}

	@Override
	public void onDownloaded(String hash, Downloader d) {
		// onAnalyzed builds keys as "video-<id>", so the part before the first dash picks the file
		// type. Any other prefix does nothing.
		final String[] p = hash.split("-");

		switch (p[0]) {
		case "video":
			saveFinishVideoThumbnail(d.getFile().getAbsolutePath(),
					d.getShortFileName());
			Storage.rescanGallery(this, d.getFile());

			Toast.makeText(this, "已下载到我的作品！", Toast.LENGTH_SHORT).show();
			break;

		}

	}

	@Override
	public void onDownloadProgress(String hash, Downloader d, long loaded,
			long total) {

	}

	@Override
	public void onDownloadCanceled(String hash, Downloader d) {
	}

	@Override
	public void onDownloadError(String hash, Downloader d, Exception e) {
	}

	/**
	 * Synchronized so that two results cannot clear and refill the shared queue at once. The
	 * fromCache argument does not change what happens.
	 */
	public void onAnalyzed(Video video, boolean fromCache) {

		synchronized (this) {
			if (this.video != video) {
				this.video = video;
				downloadQueue.clear();
				downloadQueue.setQueueListener(this);

				L.l("=====down========url:" + video.getUrl());

				// The ".mp4" ending matters because saveFinishVideoThumbnail cuts the name at its
				// last dot.
				String fullVideoName = "小道木鱼" + "_"
						+ video.getId() + ".mp4";
				Downloader videoDownloader = new Downloader(video.getUrl())
						.setFileAsDCIM(FileStorage.TYPE.VIDEO, fullVideoName);
				videoDownloader.setShortFileName(fullVideoName);
				// An existing file is not queued again, but start is still called on the now empty
				// queue.
				if (!videoDownloader.getFile().exists()) {

					downloadQueue.add("video" + "-" + video.getId(),
							videoDownloader);
				} else
					Toast.makeText(this, "已经存在！", Toast.LENGTH_SHORT).show();
				try {
					downloadQueue.start();
				} catch (Exception e) {
					// A failure to start is only printed, and no message reaches the user.
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Drops the extension to get the thumbnail path, so "x_42.mp4" becomes "x_42" under
	 * AllConstanceData.VideoPath. A name without a dot would make lastIndexOf return -1 and
	 * substring throw.
	 */
	private void saveFinishVideoThumbnail(String filePath, String fileName) {
		String m_strOutBitmapFileName = AllConstanceData.VideoPath
				+ File.separator
				+ fileName.substring(0, fileName.lastIndexOf("."));
		saveCurrentBitmap(getVideoBitmap(filePath), m_strOutBitmapFileName);
	}

	/**
	 * 保存当前的画面
	 */
	public String saveCurrentBitmap(Bitmap srcBmp, String filePathName) {
		// Returns "" when there is no frame, or when the ImageTempPath directory is missing and
		// cannot be made. Otherwise it returns the given path, even if writing failed with an
		// IOException.
		if (srcBmp == null) {
			filePathName = "";
		} else {
			File fileImgToSave = new File(filePathName);
			File dirForFileCache = new File(AllConstanceData.ImageTempPath);
			FileOutputStream fOut = null;
			if (!dirForFileCache.exists() && !dirForFileCache.mkdirs()) {
				filePathName = "";
			} else {
				try {
					fileImgToSave.createNewFile();
					fOut = new FileOutputStream(fileImgToSave);
					// PNG is lossless, so the quality value 100 does not affect the output.
					srcBmp.compress(Bitmap.CompressFormat.PNG, 100, fOut);
					fOut.flush();
					fOut.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
		}
		return filePathName;
	}

	/**
	 * 获取视频第一帧图像
	 */
	private Bitmap getVideoBitmap(String path) {
		Bitmap bitmap = null;
		// A null or empty path gives null, which saveCurrentBitmap turns into an empty result
		// without writing anything.
		if (TextUtils.isEmpty(path)) {
			return bitmap;
		}
		Uri uri = Uri.fromFile(new File(path));
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		retriever.setDataSource(this, uri);
		// With no time argument, the retriever chooses which frame to return.
		bitmap = retriever.getFrameAtTime();
		return bitmap;
	}

}
