/*
 * Shares one binding to DownloadService. instance() creates the connection and binds with
 * BIND_AUTO_CREATE only on the first call, and the callbacks store or clear the remote
 * DownloaderInterface. beingDownload blocks its caller, polling every 100 ms until the interface
 * arrives, then forwards the request to beginDownload. onServiceConnected is delivered on the main
 * thread, so calling beingDownload there would wait forever.
 */
package com.dordenor.xiaodaomuyu.download;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;

public class DownloaderServiceConnection implements ServiceConnection {

	private static DownloaderServiceConnection Connection;
	private static Context mContext;

	public static DownloaderServiceConnection instance(Context context) {
		if (Connection == null) {
			Connection = new DownloaderServiceConnection();
			// Only the first caller's context is kept; it is used later for rebinding.
			mContext = context;
			context.getApplicationContext().bindService(
					new Intent(context.getApplicationContext(),
							DownloadService.class), Connection,
					Context.BIND_AUTO_CREATE);
		}
		return Connection;
	}

	public void beingDownload(String url, String savePath, String showName) {
		int count = 0;
		long waitBindDelay = 100;
		long reBindDelay = 5000;

		// 等待服务绑定，超时后重新绑定
		while (null == myInterface) {
			count++;
			// 5000 / 100 = 50, so on the 51st poll, about five seconds in, it binds again and
			// starts counting afresh.
			if (count > (reBindDelay / waitBindDelay) ) {
				if (Connection == null) {
					Connection = new DownloaderServiceConnection();
				}
				mContext.getApplicationContext().bindService(
						new Intent(mContext.getApplicationContext(),
								DownloadService.class), Connection,
						Context.BIND_AUTO_CREATE);
				count = 0;
			}
			SystemClock.sleep(waitBindDelay);
		}

		try {
			myInterface.beginDownload(url, savePath, showName);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		myInterface = DownloaderInterface.Stub.asInterface(service);
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// Clearing the interface sends later beingDownload calls back into the wait-and-rebind
		// loop.
		myInterface = null;
	}

	private DownloaderInterface myInterface;
}
