/*
 * Account screen that shows whether someone is logged in, with their name, avatar, group and VIP
 * period. It leads on to the login, VIP purchase, coin, promotion code, agent and red packet
 * screens. Worker threads for logout, token checking and avatar loading never touch views; they
 * post the int codes below to mHandler, which updates the UI on the main thread. updateUserLogin
 * is the single redraw, run on create, after a login or VIP purchase returns OK, after logout
 * succeeds and after a token is found expired. Login state lives in the LoginUserManager,
 * WeixinUser and SYWUser singletons, which this screen reads and clears.
 */
package com.dordenor.xiaodaomuyu.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.syvolin.manager.LoginUserManager;
import com.syvolin.model.GroupName;
import com.syvolin.model.SYWUser;
import com.syvolin.model.WeixinUser;
import com.syvolin.utils.L;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.ViewHolder;
import com.dordenor.xiaodaomuyu.R;
import com.dordenor.xiaodaomuyu.camera.view.AppQuitDialog;

public class AboutMeActivity extends Activity {
    private TextView userNameTextView;
    private ImageView userImgView;
    private TextView userGroupTextView;
    private TextView userCoinTextView;
    private TextView userPromoteTextView;
    private TextView timeTextView;
    private Button backButton;
    private Button agentUser;
    private Button openRedpacket;
    private Button exitLogin;
    private Button login;
    private Button buyVIP;
    /**
     * Holds whichever AppQuitDialog was opened last, the logout confirmation or the user info; the
     * button handlers dismiss it and set it back to null.
     */
    private Dialog dialog = null;
    /**
     * DialogPlus built by createDialog, used as the logout wait dialog and for the first WeChat
     * login notice; it is replaced each time createDialog runs.
     */
    private DialogPlus mdialog;
    /**
     * Codes posted to mHandler by worker threads and by updateUserLogin; each value must stay
     * distinct because handleMessage tells them apart by what alone.
     */
    private static final int BEGIN_LOGINOUT = 1;
    private static final int END_LOGINOUT = 2;
    private static final int SUCCESS_LOGOUT=3;
    private static final int FAIL_LOGOUT=4;
    private static final int UPADATE_TITLE_IMG = 5;
    private static final int FIRST_WEINXIN_LOGIN = 6;
    private static final int FRESH_WEB_TOKEN = 7;

    /**
     * Request codes for the login and VIP purchase screens, matched in onActivityResult to decide
     * when to redraw.
     */
    public static final int REQUEST_FROM_ABOUT = 1;
    public static final int REQUEST_FROM_BUY_VIP = 22;
    /**
     * Last "from" extra returned by the login screen.
     */
    private String fromActivity="";
    /**
     * Created while the activity is built on the main thread, so the default constructor binds it
     * to the main looper and every branch below may touch views.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Each logout start builds a fresh wait dialog before showing it.
            if (msg.what == BEGIN_LOGINOUT) {
                createDialog();
                mdialog.show();

            } else if(msg.what == FRESH_WEB_TOKEN){
                Toast.makeText(AboutMeActivity.this,"当前用户登录过期，请重新登录!",
                        Toast.LENGTH_LONG).show();
                updateUserLogin();
            }
            else if (msg.what == END_LOGINOUT) {

                // Sent last by the same logout thread, after BEGIN_LOGINOUT; messages from one
                // thread are handled in order, so mdialog has already been created here.
                mdialog.dismiss();
            } else if (msg.what==SUCCESS_LOGOUT) {
                // Both stored users are cleared before the redraw so updateUserLogin reads the
                // cleared state.
                clearUserInfo();
                updateUserLogin();
                Toast.makeText(AboutMeActivity.this,"退出登录成功!",
                        Toast.LENGTH_SHORT).show();
            }else if (msg.what==FAIL_LOGOUT) {
                Toast.makeText(AboutMeActivity.this,"退出登录失败!",
                        Toast.LENGTH_LONG).show();
            }else if(msg.what==UPADATE_TITLE_IMG){
                // Avatar bitmap fetched by the worker started in updateUserLogin.
                Bitmap bitmap=(Bitmap)msg.obj;
                userImgView.setImageBitmap(bitmap);
            }else if(msg.what == FIRST_WEINXIN_LOGIN){
                // Goes on only when no DialogPlus exists yet in this activity. The notice is
                // therefore tried at most once per instance, and it is skipped entirely if a
                // logout dialog was made first.
                if(mdialog!=null)
                    return;
                createDialog();
                if(mdialog.isShowing())
                    return;
                // The generated account and password are shown only while the WeChat user still
                // has a password stored.
                if(WeixinUser.Instance().getPassword() != null){
                    mdialog.show();
                    TextView infoTextView = (TextView) mdialog.findViewById(R.id.info);
                    infoTextView.setTextColor(Color.RED);
                    infoTextView.setTextSize(14);
                    infoTextView.setText("首次微信授权登录,请牢记自动生成的系统帐号。重新登录此内容不再显示。\n\n用户:"+WeixinUser.Instance().getUsername()+"\n密码:"+WeixinUser.Instance().getPassword());
                }
            }
        }
    };

    /**
     * Builds, but does not show, a centered dialog from logout_wait_layout; callers call show
     * themselves.
     */
    private void createDialog() {
        mdialog = DialogPlus.newDialog(this)
                .setContentHolder(new ViewHolder(R.layout.logout_wait_layout))
                .setGravity(Gravity.CENTER)
                .create();

    }
    /**
     * 在后台线程中退出登录
     */
    public void startLogoutThread() {
        // The logout call runs off the main thread. The order BEGIN, then SUCCESS or FAIL, then
        // END means the wait dialog opens first and closes after the outcome toast.
        Thread mapThread = new Thread(new Runnable() {

            @Override
            public void run() {
                mHandler.sendEmptyMessage(BEGIN_LOGINOUT);
                boolean isSuccessLogout=false;
                // Needs a logged-in user, since the token and user name come from getLogingUser;
                // the exit button is visible only in the logged-in layout.
                isSuccessLogout= LoginUserManager.loginOut(LoginUserManager.getLogingUser().getWebToken(), LoginUserManager.getLogingUser().getUsername());
                if(isSuccessLogout) {
                    mHandler.sendEmptyMessage(SUCCESS_LOGOUT);
                }else{
                    mHandler.sendEmptyMessage(FAIL_LOGOUT);
                }
                mHandler.sendEmptyMessage(END_LOGINOUT);

            }
        });
        mapThread.start();
    }
    /**
     * Clears both the WeChat and the own-account singletons, whichever of them was logged in.
     */
    private void clearUserInfo(){
        WeixinUser.Instance().clear(this);
        SYWUser.Instance().clear(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_me);
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        backButton = (Button) findViewById(R.id.back_aboutme);
        backButton.setOnClickListener(new MyClickListener());
        openRedpacket = (Button)findViewById(R.id.red_packet);
        userNameTextView = (TextView) findViewById(R.id.user_name);
        userImgView = (ImageView) findViewById(R.id.user_img);
        userGroupTextView = (TextView) findViewById(R.id.user_group);
        userCoinTextView = (TextView)findViewById(R.id.user_coin);
        timeTextView = (TextView)findViewById(R.id.vip_time);
        userPromoteTextView = (TextView)findViewById(R.id.user_promote);
        agentUser = (Button) findViewById(R.id.agent_user);
        exitLogin = (Button)findViewById(R.id.exit_login);
        login=(Button)findViewById(R.id.login);
        buyVIP=(Button)findViewById(R.id.buy_vip);
        // setFlags replaces all paint flags, so antialiasing has to be switched back on
        // afterwards; the coin and promote views use the same pair of calls.
        userNameTextView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        userNameTextView.getPaint().setAntiAlias(true);
        userNameTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The user counts as logged in when either singleton has a web token. Otherwise
                // the login screen opens with REQUEST_FROM_ABOUT, so a successful return redraws
                // this screen.
                if(WeixinUser.Instance().getWebToken()==null && SYWUser.Instance().getWebToken()==null){
                    Toast.makeText(AboutMeActivity.this, "请先登录,才能显示信息.", Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(AboutMeActivity.this,LoginUserActivity.class);
                    startActivityForResult(intent, REQUEST_FROM_ABOUT);
                }else{
                    showUserInfoDialog();
                }
            }
        });
        userCoinTextView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        userCoinTextView.getPaint().setAntiAlias(true);
        userCoinTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AboutMeActivity.this,UserCoinActivity.class);
                startActivity(intent);
            }
        });
        agentUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AboutMeActivity.this,AgentActivity.class);
                startActivity(intent);
            }
        });
        userPromoteTextView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        userPromoteTextView.getPaint().setAntiAlias(true);
        userPromoteTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AboutMeActivity.this,PromoteCodesActivity.class);
                startActivity(intent);
            }
        });
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AboutMeActivity.this,LoginUserActivity.class);
                startActivityForResult(intent, REQUEST_FROM_ABOUT);
            }
        });
        exitLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLogoutDialog();
            }
        });
        buyVIP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AboutMeActivity.this, BuyVipActivity.class);

                startActivityForResult(intent, REQUEST_FROM_BUY_VIP);
            }
        });
        openRedpacket.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same either-token test as the user name view, but it only shows a toast instead
                // of opening the login screen.
                if(WeixinUser.Instance().getWebToken()==null && SYWUser.Instance().getWebToken()==null){
                    Toast.makeText(AboutMeActivity.this, "请先登录,才能领取红包!", Toast.LENGTH_SHORT).show();
                }else {
                    Intent intent = new Intent(AboutMeActivity.this, RedpacketActivity.class);
                    startActivity(intent);
                }
            }
        });
        // The layout is drawn from the stored login first. The token is then verified in the
        // background, which redraws through FRESH_WEB_TOKEN if it was rejected.
        updateUserLogin();
        checkWebTokenValid();
    }
    /**
     * Does nothing unless someone is logged in. When LoginUserManager reports the token invalid,
     * the logged-in user is cleared on the worker and the UI change is left to the handler.
     */
    public void checkWebTokenValid(){
        Thread checkThread = new Thread(new Runnable() {
            @Override
            public void run() {
                if(LoginUserManager.isLogin() && (! LoginUserManager.checkWebTokenValid(AboutMeActivity.this,LoginUserManager.getLogingUser().getUsername(),LoginUserManager.getLogingUser().getWebToken()))){
                    LoginUserManager.getLogingUser().clear(AboutMeActivity.this);
                    AboutMeActivity.this.mHandler.sendEmptyMessage(FRESH_WEB_TOKEN);
                }
            }
        });
        checkThread.start();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A login result redraws only when it is OK, carries data and has a "from" extra of
        // wx_login or syw_login in any letter case. Other values and cancels change nothing beyond
        // a log line.
        if( requestCode == REQUEST_FROM_ABOUT){
            if(resultCode ==RESULT_OK)
            {
                if(data!=null)
                {
                    fromActivity=data.getStringExtra("from");
                    if("wx_login".equalsIgnoreCase(fromActivity)){
                        updateUserLogin();
                    }else if("syw_login".equalsIgnoreCase(fromActivity)){
                        updateUserLogin();
                    }
                }
            }
            else if(resultCode ==RESULT_CANCELED)
            {
                L.l("=======CANCEL=====");
            }
        }else if(requestCode == REQUEST_FROM_BUY_VIP){
            if(resultCode ==RESULT_OK)
            {
                updateUserLogin();
            }
            else if(resultCode ==RESULT_CANCELED)
            {
                L.l("=======CANCEL=====");
            }
        }
    }

    private void updateUserLogin(){
        // loginTag ends as 1 when logged in and 0 otherwise, choosing between the two layouts
        // below.
        int loginTag=0;
        if(LoginUserManager.isLogin()){
            loginTag+=1;
        }
        if(1==loginTag)
        {
            login.setVisibility(View.GONE);
            if(LoginUserManager.getLogingUser() instanceof WeixinUser){
                userNameTextView.setText(WeixinUser.Instance().getNickname());
            }else
            {
                userNameTextView.setText(SYWUser.Instance().getUsername());
            }
            userGroupTextView.setVisibility(View.VISIBLE);
            timeTextView.setVisibility(View.VISIBLE);
            exitLogin.setVisibility(View.VISIBLE);
            buyVIP.setVisibility(View.VISIBLE);
            agentUser.setVisibility(View.VISIBLE);
            userCoinTextView.setVisibility(View.VISIBLE);
            userPromoteTextView.setVisibility(View.VISIBLE);
            // Group id 9 is treated as VIP and gets the renew label; every other id gets the buy
            // label.
            String userText = (LoginUserManager.getLogingUser().getGroupId()==9)?"已是VIP,点我续费":getResources().getString(R.string.buy_vip);
            buyVIP.setText(userText);
            // For a WeChat user the avatar is fetched on a worker and posted back only if not
            // null, and the first-login notice is requested. updateUserGroup then runs with the
            // WeChat singleton and, on the next line, again with the logged-in user.
            if(LoginUserManager.getLogingUser() instanceof WeixinUser){
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Bitmap bitmap = WeixinUser.Instance().getHeadImgBitmap();
                         if(bitmap!=null){
                             Message message = new Message();
                             message.obj = bitmap;
                             message .what = UPADATE_TITLE_IMG;
                             mHandler.sendMessage(message);
                         }
                    }
                }).start();
                mHandler.sendEmptyMessage(FIRST_WEINXIN_LOGIN);
                updateUserGroup(WeixinUser.Instance());
            }
              updateUserGroup(LoginUserManager.getLogingUser());
    }else {
            // Logged-out layout: among the actions only the login button stays, the name reads 未登录
            // and the avatar goes back to the default drawable.
            login.setVisibility(View.VISIBLE);
            userCoinTextView.setVisibility(View.GONE);
            userPromoteTextView.setVisibility(View.GONE);
            agentUser.setVisibility(View.GONE);
            userNameTextView.setText("未登录");
            userImgView.setImageResource(R.drawable.user_title_bg);
            userGroupTextView.setVisibility(View.GONE);
            timeTextView.setVisibility(View.GONE);
            exitLogin.setVisibility(View.GONE);
            buyVIP.setVisibility(View.GONE);
        }

    }
    /**
     * The group name is looked up by the id in string form, so id 9 uses key "9". updateUserLogin
     * has just made the time view visible, so the non-VIP branch must hide it again here; for VIP
     * the period reads fromTime--endTime in red.
     */
    private void updateUserGroup(SYWUser user){
    	userGroupTextView.setText(GroupName.groupNames.get(""+user.getGroupId()));
    	userGroupTextView.setTextColor(Color.RED);
        if(user.getGroupId()==9)
        {
            userGroupTextView.setTextColor(Color.RED);
            timeTextView.setText(user.getFromTime()+"--"+user.getEndTime());
            timeTextView.setTextColor(Color.RED);
        }
        else{
            userGroupTextView.setTextColor(Color.BLACK);
            timeTextView.setVisibility(View.GONE);

        }
    }

    /**
     * Builds the info dialog text: a WeChat user gets account, nickname and sex lines, and any
     * other user only the account line. Requires a logged-in user.
     */
    public String getUserInfo(){
        StringBuffer sb = new StringBuffer();
        if(LoginUserManager.getLogingUser() instanceof WeixinUser){
            sb.append("账号:"+LoginUserManager.getLogingUser().getUsername()+"\n"+
                    "昵称:"+ ((WeixinUser)LoginUserManager.getLogingUser()).getNickname()+"\n"+
                    "性别:"+ ((WeixinUser)LoginUserManager.getLogingUser()).getSex(false)+"\n"
            );
        }else {
            sb.append("账号:"+ LoginUserManager.getLogingUser().getUsername()+"\n");
        }
        return sb.toString();
    }
    /**
     * The builder's back button is labelled 确定 and starts logout, while its confirm button is
     * labelled 取消 and only closes. Both buttons dismiss and clear the dialog field first.
     */
    protected void showLogoutDialog() {
        AppQuitDialog.Builder myBuilder = new AppQuitDialog.Builder(this);
        myBuilder.setTitle(getResources().getString(R.string.dialog_title));
        myBuilder.setMessage("是否退出登录?");
        myBuilder.setBackButton("确定",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        if(dialog!=null&&dialog.isShowing()){
                            dialog.dismiss();
                            dialog=null;
                        }
                        startLogoutThread();
                    }
                });
        myBuilder.setConfirmButton("取消",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        if(dialog!=null&&dialog.isShowing()){
                            dialog.dismiss();
                            dialog=null;
                        }
                    }

                });
        dialog = myBuilder.create();
        dialog.show();
    }
    
    /**
     * Shows getUserInfo in the same dialog style, with a single 取消 button that closes it.
     */
    protected void showUserInfoDialog() {
        AppQuitDialog.Builder myBuilder = new AppQuitDialog.Builder(this);
        myBuilder.setTitle(getResources().getString(R.string.dialog_title));
        myBuilder.setMessage(getUserInfo());
        myBuilder.setBackButton("取消",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        if(dialog!=null&&dialog.isShowing()){
                            dialog.dismiss();
                            dialog=null;
                        }
                    }
                });
        dialog = myBuilder.create();
        dialog.show();
    }

    /**
     * Handles only the back button, which closes the screen.
     */
    class MyClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.back_aboutme) {
                AboutMeActivity.this.finish();
            }
        }
    }
}
