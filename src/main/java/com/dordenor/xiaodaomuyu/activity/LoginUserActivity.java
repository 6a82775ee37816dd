/*
 * Signs a user in, either with a username and password against the app's own account service or
 * through Weixin authorization, and can also register a new account. Button handlers fill the
 * shared SYWUser singleton, or the rebackCode callback receives a Weixin code, and then a
 * WXLoginThread makes the blocking LoginUserManager call off the UI thread. The thread reports
 * progress and outcome only by posting message codes to mHandler, which runs on the main thread
 * and shows or updates the wait dialog and toasts. On success, mHandler returns RESULT_OK with a
 * "from" extra that names the login kind. Each path whose result branch dismisses the dialog first
 * posts a BEGIN code, and the handler runs messages in order, so the dialog exists when a result
 * branch dismisses it.
 */
package com.dordenor.xiaodaomuyu.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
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
import com.syvolin.utils.MyConstance;
import com.syvolin.utils.MyPreferenceUtil;
import com.syvolin.utils.SecurityUtil;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.ViewHolder;
import com.dordenor.xiaodaomuyu.R;
import com.dordenor.xiaodaomuyu.utils.L;
import com.dordenor.xiaodaomuyu.wxapi.WXEntryActivity;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import net.sourceforge.simcpux.MD5;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginUserActivity extends Activity implements WXEntryActivity.WeixinInterface {
    private Context mContext;

    // 首次授权
    private int FirstShouQuan = 1;
    /**
     * Together with FirstShouQuan, these are the worker tags that choose the branch in
     * WXLoginThread.run. They form a separate code space from the Handler message codes below, so
     * sharing the values 2 to 4 with some of those codes has no effect.
     */
    private int YanZhengGuoQi = 2;
    private int SYWLOGIN = 3;
    private int SYWREGISTER = 4;

    /**
     * Message codes for mHandler's what field. All thirteen values are distinct, which the
     * handler's if/else chain needs so that each code reaches exactly one branch.
     */
    private static final int END_WEB = 5;
    private static final int BEGIN_WEB = 6;
    private static final int VALIDATE_TOKEN_FAIL = 7;
    private static final int VALIDATE_TOKEN_SUCCESS = 8;
    private static final int AUTH_FAIL = 9;
    private static final int AUTH_SUCCESS = 10;
    private static final int BEGIN_SERVER = 11;
    private static final int BEGIN_WEIXIN = 2;
    private static final int SYSTEM_USER_SUCCESS = 4;
    private static final int SYSTEM_USER_FAIL = 3;
    private static final int SYSTEM_USER_REGISTER_SUCCESS = 20;
    private static final int SYSTEM_USER_REGISTER_FAIL = 21;
    private static final int BEGIN_REGISTER = 22;

    private EditText usernameEditText;
    private EditText passwordEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        L.title_white(this);
        setContentView(R.layout.activity_login_user);
        usernameEditText = (EditText) findViewById(R.id.username);
        passwordEditText = (EditText) findViewById(R.id.password);
        loginButton = (Button) findViewById(R.id.login);
        weixinLoginButton = (Button) findViewById(R.id.weixinlogin);
        registerButton = (Button) findViewById(R.id.register);

        // Backing out reports RESULT_CANCELED with an empty intent, so the caller can tell it
        // apart from the RESULT_OK sent by finishLoginUserActivity.
        returnBackButton = (Button) findViewById(R.id.returnback);
        returnBackButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                setResult(RESULT_CANCELED, intent);
                finish();
            }
        });

        // The API object is created and registered once here, with the same app id string passed
        // to both calls. The Weixin button below uses this instance to read the installed app's
        // support level and to send the auth request.
        api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", false);
        api.registerApp("YOUR_WX_APP_ID");

        loginButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                String username = usernameEditText.getText().toString();
                String password = passwordEditText.getText().toString();

                if (!(username == null || password == null)) {
                    // The typed password is not stored as is. It goes through
                    // SecurityUtil.encrypt, keyed with the MD5 digest string of the username, and
                    // the resulting fields on the SYWUser singleton are what the worker thread
                    // sends.
                    String md5_username = MD5.getMessageDigest(username
                            .getBytes());
                    SYWUser.Instance()
                            .setUserName(username)
                            .setPassword(
                                    SecurityUtil.encrypt(password,
                                            md5_username));

                    // 开始登陆
                    new WXLoginThread(SYWUser.Instance(), SYWLOGIN).start();
                }
            }
        });

        registerButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                String username = usernameEditText.getText().toString();
                String password = passwordEditText.getText().toString();

                // Registration builds the same encrypted credentials as login and also attaches
                // the AGENT_TAG manifest value. In the code here, the agent tag is sent only on
                // this path and in the Weixin authorization URL.
                if (!(username == null || password == null)) {
                    String md5_username = MD5.getMessageDigest(username
                            .getBytes());
                    SYWUser.Instance()
                            .setUserName(username)
                            .setPassword(
                                    SecurityUtil.encrypt(password, md5_username))
                            .setAgentTag(getAgentTag(LoginUserActivity.this));

                    // 开始注册
                    new WXLoginThread(SYWUser.Instance(), SYWREGISTER).start();

                }
            }
        });

        weixinLoginButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // getWXAppSupportAPI returns an int level that is compared directly with
                // TIMELINE_SUPPORTED_VERSION. Below that level, the toast prints the level in hex
                // so it can be read against the 0x21020001 constant.
                int wxSdkVersion = api.getWXAppSupportAPI();

                if (wxSdkVersion >= TIMELINE_SUPPORTED_VERSION) {
                    SendAuth.Req req = new SendAuth.Req();
                    req.scope = "snsapi_userinfo";
                    req.state = "carjob_wx_login";
                    // sendReq hands the request to the Weixin app, and the wait dialog is shown
                    // only when it returns true. The authorization code comes back later through
                    // rebackCode, not through this listener.
                    boolean tag = api.sendReq(req);
                    if (tag) {
                        sendHandlerMessage(BEGIN_WEIXIN);
                    }
                } else {
                    Toast.makeText(
                            LoginUserActivity.this,
                            "wxSdkVersion = "
                                    + Integer.toHexString(wxSdkVersion) + "\n"
                                    + getResources().getString(R.string.wechat_version_lower),
                            Toast.LENGTH_LONG).show();

                }

            }
        });

        // Registers this activity as the static receiver that WXEntryActivity calls with the
        // authorization result; this is the link through which rebackCode is reached.
        WXEntryActivity.setWeixinInterface(this);
    }

    /**
     * Reads the AGENT_TAG entry from the application's manifest meta-data. Any exception is
     * swallowed and the initial empty string is returned; this includes a null metaData bundle
     * when no meta-data is declared.
     */
    public String getAgentTag(Context mContext) {
        String agentTag = "";
        try {

            ApplicationInfo appInfo = mContext.getPackageManager()
                    .getApplicationInfo(LoginUserActivity.this.getPackageName(),
                            PackageManager.GET_META_DATA);
            agentTag = appInfo.metaData.getString("AGENT_TAG");

        } catch (Exception e) {

        }
        return agentTag;
    }

    @Override
    public void rebackCode(String responseCode, String code) {
        // Builds the server authorization URL from the Weixin code plus the fixed MT_ID, DEVICE
        // and agent tag, for example WEB_ACCESS_URL followed by
        // code=abc&mt_id=<MT_ID>&device=<DEVICE>&agent_tag=<tag>. The worker then runs the
        // FirstShouQuan branch with it.
        new WXLoginThread(MyConstance.WEB_ACCESS_URL + "code=" + code
                + "&mt_id=" + MyConstance.MT_ID + "&device=" + MyConstance.DEVICE + "&agent_tag=" + getAgentTag(),
                FirstShouQuan).start();
    }

    /**
     * Same manifest lookup as the Context overload, but uses mContext, which onCreate sets;
     * rebackCode uses this form.
     */
    public String getAgentTag() {
        String agentTag = "";
        try {

            ApplicationInfo appInfo = mContext.getPackageManager()
                    .getApplicationInfo(getPackageName(),
                            PackageManager.GET_META_DATA);
            agentTag = appInfo.metaData.getString("AGENT_TAG");

        } catch (Exception e) {

        }
        return agentTag;
    }

    private DialogPlus dialog;

    /**
     * Each constructor fills only the field its tag's branch reads: url for FirstShouQuan, user
     * for YanZhengGuoQi, and sywUser for SYWLOGIN and SYWREGISTER. A thread runs one request and
     * ends, and a tag that matches none of the branches makes run do nothing.
     */
    private class WXLoginThread extends Thread {
        private int tag;
        private String url;
        private WeixinUser user;
        private SYWUser sywUser;

        public WXLoginThread(String url, int tag) {
            this.url = url;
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

        @Override
        public void run() {
            // Runs on the worker thread. In branches that post a BEGIN code, it is posted before
            // the blocking call so the dialog is up while the call waits; every view change goes
            // through mHandler rather than being made here.
            if (tag == FirstShouQuan) {
                sendHandlerMessage(BEGIN_SERVER);
                weixinShouQuan(url);
            } else if (tag == YanZhengGuoQi) {
                boolean tag = LoginUserManager.isUserValid(user);
                if (tag) {
                    sendHandlerMessage(VALIDATE_TOKEN_SUCCESS);
                } else {
                    sendHandlerMessage(VALIDATE_TOKEN_FAIL);
                }

            } else if (tag == SYWLOGIN) {
                sendHandlerMessage(BEGIN_WEB);
                systemUserLogin(sywUser);
            } else if (tag == SYWREGISTER) {
                // 注册用户
                sendHandlerMessage(BEGIN_REGISTER);
                systemUserRegister(sywUser);
            }
        }

        /**
         * Expects a JSON body with an int status and a string data. A negative status means
         * failure and zero or more means success, and in both cases data is the text that gets
         * toasted; for example, {"status":-1,"data":"..."} gives SYSTEM_USER_REGISTER_FAIL. An
         * empty response is treated as a network failure and reported with a fixed local message.
         */
        private void systemUserRegister(SYWUser sywUser) {
            String res = LoginUserManager.sysRegister(sywUser);
            if (!"".equals(res)) {
                // 解析JSON
                try {
                    JSONObject json = new JSONObject(res);

                    int status = json.getInt("status");

                    Message message = new Message();
                    String data = json.getString("data");
                    message.obj = data;
                    if (status < 0) {
                        message.what = SYSTEM_USER_REGISTER_FAIL;
                        mHandler.sendMessage(message);
                    } else {
                        message.what = SYSTEM_USER_REGISTER_SUCCESS;
                        mHandler.sendMessage(message);
                    }

                } catch (JSONException e1) {
                    L.l(e1.toString());

                }
            } else {
                // 失败
                String data = "访问有错误，返回空!请查看网络.";
                Message message = new Message();
                message.what = SYSTEM_USER_REGISTER_FAIL;
                message.obj = data;
                mHandler.sendMessage(message);
            }
        }

        /**
         * On success, the result message is posted first, and then SYWUser.Instance() is saved to
         * preferences in its toString form, so the saved copy holds the state the login call left
         * in the singleton.
         */
        private void systemUserLogin(SYWUser sywUser) {
            boolean tag = LoginUserManager.sywLogin(sywUser);
            if (tag) {
                sendHandlerMessage(SYSTEM_USER_SUCCESS);
                MyPreferenceUtil.setSYWUserLocal(LoginUserActivity.this,
                        SYWUser.Instance().toString());
            } else {
                sendHandlerMessage(SYSTEM_USER_FAIL);
            }
        }

        /**
         * On success, WeixinUser.Instance() is saved locally and then sent to the server by
         * updateWeixinUserToServer. Both steps run on this worker thread after AUTH_SUCCESS has
         * already been posted.
         */
        private void weixinShouQuan(String url) {
            boolean tag = LoginUserManager.firstGetUserInfo(url);
            if (tag) {
                sendHandlerMessage(AUTH_SUCCESS);
                MyPreferenceUtil.setWeixinUserLocal(LoginUserActivity.this,
                        WeixinUser.Instance().toString());
                // 保存到服务器
                LoginUserManager.updateWeixinUserToServer(WeixinUser.Instance());
            } else {
                sendHandlerMessage(AUTH_FAIL);
            }
        }
    }

    /**
     * Builds a new centered wait dialog from logout_wait_layout and stores it in the field;
     * callers set its info text and show it.
     */
    private void createDialog() {
        dialog = DialogPlus.newDialog(this)
                .setContentHolder(new ViewHolder(R.layout.logout_wait_layout))
                .setGravity(Gravity.CENTER).create();

    }

    /**
     * Created as a field initializer while the activity is constructed on the main thread, so
     * handleMessage runs on the main thread and is the one place where worker results touch views.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(android.os.Message msg) {
            if (msg.what == AUTH_SUCCESS) {
                dialog.dismiss();
                finishLoginUserActivity("wx_login");
                Toast.makeText(
                        LoginUserActivity.this,
                        WeixinUser.Instance().getNickname()
                                + getResources().getString(R.string.auth_login_success),
                        Toast.LENGTH_SHORT).show();

            } else if (msg.what == AUTH_FAIL) {
                dialog.dismiss();
                Toast.makeText(LoginUserActivity.this, getResources().getString(R.string.auth_login_fail),
                        Toast.LENGTH_SHORT).show();
            } else if (msg.what == VALIDATE_TOKEN_SUCCESS) {
                finishLoginUserActivity("wx_login");

            } else if (msg.what == VALIDATE_TOKEN_FAIL) {
                Toast.makeText(
                        LoginUserActivity.this,
                        WeixinUser.Instance().getNickname()
                                + getResources().getString(R.string.refresh_token_fail),
                        Toast.LENGTH_SHORT).show();
            } else if (msg.what == BEGIN_WEIXIN) {
                createDialog();
                TextView t = (TextView) dialog.findViewById(R.id.info);
                t.setText(getResources().getString(R.string.start_wechat));
                dialog.show();

            } else if (msg.what == BEGIN_SERVER) {
                // On the Weixin path, BEGIN_WEIXIN has already created and shown a dialog, so only
                // its text changes here. A null dialog means none was created earlier, so one is
                // made and shown.
                if (dialog == null) {
                    createDialog();
                    TextView t = (TextView) dialog.findViewById(R.id.info);
                    t.setText(getResources().getString(R.string.wechat_user_link_server));
                    dialog.show();
                } else {

                    TextView t = (TextView) dialog.findViewById(R.id.info);
                    t.setText(getResources().getString(R.string.wechat_user_link_server));
                }
            } else if (msg.what == BEGIN_WEB) {
                createDialog();
                TextView t = (TextView) dialog.findViewById(R.id.info);
                t.setText(getResources().getString(R.string.system_user_logining));
                dialog.show();
            } else if (msg.what == BEGIN_REGISTER) {
                createDialog();
                TextView t = (TextView) dialog.findViewById(R.id.info);
                t.setText("注册新用户中...");
                dialog.show();
            } else if (msg.what == END_WEB) {
                dialog.dismiss();
            } else if (msg.what == SYSTEM_USER_SUCCESS) {
                dialog.dismiss();
                Toast.makeText(
                        LoginUserActivity.this,
                        SYWUser.Instance().getUsername()
                                + getResources().getString(R.string.system_user_login_success),
                        Toast.LENGTH_SHORT).show();

                finishLoginUserActivity("syw_login");

            } else if (msg.what == SYSTEM_USER_FAIL) {
                dialog.dismiss();
                Toast.makeText(
                        LoginUserActivity.this, getResources().getString(R.string.system_user_login_fail),
                        Toast.LENGTH_SHORT).show();
            } else if (msg.what == SYSTEM_USER_REGISTER_SUCCESS) {
                // Registration success only toasts the server's data text and keeps this screen
                // open, unlike login success, which finishes with RESULT_OK.
                dialog.dismiss();
                String info = (String) msg.obj;
                Toast.makeText(LoginUserActivity.this, info,
                        Toast.LENGTH_SHORT).show();
            } else if (msg.what == SYSTEM_USER_REGISTER_FAIL) {
                dialog.dismiss();
                String info = (String) msg.obj;
                Toast.makeText(LoginUserActivity.this, info,
                        Toast.LENGTH_SHORT).show();
            }

        }

    };

    // 该Activity对象结束时，通知结果
    private void finishLoginUserActivity(String from) {
        // The from extra is wx_login or syw_login, telling the caller which kind of account is now
        // signed in.
        Intent intent = new Intent();
        intent.putExtra("from", from);
        setResult(RESULT_OK, intent);
        finish();
    }

    private void sendHandlerMessage(int what) {
        // Posts a bare code with no payload. It can be called from the worker thread because
        // Handler.sendMessage queues the message for the handler's main-thread looper.
        Message message = new Message();
        message.what = what;
        mHandler.sendMessage(message);
    }

    private IWXAPI api;
    // 账号登录
    private Button loginButton;
    // 微信登录
    private Button weixinLoginButton;
    // 注册
    private Button registerButton;
    // LoginUserActivity的返回按钮
    private Button returnBackButton;
    // 微信SDK不低于553779201时，才支持微信登录
    private static final int TIMELINE_SUPPORTED_VERSION = 0x21020001;

}
