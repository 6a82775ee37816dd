/*
 * Runs file downloads in the background for bound clients and reports progress both as status-bar
 * notifications and as broadcasts. Clients bind and call beginDownload on the DownloaderInterface
 * stub made in onCreate; that passes the request to downloadFile, which queues down_file on a
 * five-thread pool. down_file streams the URL into path/showname and posts messages to the
 * main-thread handler, which turns them into notifications. It also broadcasts DOCIN_ACTION_DOWN
 * intents carrying name, percentage, tag and url. Each show name gets its own notification id in
 * myDownloadingName, so begin, progress and finish updates replace one another.
 */
package com.dordenor.xiaodaomuyu.download;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.widget.RemoteViews;

import com.dordenor.xiaodaomuyu.R;
import com.dordenor.xiaodaomuyu.activity.FontManagerActivity;
import com.dordenor.xiaodaomuyu.utils.L;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * @ClassName: DownloadService
 * @Description: 服务开启后台下载
 * 
 */
public class DownloadService extends Service {
	public static String DOCIN_ACTION_DOWN = "com.mouteam.download";
	/**
	 * These tag values go into the broadcast "tag" extra. The first three also serve as
	 * Message.what, matching the handler's cases 0, 1 and 2; FAIL_DOWNLOAD is only ever broadcast.
	 */
	public static int BEGIN_DOWNLOAD = 0;
	public static int DOWNLOAD_ING = 1;
	public static int END_DOWNLOAD = 2;
	public static int FAIL_DOWNLOAD = -1;

	private boolean isStop = false;
	private DownloaderInterface.Stub mBind;
	/**
	 * Maps a show name to the Integer notification id it was given. Entries are never removed.
	 */
	private HashMap<String, Object> myDownloadingName = new HashMap<String, Object>();

	@Override
	public IBinder onBind(Intent intent) {
		return mBind;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		mContext = getApplicationContext();
		initBind();
	}

	/**
	 * Runs on the handler's thread. For a flag outside 0, 1 and 2 the notification stays null.
	 */
	public void notificationDownload(int flag, int value, String name) {
		Notification notification = null;
		if (flag == BEGIN_DOWNLOAD) {
			notification = createDownloadProgressNotification(name);
		} else if (flag == DOWNLOAD_ING) {
			notification = startDownloadProgressNotification(name, value);
		} else if (flag == END_DOWNLOAD) {
			notification = finishDownloadFinishNotification(name);
		}

		int keys;
		if (!myDownloadingName.containsKey(name)) {
			// Ids start at 1 and grow with the map size. For example, names "A" then "B" get ids 1
			// and 2, and a repeated "A" reuses 1. Because entries are never removed, ids are never
			// shared.
			keys = myDownloadingName.size() + 1;
			myDownloadingName.put(name, keys);
		} else {
			keys = (Integer) myDownloadingName.get(name);
		}
		mNotificationManager.notify(keys, notification);
	}

	// 结束
	@SuppressLint("NewApi")
	private Notification finishDownloadFinishNotification(String name) {
		// The name and the success text are joined directly, with no separator.
		StringBuffer tickerText = new StringBuffer(name);
		String contentText = mContext.getResources().getString(
				R.string.download_sucess);
		Intent intentTxt = initIntent(name);
		PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0,
				intentTxt, PendingIntent.FLAG_IMMUTABLE);
		Notification notification;
		// Before API 16, Notification.Builder has no build(), so getNotification() is used
		// instead.
		if (Build.VERSION.SDK_INT < 16) {
			notification = new Notification.Builder(mContext)
					.setAutoCancel(true)
					.setContentTitle(
							mContext.getResources().getString(R.string.app_name))
					.setContentText(tickerText.append(contentText))
					.setContentIntent(contentIntent)
					.setSmallIcon(R.drawable.logo)
					.setWhen(System.currentTimeMillis()).getNotification();
		} else {
			notification = new Notification.Builder(mContext)
					.setAutoCancel(true)
					.setContentTitle(
							mContext.getResources().getString(R.string.app_name))
					.setContentText(tickerText.append(contentText))
					.setContentIntent(contentIntent)
					.setSmallIcon(R.drawable.logo)
					.setWhen(System.currentTimeMillis()).build();
		}

		return notification;
	}

	public Intent initIntent(String showName) {
		Intent intent = new Intent(mContext, FontManagerActivity.class);
		// A timestamp data URI makes each intent differ under Intent.filterEquals, so
		// PendingIntent.getActivity creates a new entry instead of returning an earlier one.
		intent.setData(Uri.parse("custom://" + System.currentTimeMillis()));
		return intent;
	}

	public static Uri getUri(String filePath) {
		Uri uri = Uri.fromFile(new File(filePath));
		return uri;
	}

	public NotificationManager mNotificationManager;
	private Context mContext;

	private Notification startDownloadProgressNotification(String title,
			int progress) {
		// Build custom content for the notification
		RemoteViews contentView = new RemoteViews(getPackageName(),
				R.layout.download_notification);
		// A negative progress shows an indeterminate bar with no text. Otherwise, for example, 37
		// gives "37%" and a bar filled 37 of 100.
		if (progress < 0) {
			contentView.setTextViewText(
					R.id.download_notification_progress_text, "");
			contentView.setProgressBar(R.id.download_notification_progress_bar,
					100, 0, true);
		} else {
			contentView.setTextViewText(
					R.id.download_notification_progress_text, progress + "%");
			contentView.setProgressBar(R.id.download_notification_progress_bar,
					100, progress, false);
		}

		// Notification contentIntent
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				new Intent(), PendingIntent.FLAG_IMMUTABLE);

		// Start actual notification
		Notification notification = new Notification();
		notification.icon = android.R.drawable.stat_sys_download;
		// FLAG_NO_CLEAR keeps the progress notification from being cleared by the user until the
		// auto-cancel finish notification replaces it under the same id.
		notification.flags |= Notification.FLAG_NO_CLEAR;
		notification.contentView = contentView;
		notification.contentIntent = contentIntent;
		return notification;
	}

	private Notification createDownloadProgressNotification(String title) {
		// Build custom content for the notification
		RemoteViews contentView = new RemoteViews(getPackageName(),
				R.layout.download_notification);
		contentView.setTextViewText(R.id.download_notification_title, title);
		contentView.setTextViewText(R.id.download_notification_progress_text, "");
		contentView.setProgressBar(R.id.download_notification_progress_bar,
				100, 0, true);

		// Create PendingIntent which points to emty intent (we don't want any
		// action on click)
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				new Intent(), PendingIntent.FLAG_IMMUTABLE);

		// Start actual notification
		Notification notification = new Notification();
		// The begin notification uses the app logo, while progress updates switch to the system
		// download icon.
		notification.icon = R.drawable.logo;
		notification.flags |= Notification.FLAG_NO_CLEAR;
		notification.contentView = contentView;
		notification.contentIntent = contentIntent;
		return notification;
	}

	public void initBind() {

		// The stub's beginDownload runs on a binder thread and only queues work, so it returns
		// without waiting for the download.
		mBind = new DownloaderInterface.Stub() {
			@Override
			public void beginDownload(String url, String savePathDir,
					String showname) throws RemoteException {
				downloadFile(url, savePathDir, showname);
			}
		};
	}

	@Override
	public void onStart(Intent intent, int startId) {
		Log.i("TAG", "Services onStart");
		super.onStart(intent, startId);
	}

	/**
	 * At most five downloads run at once; later requests wait in the pool's queue.
	 */
	private final ExecutorService executorService = Executors
			.newFixedThreadPool(5);

	public void downloadFile(final String url, final String savePath,
			final String showName) {
		executorService.submit(new Runnable() {
			@Override
			public void run() {
				try {
					down_file(url, savePath, showName);
				} catch (Exception e) {
					e.printStackTrace();
					// The cancel is posted to the same handler after any earlier sendMsg calls, so
					// it runs after the begin message has created an id. If the failure came
					// before any message, for example when the length is unknown, there is no id
					// and nothing to cancel.
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (myDownloadingName.containsKey(showName)) {
								mNotificationManager.cancel((Integer) myDownloadingName.get(showName));
							}
						}
					});
					// Failure is reported with a value of 0 and the FAIL_DOWNLOAD tag.
					sendBroadcast(url, showName, 0, FAIL_DOWNLOAD);
				}
			}
		});
	}

	/**
	 * The no-argument Handler uses the Looper of the thread that builds the service, so
	 * notifications are posted from that thread even though downloads run on pool threads.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				case 0:
					notificationDownload(BEGIN_DOWNLOAD, msg.arg1,
							(String) msg.obj);
					break;
				case 1:
					notificationDownload(DOWNLOAD_ING, msg.arg1,
							(String) msg.obj);
					break;
				case 2:
					notificationDownload(END_DOWNLOAD, msg.arg1,
							(String) msg.obj);
					break;
				default:
					break;
				}
			}
		}
	};

	@Override
	public void onDestroy() {
		Log.i("TAG", "Services onDestory");
		isStop = true;
		super.onDestroy();
	}

	/**
	 * 文件下载
	 * 
	 * @param url
	 * @param path
	 * @param showname
	 * @throws IOException
	 */
	public void down_file(String url, String path, String showname)
			throws IOException {
		// The first progress update comes at least one second after the start, and later ones at
		// most once a second.
		long progressTime = System.currentTimeMillis() + 1000;
		URLConnection conn = new URL(url).openConnection();
		conn.connect();
		InputStream is = conn.getInputStream();
		int fileSize = conn.getContentLength();
		// getContentLength() returns -1 when the length is unknown, so such downloads fail before
		// any file is touched.
		if (fileSize <= 0)
			throw new RuntimeException("download file error!");
		if (is == null)
			throw new RuntimeException("stream is null!");
		File file = new File(path + File.separator + showname);
		// Any existing file with the same name is deleted and rewritten from scratch.
		if (file.exists()) {
			file.delete();
		}

		FileOutputStream fos = new FileOutputStream(path + File.separator
				+ showname);
		byte[] buf = new byte[1024 * 10];
		int downLoadFileSize = 0;
		// Begin is reported only after the output file has opened, so a file that cannot be
		// created never shows a begin notification.
		sendMsg(0, showname, BEGIN_DOWNLOAD);
		sendBroadcast(url, showname, 0, BEGIN_DOWNLOAD);
		try {
		while (true) {
			int numread = is.read(buf);
			if (numread == -1) {
				// The end message carries fileSize in arg1, which the finish notification does not
				// use; the broadcast reports 100.
				sendMsg(fileSize, showname, END_DOWNLOAD);
				sendBroadcast(url, showname, 100, END_DOWNLOAD);
				try {
					is.close();
					fos.flush();
					fos.close();
				} catch (Exception ex) {
					L.l("tag====", "error: " + ex.getMessage());
				}
				break;
			}
			fos.write(buf, 0, numread);
			downLoadFileSize += numread;
			// Dividing as doubles avoids integer division and overflow. For example, 2,560 of
			// 10,240 bytes gives 25.
			int currentValue = (int) (((double) downLoadFileSize / fileSize) * 100);

			long currentTime = System.currentTimeMillis();
			if (currentTime > progressTime) {
				progressTime = currentTime + 1000;
				sendMsg(currentValue, showname, DOWNLOAD_ING);
				sendBroadcast(url, showname, currentValue, DOWNLOAD_ING);
			}
		}
		} catch (IOException e) {
			// A read or write error closes both streams and deletes the partial file. The
			// exception is then rethrown, so downloadFile cancels the notification and broadcasts
			// the failure.
			try {
				is.close();
				fos.close();
			} catch (IOException ex) {
				L.l("tag====", "error: " + ex.getMessage());
			}
			file.delete();
			throw e;
		}
	}

	/**
	 * Receivers read the extras "name", "current_value", "tag" and "url"; "tag" holds one of the
	 * four status constants.
	 */
	public void sendBroadcast(String downloadUrl, String showname,
			int currentValue, int tag) {
		Intent intent = new Intent();
		intent.setAction(DOCIN_ACTION_DOWN);
		intent.putExtra("name", showname);
		intent.putExtra("current_value", currentValue);
		intent.putExtra("tag", tag);
		intent.putExtra("url", downloadUrl);
		sendBroadcast(intent);
	}

	/**
	 * Called from pool threads. The handler delivers the message on its own thread, where what
	 * picks the notification kind.
	 */
	private void sendMsg(int currentValue, String name, int flag) {
		Message msg = new Message();
		msg.what = flag;
		msg.arg1 = currentValue;
		msg.obj = name;
		handler.sendMessage(msg);
	}
}
