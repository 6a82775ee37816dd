/*
 * Defines one binder call, beginDownload with three strings, together with both ends of it. A
 * service subclasses Stub and implements beginDownload, and a client passes the IBinder it
 * receives to asInterface. Across processes, Proxy writes the interface token and the three
 * strings into a Parcel and transacts. Stub.onTransact then checks the token, reads the strings
 * back in the same order and calls the implementation.
 */
package com.dordenor.xiaodaomuyu.download;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The download service's binder interface, written out in Java in the shape the AIDL tool gives
 * from: interface DownloaderInterface { void beginDownload(String url, String savePathDir, String showname); }
 */
public interface DownloaderInterface extends IInterface {

	void beginDownload(String url, String savePathDir, String showname) throws RemoteException;

	abstract class Stub extends Binder implements DownloaderInterface {
		private static final String DESCRIPTOR = "com.dordenor.xiaodaomuyu.download.DownloaderInterface";
		/**
		 * This is the only transaction code, and both sides must agree on it and on DESCRIPTOR.
		 */
		static final int TRANSACTION_beginDownload = IBinder.FIRST_CALL_TRANSACTION;

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/** The service's own object when in this process, else a proxy that calls across. */
		public static DownloaderInterface asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface local = obj.queryLocalInterface(DESCRIPTOR);
			if (local instanceof DownloaderInterface) {
				return (DownloaderInterface) local;
			}
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			if (code == TRANSACTION_beginDownload) {
				// Throws when the caller wrote a different interface token, so the strings are
				// never read.
				data.enforceInterface(DESCRIPTOR);
				beginDownload(data.readString(), data.readString(), data.readString());
				reply.writeNoException();
				return true;
			}
			// Any other code goes to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements DownloaderInterface {
			private final IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			@Override
			public void beginDownload(String url, String savePathDir, String showname) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(url);
					data.writeString(savePathDir);
					data.writeString(showname);
					// Flag 0 makes a blocking call. readException rethrows on this side any
					// exception the service reported in the reply.
					mRemote.transact(TRANSACTION_beginDownload, data, reply, 0);
					reply.readException();
				} finally {
					// Both parcels are recycled in finally, including when transact throws.
					reply.recycle();
					data.recycle();
				}
			}
		}
	}
}
