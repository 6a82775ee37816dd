/*
 * Shows the font list, the picture and video save paths and the account controls, and copies a TTF
 * file opened through a view intent into the app's font folder. The font list comes from the
 * GetFontTTFSingleInstance singleton and is shared by reference with the adapter, so download
 * flags set on its items show in the rows. Downloads go through the bound
 * DownloaderServiceConnection, and the service reports progress by broadcast to the receiver,
 * which updates those flags and redraws the list. Logout runs on a worker thread that posts
 * ordered messages to a main-thread handler, which shows a wait dialog, clears user data and
 * notifies a static listener.
 */
package com.dordenor.xiaodaomuyu.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.syvolin.manager.LoginUserManager;
import com.syvolin.model.SYWUser;
import com.syvolin.model.WeixinUser;
import com.dordenor.xiaodaomuyu.camera.view.AppQuitDialog;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.ViewHolder;
import com.dordenor.xiaodaomuyu.R;
import com.dordenor.xiaodaomuyu.adapter.MyAbstractAdapter;
import com.dordenor.xiaodaomuyu.data.AllConstanceData;
import com.dordenor.xiaodaomuyu.data.GetFontTTFSingleInstance;
import com.dordenor.xiaodaomuyu.data.GetFontTTFSingleInstance.FontInfo;
import com.dordenor.xiaodaomuyu.data.MTTTFUtils;
import com.dordenor.xiaodaomuyu.download.DownloadService;
import com.dordenor.xiaodaomuyu.download.DownloaderServiceConnection;
import com.dordenor.xiaodaomuyu.template.view.TemplateTextView;
import com.dordenor.xiaodaomuyu.utils.L;
import com.dordenor.xiaodaomuyu.utils.MyCatchException;
import com.dordenor.xiaodaomuyu.utils.MyConfig;
import com.dordenor.xiaodaomuyu.utils.MyUriUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class FontManagerActivity extends MyCatchException {

	private ListView mFontTypefaceListView;
	private TextView pictureSavePathTextView;
	private TextView videoSavePathTextView;
	private TextView versionNameTextView;
	private TextView deleteUserTextView;
	private Button backButton;
	private Button exitLoginButton;
	private TextView fontGuideTextView;
	/**
	 * Replaced by the singleton's list in onCreate and in RefreshHandler, so the adapter,
	 * checkInstallList and the download listener all read and flag the same items.
	 */
	private ArrayList<FontInfo> fontList = new ArrayList<FontInfo>();
	private FontTypeFaceAdapter fontAdapter;
	private DialogPlus mdialog;
	/**
	 * Message codes for mHandler: the logout thread always sends BEGIN first, then SUCCESS or
	 * FAIL, then END.
	 */
	private static final int BEGIN_LOGINOUT = 1;
	private static final int END_LOGINOUT = 2;
	private static final int SUCCESS_LOGOUT = 3;
	private static final int FAIL_LOGOUT = 4;
	/**
	 * Static, so it stays set across activity instances; each call to setLogoutSuccessListener
	 * replaces the previous listener, and null disables the callback.
	 */
	private static LogoutSuccessListener mLogoutListener;
	private LinearLayout deleteUserLayout;
	/**
	 * Holds the account-deletion dialog while it is shown; either of its buttons dismisses it and
	 * resets this to null.
	 */
	private Dialog deleteDialog = null;

	public interface LogoutSuccessListener {
		public void successLogout();
	}

	public static void setLogoutSuccessListener(LogoutSuccessListener listener) {
		mLogoutListener = listener;
	}

	/**
	 * The logout request runs off the main thread; UI work is done only through mHandler messages.
	 * Each click starts a new thread.
	 */
	public void startLogoutThread() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				mHandler.sendEmptyMessage(BEGIN_LOGINOUT);
				boolean tag = LoginUserManager.loginOut(LoginUserManager.getLogingUser().getWebToken(), LoginUserManager.getLogingUser().getUsername());
				if (tag) {
					mHandler.sendEmptyMessage(SUCCESS_LOGOUT);
				} else {
					mHandler.sendEmptyMessage(FAIL_LOGOUT);
				}
				mHandler.sendEmptyMessage(END_LOGINOUT);
			}
		}).start();
	}

	/**
	 * Created during field initialisation, which happens on the main thread, so handleMessage runs
	 * there. Messages are handled in sending order, so BEGIN builds and shows the dialog before
	 * END dismisses it.
	 */
	private Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {

			if (msg.what == BEGIN_LOGINOUT) {
				createDialog();
				mdialog.show();
			} else if (msg.what == END_LOGINOUT) {
				mdialog.dismiss();
			} else if (msg.what == SUCCESS_LOGOUT) {
				// On success both user stores are cleared and the logout and delete controls are
				// hidden, matching the logged-out layout set in onCreate.
				clearUserInfo();
				Toast.makeText(FontManagerActivity.this, "退出登录成功!", Toast.LENGTH_SHORT).show();
				exitLoginButton.setVisibility(View.INVISIBLE);
				deleteUserLayout.setVisibility(View.INVISIBLE);
				if (FontManagerActivity.mLogoutListener != null) {
					FontManagerActivity.mLogoutListener.successLogout();
				}
			} else if (msg.what == FAIL_LOGOUT) {
				Toast.makeText(FontManagerActivity.this, "退出登录失败!", Toast.LENGTH_LONG).show();
			}
		};
	};

	/**
	 * Clears both the WeChat user and the account user, since either kind of login can be active.
	 */
	private void clearUserInfo() {
		WeixinUser.Instance().clear(this);
		SYWUser.Instance().clear(this);
	}

	/**
	 * Builds a new wait dialog on every logout; mdialog refers only to the latest one, which END
	 * then dismisses.
	 */
	private void createDialog() {

		mdialog = DialogPlus.newDialog(this).setContentHolder(new ViewHolder(R.layout.logout_wait_layout)).setGravity(Gravity.CENTER)
				.create();
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Thread.setDefaultUncaughtExceptionHandler(this);
		L.title_white(this);
		// 接收uri的逻辑
		if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
			Uri uri = getIntent().getData();
			final String pathString = MyUriUtils.getPathBellowKITKAT_FromUri(this, uri, getIntent());
			Log.d("zzd", "ttf path is:" + pathString);
			File file = new File(pathString);
			String toFilePath = AllConstanceData.FontTypeFacePath + File.separator + file.getName();
			File toTtfFile = new File(toFilePath);
			if (toTtfFile.exists()) {
				Log.d("zzd", "ERROR: ttf File already exists!");
			} else if (file.exists()) {
				Log.d("zzd", "ttf File name is:" + file.getName());
				// A return value of -1 is treated as a failed copy, which is only logged.
				if (MTTTFUtils.copyFile(pathString, AllConstanceData.FontTypeFacePath + File.separator + file.getName()) == -1) {
					Log.d("zzd", "ERROR: copy ttf File failed");
				} else {
					Toast.makeText(this, "字体文件导入成功!", Toast.LENGTH_SHORT).show();
					// The refresh is delayed 1.5 seconds and runs after onCreate returns, so
					// fontAdapter is already assigned when RefreshHandler uses it.
					mRefreshHandler = new RefreshHandler(this);
					mRefreshHandler.sendEmptyMessageDelayed(0, 1500);// 延时刷新一下，以便更新内存中的字体数据
				}
			}
		}

		setContentView(R.layout.activity_main_font);

		mFontTypefaceListView = (ListView) findViewById(R.id.font_typeface_setting);
		pictureSavePathTextView = (TextView) findViewById(R.id.save_picture_path_setting);
		videoSavePathTextView = (TextView) findViewById(R.id.save_video_path_setting);
		versionNameTextView = (TextView) findViewById(R.id.version_name_setting);
		deleteUserTextView = (TextView) findViewById(R.id.delete_user);
		deleteUserLayout = (LinearLayout) findViewById(R.id.delete_layout);

		// 给TextView的字添加下划线并抗锯齿
		deleteUserTextView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		deleteUserTextView.getPaint().setAntiAlias(true);
		deleteUserTextView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				showDeleteDialog();
			}
		});

		pictureSavePathTextView.setText(getResources().getString(R.string.save_pic_path) + AllConstanceData.PicturePath);
		videoSavePathTextView.setText(getResources().getString(R.string.save_video_path) + AllConstanceData.VideoPath);
		backButton = (Button) findViewById(R.id.back_font);
		exitLoginButton = (Button) findViewById(R.id.exit_login_setting);
		fontGuideTextView = (TextView) findViewById(R.id.font_guide);

		// The adapter gets this same list instance, so flag changes made elsewhere appear after
		// notifyDataSetChanged.
		fontList = GetFontTTFSingleInstance.instance().getFontArrayList();

		fontAdapter = new FontTypeFaceAdapter(this, fontList, R.layout.font_horizontal_list_item);
		mFontTypefaceListView.setAdapter(fontAdapter);

		fontGuideTextView.setText(getResources().getString(R.string.font_guide) + AllConstanceData.FontTypeFacePath);

		// Bound here and unbound in onDestroy; Connection is also what the row buttons use to
		// start downloads.
		Connection = DownloaderServiceConnection.instance(this);
		bindService(new Intent(getApplicationContext(), DownloadService.class), this.Connection, Context.BIND_AUTO_CREATE);

		IntentFilter filter = new IntentFilter();
		filter.addAction(DownloadService.DOCIN_ACTION_DOWN);
		// Registered here and unregistered in onDestroy, so the two calls must stay paired.
		registerReceiver(broadIntent, filter);

		mFontTypefaceListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

				Toast.makeText(FontManagerActivity.this, fontList.get(arg2).getFontAbsolutePath(), Toast.LENGTH_SHORT).show();
			}
		});

		backButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Returns RESULT_OK with an empty intent, the same result onKeyDown gives for the
				// hardware back key.
				Intent intent = new Intent();
				setResult(RESULT_OK, intent);
				FontManagerActivity.this.finish();
			}
		});

		// 退出登录按钮
		exitLoginButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLogoutThread();
			}
		});

		// Visibility reflects the login state at creation. INVISIBLE keeps the space of the hidden
		// controls in the layout.
		if (LoginUserManager.isLogin()) {
			exitLoginButton.setVisibility(View.VISIBLE);
			deleteUserLayout.setVisibility(View.VISIBLE);
		} else {
			exitLoginButton.setVisibility(View.INVISIBLE);
			deleteUserLayout.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Builds the account-deletion notice. The username shown is the account user's when that user
	 * has a web token, otherwise the WeChat user's.
	 */
	protected void showDeleteDialog() {
		AppQuitDialog.Builder myBuilder = new AppQuitDialog.Builder(this);
		String userNameMessage = "";
		userNameMessage = "人工注销账号加微信：12345678900，备注【注销系统账号" + (SYWUser.Instance().getWebToken() != null ? SYWUser.Instance().getUsername() : WeixinUser.Instance().getUsername())
				+ "】，我们承诺将在15个工作日内处理！注销将删除用户一切信息。";
		myBuilder.setTitle(getResources().getString(R.string.delete_dialog_title));
		myBuilder.setMessage(userNameMessage);
		myBuilder.setBackButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Both buttons only close the dialog; neither sends any request.
				if (deleteDialog != null && deleteDialog.isShowing()) {
					deleteDialog.dismiss();
					deleteDialog = null;
				}
			}
		});

		myBuilder.setConfirmButton("知道了", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (deleteDialog != null && deleteDialog.isShowing()) {
					deleteDialog.dismiss();
					deleteDialog = null;
				}
			}
		});

		deleteDialog = myBuilder.create();
		deleteDialog.show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes with RESULT_OK, like the back button; every other key goes to the default
		// handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			Intent intent = new Intent();
			setResult(RESULT_OK, intent);
			FontManagerActivity.this.finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Set in onCreate before any row can be clicked, so the download listener can use it.
	 */
	private DownloaderServiceConnection Connection;

	private BroadcastReceiver broadIntent = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// If the broadcast carries no tag, it reads as -1, the failure tag. For any other tag
			// than begin, end or failure, no flag changes and info stays empty.
			String name = intent.getStringExtra("name");
			String info = "";
			int tag = intent.getIntExtra("tag", -1);
			// The begin tag marks matching items as downloading, so their rows show a disabled
			// "downloading" button.
			if (tag == DownloadService.BEGIN_DOWNLOAD) {
				checkInstallList(name, true);
				info = getResources().getString(R.string.begin_download) + name;
			} else if (tag == DownloadService.END_DOWNLOAD) {
				checkInstallList(name, false);
				info = getResources().getString(R.string.success_download) + name;
				// Resets the adapter to fontList and redraws, so the finished font can show as
				// usable.
				fontAdapter.setData(fontList);
				fontAdapter.notifyDataSetChanged();
			} else if (tag == DownloadService.FAIL_DOWNLOAD) {
				checkInstallList(name, false);
				info = getResources().getString(R.string.fail_download) + name;
				fontAdapter.notifyDataSetChanged();
			}
			Toast.makeText(FontManagerActivity.this, info, Toast.LENGTH_SHORT).show();
		}
	};

	/**
	 * Sets the flag on every item whose downloadFileName equals the broadcast name, ignoring case;
	 * when no item matches, nothing changes.
	 */
	private void checkInstallList(final String showName, boolean isDownloading) {
		for (int i = 0; i < fontList.size(); i++) {
			if (showName.equalsIgnoreCase(fontList.get(i).downloadFileName)) {
				fontList.get(i).isDownloading = isDownloading;
			}
		}
	}

	/**
	 * Binds each FontInfo to a row whose button label shows one of four states: download,
	 * downloading, unused or in use.
	 */
	class FontTypeFaceAdapter extends MyAbstractAdapter<FontInfo> {
		protected ArrayList<FontInfo> mSelectedImage = new ArrayList<FontInfo>();
		/**
		 * Refers to the adapter itself, so the anonymous click listener can call
		 * notifyDataSetChanged on it.
		 */
		FontTypeFaceAdapter fontTypeAdapter = this;

		public FontTypeFaceAdapter(Context context, List<FontInfo> mDatas, int itemLayoutId) {
			super(context, mDatas, itemLayoutId);
		}

		public ArrayList<FontInfo> getSelectArrayList() {
			return mSelectedImage;
		}

		public void setSelectArrayList(ArrayList<FontInfo> select) {
			mSelectedImage = select;
		}

		@Override
		public void convert(final com.dordenor.xiaodaomuyu.ui.view.ViewHolder helper, final FontInfo item, final int position) {

			TemplateTextView fontNameTextView = helper.getView(R.id.font_name);

			final Button downloadButton = helper.getView(R.id.download_ttf);
			downloadButton.setEnabled(true);
			// A null url marks a built-in font, which is never downloaded; its label only shows
			// whether it is the current default.
			if (item.url == null) {
				// 手机内置字体
				downloadButton.setText(getResources().getString(R.string.unuse));
				if (MTTTFUtils.checkTTFisUsing(FontManagerActivity.this, item)) {
					downloadButton.setText(getResources().getString(R.string.using));
				}
			} else {
				// The downloading flag is checked before local existence, so a row stays disabled
				// until the service reports the end or a failure.
				if (item.isDownloading) {
					downloadButton.setText(getResources().getString(R.string.downloading));
					downloadButton.setEnabled(false);
				} else if (MTTTFUtils.checkTTFExistInLocal(item)) {
					downloadButton.setText(getResources().getString(R.string.unuse));
					if (MTTTFUtils.checkTTFisUsing(FontManagerActivity.this, item)) {
						downloadButton.setText(getResources().getString(R.string.using));
					}
				} else {
					downloadButton.setText(getResources().getString(R.string.download));
				}
			}
			// The name is previewed in its own font only when the file exists locally; otherwise
			// the default typeface is used.
			if (MTTTFUtils.checkTTFExistInLocal(item)) {
				fontNameTextView.setMyTypeface(item.getFontAbsolutePath());
			} else {
				Typeface typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
				fontNameTextView.setTypeface(typeface);
			}
			fontNameTextView.setText(item.showName);

			downloadButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Order of cases: a font that is missing and not downloading starts a
					// download; a font that is the current default is reset to "/Default"; any
					// other font becomes the default.
					if (!item.isDownloading && !MTTTFUtils.checkTTFExistInLocal(item)) {
						Connection.beingDownload(item.url, item.dir, item.downloadFileName);
						downloadButton.setText(getResources().getString(R.string.downloading));
						// The flag is set right away so a second tap before the begin broadcast
						// cannot start another download.
						item.isDownloading = true;
						downloadButton.setEnabled(false);
					} else if (MTTTFUtils.checkTTFisUsing(FontManagerActivity.this, item)) {
						// 改变默认字体
						MyConfig.setDefautWaterFontTypeface(FontManagerActivity.this, "/Default");
						downloadButton.setText(getResources().getString(R.string.unuse));
					} else {
						// 改变默认字体
						MyConfig.setDefautWaterFontTypeface(FontManagerActivity.this, item.getFontAbsolutePath());
						downloadButton.setText(getResources().getString(R.string.using));
					}
					// Redraws every row, so the other rows check again whether they are the
					// current default.
					fontTypeAdapter.notifyDataSetChanged();
				}
			});

			downloadButton.setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// A long press shows the font's file path.
					Toast.makeText(mContext, item.getFontAbsolutePath(), Toast.LENGTH_SHORT).show();
					return true;
				}
			});
		}
	}

	@Override
	protected void onDestroy() {
		// Undoes the binding and registration made in onCreate.
		this.unbindService(Connection);
		this.unregisterReceiver(broadIntent);
		super.onDestroy();
	}

	/**
	 * Created only after a successful font import; otherwise it stays null.
	 */
	RefreshHandler mRefreshHandler;

	/**
	 * Static with a weak reference, so the delayed message does not keep a finished activity
	 * alive.
	 */
	private static class RefreshHandler extends Handler {
		WeakReference<FontManagerActivity> mActivity;

		private RefreshHandler(FontManagerActivity mActivity) {
			super();
			this.mActivity = new WeakReference<FontManagerActivity>(mActivity);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// The singleton reloads even when the activity is gone, so other users of the font
			// list see the imported file.
			GetFontTTFSingleInstance.instance().init();
			FontManagerActivity activity = mActivity.get();
			if (activity != null) {
				activity.fontList = GetFontTTFSingleInstance.instance().getFontArrayList();
				activity.fontAdapter.setData(activity.fontList);
				activity.fontAdapter.notifyDataSetChanged();
			}
			// Drops any other pending messages with the same code, so one reload covers them all.
			removeMessages(msg.what);
		}
	}
}
