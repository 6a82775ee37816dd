/*
 * Signs the user in, either with a username and password or through Weixin OAuth. Each network
 * step runs on a WXLoginThread whose tag picks the mode; the thread posts message codes to
 * mHandler, which drives a DialogPlus wait dialog, shows toasts and finishes the screen. On
 * success the caller receives RESULT_OK with a "from" extra that names which path succeeded. For
 * Weixin, the button sends a SendAuth request, and WXEntryActivity returns the code through
 * rebackCode because this activity registers itself as its static WeixinInterface.
 */
package com.welvevia.kuaiqu.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.syvolin.manager.LoginUserManager;
import com.syvolin.model.SYWUser;
import com.syvolin.model.WeixinUser;
import com.syvolin.utils.L;
import com.syvolin.utils.MyCatchException;
import com.syvolin.utils.MyConstance;
import com.syvolin.utils.MyPreferenceUtil;
import com.syvolin.utils.SecurityUtil;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.ViewHolder;
import com.dordenor.xiaodaomuyu.wxapi.WXEntryActivity;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import net.sourceforge.simcpux.MD5;

public class LoginUserActivity extends MyCatchException implements
		WXEntryActivity.WeixinInterface {
	private EditText usernameEditText;
	private EditText passwordEditText;
	
	private Button loginButton;
	private Button weixinLoginButton;
	private Button returnBackButton;

	private IWXAPI api;
	private DialogPlus dialog;

	/**
	 * Message codes for mHandler; the thread modes FirstShouQuan, YanZhengGuoQi and SYWLOGIN use
	 * some of the same numbers, but they are only compared in WXLoginThread.run.
	 */
	private static final int BEGIN_WEIXIN = 2;
	private static final int SYSTEM_USER_FAIL = 3;
	private static final int SYSTEM_USER_SUCCESS = 4;
	private static final int END_WEB = 5;
	private static final int BEGIN_WEB = 6;
	private static final int VALIDATE_TOKEN_FAIL = 7;
	private static final int VALIDATE_TOKEN_SUCCESS = 8;
	private static final int AUTH_FAIL = 9;
	private static final int AUTH_SUCCESS = 10;
	private static final int BEGIN_SERVER = 11;

	private static final int TIMELINE_SUPPORTED_VERSION = 0X21020001; // 微信支持版本

	private int FirstShouQuan = 1; 
	private int YanZhengGuoQi = 2; 
	private int SYWLOGIN = 3;

	/**
	 * Each call builds a new dialog and replaces the reference, so any earlier dialog can no
	 * longer be dismissed through this field.
	 */
	private void createDialog() {
		dialog = DialogPlus.newDialog(this)
				.setContentHolder(
						new ViewHolder(R.layout.logout_wait_layout))
				.setGravity(Gravity.CENTER).create();
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			if (message.what == AUTH_SUCCESS) {
				// dialog is never null here: run always sends BEGIN_SERVER, which creates the
				// dialog if needed, before weixinShouQuan can send AUTH_SUCCESS or AUTH_FAIL.
				dialog.dismiss();
				finishLoginUserActivity("wx_login"); 				
				Toast.makeText(LoginUserActivity.this,
						WeixinUser.Instance().getNickname() + "授权成功登录!",
						Toast.LENGTH_SHORT).show();
			} else if (message.what == AUTH_FAIL) {
				dialog.dismiss();
				Toast.makeText(LoginUserActivity.this, "授权登录失败!",
						Toast.LENGTH_SHORT).show();
			} else if (message.what == VALIDATE_TOKEN_SUCCESS) {
				finishLoginUserActivity("wx_login");
			} else if (message.what == VALIDATE_TOKEN_FAIL) {
				Toast.makeText(LoginUserActivity.this,
						WeixinUser.Instance().getNickname()
								+ "验证刷新认证登录失败,重新授权...", Toast.LENGTH_SHORT).show();
			} else if (message.what == BEGIN_WEIXIN) {
				createDialog();
				TextView infoView = (TextView) dialog
						.findViewById(R.id.info);
				infoView.setText("启动微信授权中...");
				dialog.show();
			} else if (message.what == BEGIN_SERVER) {
				// Reuses the dialog already opened by BEGIN_WEIXIN and only changes its text; if
				// there is none, it opens a new one.
				if (dialog == null) {
					createDialog();
					TextView infoView11 = (TextView) dialog
							.findViewById(R.id.info);
					infoView11.setText("微信用户连接服务器中...");
					dialog.show();
				} else {
					TextView infoView11 = (TextView) dialog
							.findViewById(R.id.info);
					infoView11.setText("微信用户连接服务器中...");
				}
			} else if (message.what == BEGIN_WEB) {
				createDialog();
				TextView infoView1 = (TextView) dialog
						.findViewById(R.id.info);
				infoView1.setText("系统用户登录中...");
				dialog.show();
			} else if (message.what == END_WEB) {
				dialog.dismiss();
			} else if (message.what == SYSTEM_USER_SUCCESS) {
				// BEGIN_WEB is always sent before systemUserLogin runs, so the dialog exists by
				// the time either result arrives.
				dialog.dismiss();
				Toast.makeText(LoginUserActivity.this,
						SYWUser.Instance().getUsername() + " 系统用户成功登录中!",
						Toast.LENGTH_SHORT).show();
				finishLoginUserActivity("syw_login");
			} else if (message.what == SYSTEM_USER_FAIL) {
				dialog.dismiss();
				Toast.makeText(LoginUserActivity.this, "系统用户登录失败!",
						Toast.LENGTH_SHORT).show();
			}
		}
	};

	private void finishLoginUserActivity(String from_tag) {
		
		Intent intent=new Intent();
		// "wx_login" or "syw_login" tells the caller which sign-in path succeeded.
		intent.putExtra("from", from_tag);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	     // Makes this activity, as a MyCatchException, the process-wide handler for uncaught
	     // exceptions on every thread, including WXLoginThread.
	     Thread.setDefaultUncaughtExceptionHandler(this);
		 
		L.l("======onCreate======");
		setContentView(R.layout.activity_login_user);
		
		// Set up the login form.
		usernameEditText = (EditText) findViewById(R.id.username);
		passwordEditText = (EditText) findViewById(R.id.password);
		loginButton = (Button) findViewById(R.id.login);
		weixinLoginButton =(Button) findViewById(R.id.weixinlogin);
		returnBackButton=(Button)findViewById(R.id.returnback);
		
		returnBackButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent();
				setResult(Activity.RESULT_CANCELED, intent);
				finish();
			}
		});
		
		api = WXAPIFactory.createWXAPI(this, "YOUR_WEIXIN_APP_ID", false);
		api.registerApp("YOUR_WEIXIN_APP_ID");

		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String username = usernameEditText.getText().toString();
				String password = passwordEditText.getText().toString();
				
				if(username!=null && password!=null)
				{
					// The MD5 digest of the username is the key used to encrypt the password; the
					// result is stored on the SYWUser singleton, which the thread then reads.
					String key = MD5.getMessageDigest(username.getBytes());
					SYWUser.Instance().setUserName(username)
							.setPassword(
									SecurityUtil.encrypt(password, key));
					new WXLoginThread(SYWUser.Instance(),
									SYWLOGIN).start();
				}
			}
		});

		weixinLoginButton.setOnClickListener( 
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						
						int wxSdkVersion = api.getWXAppSupportAPI();
						// The installed app's support API level must be at least
						// TIMELINE_SUPPORTED_VERSION; otherwise that level is shown in hex and no
						// request is sent.
						if (wxSdkVersion >= TIMELINE_SUPPORTED_VERSION) {
							SendAuth.Req req = new SendAuth.Req();
							req.scope = "snsapi_userinfo";
							req.state = "carjob_wx_login"; 
							// The wait dialog opens only when sendReq reports that the request was
							// dispatched.
							boolean tag = api.sendReq(req);

							L.l("============Tag:" + tag);
							if (tag) {
								L.l("=======1=====Tag:" + tag);
								sendHandlerMessage(BEGIN_WEIXIN);
							} else {
								L.l("======2======Tag:" + tag);
							}
						} else {
							Toast.makeText(
											LoginUserActivity.this,
											"wxSdkVersion = "
													+ Integer.toHexString(wxSdkVersion)
													+ "\n微信版本过低不支持,请更新微信",
											Toast.LENGTH_LONG).show();
						}
					}
				});

		// Static registration, so the separate WXEntryActivity can hand the authorisation code
		// back to this instance.
		WXEntryActivity.setWeixinInterface(this);
	}

	@Override
	public void onResume() {

		super.onResume();
		L.l("========onResume======");
	};

	@Override
	public void rebackCode(final String responseCode, final String code) {

		L.l("======begin===reback===" + code);

		// The query string carries the code returned by Weixin and MyConstance.MT_ID; the exchange
		// itself happens on the worker thread.
		String url = MyConstance.WEB_ACCESS_URL + "code=" + code
				+ "&mt_id=" + MyConstance.MT_ID;
	
		new WXLoginThread(url, FirstShouQuan).start();
	}

	/**
	 * Can be called from worker threads, because mHandler delivers each message on the main thread
	 * where it was created.
	 */
	private void sendHandlerMessage(int msg) {

		Message message = new Message();
		message.what = msg;
		mHandler.sendMessage(message);
	}

	/**
	 * Each constructor sets only the field its mode needs (url, user or sywUser) and leaves the
	 * others null, so tag must match the constructor used.
	 */
	private class WXLoginThread extends Thread {

		private String url;
		private WeixinUser user;
		private SYWUser sywUser;
		private int tag;

		public WXLoginThread(String WXurl, int tag) {
			url = WXurl;
			this.tag = tag;
		}

		public WXLoginThread(WeixinUser user, int tag) {
			this.user = user;
			this.tag = tag;
		}
		
		public WXLoginThread(SYWUser user, int tag) {
			this.sywUser = user;
			this.tag = tag;
		}

		public void run() {
			
			if (this.tag == FirstShouQuan) {
				sendHandlerMessage(BEGIN_SERVER);
				weixinShouQuan(url);
			} else if (this.tag == YanZhengGuoQi) {
				boolean tag = LoginUserManager.isUserValid(user);
				if (tag)
					sendHandlerMessage(VALIDATE_TOKEN_SUCCESS);
				else
					sendHandlerMessage(VALIDATE_TOKEN_FAIL);
			} else if (this.tag == SYWLOGIN) { 
				sendHandlerMessage(BEGIN_WEB);
				systemUserLogin(sywUser);
			}
		}
		
		private void systemUserLogin(SYWUser sywUser) {
			boolean tag = LoginUserManager.sywLogin(sywUser);
			if (tag) {
				// The success message goes out before the user string is saved, so the screen may
				// already be finishing while the save to preferences runs.
				sendHandlerMessage(SYSTEM_USER_SUCCESS);
				MyPreferenceUtil.setSYWUserLocal(LoginUserActivity.this,
						SYWUser.Instance().toString());	
			} else {
				sendHandlerMessage(SYSTEM_USER_FAIL);
			}
		}

		private void weixinShouQuan(String url) {
			boolean tag = LoginUserManager.firstGetUserInfo(url);

			if (tag) {
				sendHandlerMessage(AUTH_SUCCESS);
				// After posting success, the user is saved locally and then sent to the server,
				// still on this worker thread.
				MyPreferenceUtil.setWeixinUserLocal(
						LoginUserActivity.this, WeixinUser
								.Instance().toString());

				LoginUserManager
						.updateWeixinUserToServer(WeixinUser.Instance());
			} else {
				sendHandlerMessage(AUTH_FAIL);
			}
		}
	}
}
