/*
 * Shows the logged-in user's coin balance and runs a two-step withdrawal. Every server call runs
 * on a new thread and reports back through mHandler with the BEGIN to DRAW_END codes, so the
 * handler's UI updates run on the main thread. For the balance, startPostData fetches into the
 * result field, and END then calls updateInfoText. For a withdrawal, the draw button runs
 * getPrePayAdjust, and a passing CAN_DRAW_END opens showPayDialog. Confirming there calls
 * startPostCustomerDrawData, and a successful DRAW_END dismisses the dialog and refetches the
 * balance. Help links fill a shared help panel, and an OK result from the buy screen triggers a
 * refresh.
 */
package com.dordenor.xiaodaomuyu.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syvolin.manager.CoinManager;
import com.syvolin.manager.LoginUserManager;
import com.syvolin.model.Coin;
import com.syvolin.model.WeixinUser;
import com.syvolin.utils.MyConstance;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.ViewHolder;
import com.dordenor.xiaodaomuyu.R;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class UserCoinActivity extends Activity{
    /**
     * Request code for the buy-coin screen. onActivityResult refreshes only for this code.
     */
    public static final int FROM_USER_COIN = 1;

    /**
     * Message codes for mHandler, distinct from 0 to 5. Each pair marks the begin and end of the
     * balance fetch, the withdrawal precheck and the withdrawal itself.
     */
    private static int BEGIN = 0;
    private static int END = 1;
    private static int CAN_DRAW_BEGIN = 2;
    private static int CAN_DRAW_END = 3;

    private static int DRAW_BEGIN = 4;
    private static int DRAW_END = 5;

    private TextView totalScoreTextView;
    private TextView totalMoneyTextView;
    private TextView updateTimeTextView;
    private ProgressBar downloadingProgressBar;
    /**
     * Belongs to the current withdrawal dialog and is reassigned each time showPayDialog rebuilds
     * it. It is null until the dialog has been shown once.
     */
    private ProgressBar loadingPayCustomerProgressBar;
    private Button buyCoinButton;
    private RelativeLayout moneyDetailRelativeLayout;
    private RelativeLayout drawDetailRelativeLayout;
    /**
     * Written by the startPostData worker thread and read by updateInfoText after END. It is null
     * until the first fetch completes.
     */
    private Coin result = null;
    private Button backButton;
    /**
     * Replaced by every createDialog call, so the handler always refers to the most recently built
     * dialog.
     */
    private DialogPlus dialog;

    private TextView use_of_coinTextView;
    private TextView how_get_coinTextView;
    private LinearLayout helpLinearLayout;

    private TextView helpInfoTextView;

    private TextView howMakeMoneyTextView;
    private  TextView howDrawMoneyTextView;

    private Button drawMoneyButton;

    /**
     * Builds a new dialog from pre_draw_dialog on each call rather than reusing one, so each
     * withdrawal attempt gets a new view tree.
     */
    private void createDialog(){
        dialog = DialogPlus.newDialog(UserCoinActivity.this)
                .setContentHolder(new ViewHolder(R.layout.pre_draw_dialog))
                .setGravity(Gravity.CENTER)
                .create();
    }

    /**
     * Runs only after a passing precheck. It wires the new dialog's views before showing it, and
     * the progress bar it stores is the one DRAW_BEGIN and DRAW_END toggle.
     */
    private void showPayDialog(){
        createDialog();
        Button cancel = (Button)dialog.findViewById(R.id.dialog_back);
        Button sure = (Button)dialog.findViewById(R.id.dialog_confirm);
        loadingPayCustomerProgressBar = (ProgressBar)dialog.findViewById(R.id.loading_pay_customer_progress);
        final EditText money = (EditText)dialog.findViewById(R.id.money);
        final EditText real_name = (EditText)dialog.findViewById(R.id.real_name);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               String total_money = money.getText().toString();
               String name = real_name.getText().toString();
                // Checks run in order: amount, name, login, then login type. Only the first
                // failing check shows a toast.
                if(total_money == null || total_money.isEmpty()){
                    Toast.makeText(UserCoinActivity.this, "金额必须输入!", Toast.LENGTH_SHORT).show();
                }else if(name == null || name.isEmpty()){
                    Toast.makeText(UserCoinActivity.this, "真名必须输入!", Toast.LENGTH_SHORT).show();
                }else{
                   if(!LoginUserManager.isLogin()){
                       Toast.makeText(UserCoinActivity.this,"请先登录!",Toast.LENGTH_SHORT).show();
                   }else if(!(LoginUserManager.getLogingUser() instanceof WeixinUser)){
                       Toast.makeText(UserCoinActivity.this,"微信用户登录才能提款!",Toast.LENGTH_SHORT).show();
                   }else{
                       // Disables confirm until DRAW_END re-enables it, so a second submission
                       // cannot start while the request is in flight.
                       view.setEnabled(false);
                       startPostCustomerDrawData(total_money,name);
                   }
                }
            }
        });
        dialog.show();
    }

    /**
     * 更新界面信息
     */
    private void updateInfoText(){
        // A null result leaves the previous texts in place.
        if(result != null){
            totalScoreTextView.setText(result.totalScore);
            totalMoneyTextView.setText(result.totalMoney);
            updateTimeTextView.setText(changeTime(result.updateTime));
        }
    }

    /**
     * 时间戳转时间格式
     */
    private String changeTime(String in){
        // Expects Unix seconds as a decimal string, and new Long throws NumberFormatException for
        // non-numeric input. Multiplying by 1000 gives the milliseconds Date expects; for example,
        // "60" becomes 60000 ms.
        long lt = new Long(in);
        Date date = new Date(lt*1000);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        return sdf.format(date);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_coin);

        totalScoreTextView = (TextView)findViewById(R.id.total_score);
        totalMoneyTextView = (TextView)findViewById(R.id.total_money);
        updateTimeTextView = (TextView)findViewById(R.id.update_time);
        downloadingProgressBar = (ProgressBar)findViewById(R.id.loading_coin_progress);
        use_of_coinTextView = (TextView)findViewById(R.id.use_of_coin);
        how_get_coinTextView = (TextView)findViewById(R.id.how_get_coin);
        helpLinearLayout = (LinearLayout)findViewById(R.id.help_layout);
        buyCoinButton = (Button)findViewById(R.id.buy_coin);
        moneyDetailRelativeLayout = (RelativeLayout)findViewById(R.id.money_detail);
        drawDetailRelativeLayout  = (RelativeLayout)findViewById(R.id.draw_detail);
        howMakeMoneyTextView = (TextView)findViewById(R.id.how_make_money);
        howDrawMoneyTextView = (TextView)findViewById(R.id.how_use_money);

        backButton = (Button)findViewById(R.id.back_coin);
        drawMoneyButton = (Button)findViewById(R.id.draw_money);

        helpInfoTextView = (TextView)findViewById(R.id.help_info);

        // Each view gets its own MyListener instance. The class holds no state, so all instances
        // behave alike and dispatch by view id.
        use_of_coinTextView.setOnClickListener(new MyListener());
        how_get_coinTextView.setOnClickListener(new MyListener());
        buyCoinButton.setOnClickListener(new MyListener());
        drawMoneyButton.setOnClickListener(new MyListener());
        moneyDetailRelativeLayout.setOnClickListener(new MyListener());
        drawDetailRelativeLayout.setOnClickListener(new MyListener());
        howMakeMoneyTextView.setOnClickListener(new MyListener());
        howDrawMoneyTextView.setOnClickListener(new MyListener());

        // The help panel starts hidden and is shown by any of the four help links.
        helpLinearLayout.setVisibility(View.GONE);

        // setFlags replaces the whole flag set with underline alone, which is why anti-aliasing is
        // turned back on right after.
        use_of_coinTextView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        use_of_coinTextView.getPaint().setAntiAlias(true);

        how_get_coinTextView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        how_get_coinTextView.getPaint().setAntiAlias(true);

        howMakeMoneyTextView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        howMakeMoneyTextView.getPaint().setAntiAlias(true);

        howDrawMoneyTextView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        howDrawMoneyTextView.getPaint().setAntiAlias(true);


        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               finish();
            }
        });

        // Initial balance fetch. It does nothing if no user is logged in.
        startPostData();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Refreshes only when the buy screen returned RESULT_OK with a non-null intent. A plain
        // back press yields RESULT_CANCELED and no refresh.
        if(data != null && resultCode == RESULT_OK){
            if (requestCode == FROM_USER_COIN) {
                startPostData();
            }
        }
    }

    public void startPostData(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                // When logged out, no message is sent, so neither the progress bar nor the texts
                // change.
                if(LoginUserManager.isLogin()){
                    mHandler.sendEmptyMessage(BEGIN);
                    // Runs on the worker thread, and result is assigned before END is posted, so
                    // the handler reads the new value.
                    result = CoinManager.getCoinInfo(LoginUserManager.getLogingUser().getUsername(), LoginUserManager.getLogingUser().getWebToken());
                    mHandler.sendEmptyMessage(END);
                }
            }
        }).start();
    }

    /**
     * 提款
     */
    public void startPostCustomerDrawData(final String money, final String real_name){
        new Thread(new Runnable() {
            @Override
            public void run() {
                if(LoginUserManager.isLogin()){
                    mHandler.sendEmptyMessage(DRAW_BEGIN);
                    // The cast relies on the confirm listener having checked that the logged-in
                    // user is a WeixinUser.
                    WeixinUser weixinUser = (WeixinUser)LoginUserManager.getLogingUser();
                    String result = CoinManager.payCustomerOder(weixinUser.getUsername(),weixinUser.getWebToken(),
                            MyConstance.MT_ID,weixinUser.getOpenid(),MyConstance.PAY_METHOD,money,real_name);
                    // The raw server reply travels in message.obj to the DRAW_END case.
                    Message message = new Message();
                    message.obj = result;
                    message.what = DRAW_END;
                    mHandler.sendMessage(message);
                }
            }
        }).start();
    }

    /**
     * Parses a JSON reply with an int return_code and a string data, where code 1 means success.
     * data is toasted in both cases. Malformed JSON or a missing key shows a generic toast and
     * returns false.
     */
    private boolean parserPayCustomer(String result){
        boolean flag = true;
        try{
            JSONObject object = new JSONObject(result);
            int status = object.getInt("return_code");
            if(status == 1){
                String data = object.getString("data");
                Toast.makeText(this,data,Toast.LENGTH_SHORT).show();
            }else{
                String data = object.getString("data");
                Toast.makeText(this,data,Toast.LENGTH_SHORT).show();
                flag = false;
            }
        }catch (JSONException e){
            Toast.makeText(this, "访问出现异常!", Toast.LENGTH_SHORT).show();
            flag = false;
        }
        return flag;
    }

    class MyListener implements View.OnClickListener{
        @Override
        public void onClick(View view) {
            // The four help links share one panel and only swap its text. The other ids open other
            // screens, except draw_money, which starts the withdrawal precheck.
            if(view.getId() == R.id.use_of_coin){
                  helpLinearLayout.setVisibility(View.VISIBLE);
                  helpInfoTextView.setText(UserCoinActivity.this.getResources().getString(R.string.use_of_coin));
            }else if(view.getId() == R.id.how_get_coin){
                helpLinearLayout.setVisibility(View.VISIBLE);
                helpInfoTextView.setText(UserCoinActivity.this.getResources().getString(R.string.how_get_coin));
            }else if(view.getId() == R.id.how_make_money){
               helpLinearLayout.setVisibility(View.VISIBLE);
               helpInfoTextView.setText(UserCoinActivity.this.getResources().getString(R.string.how_make_money));
            }else if(view.getId() == R.id.how_use_money){
                helpLinearLayout.setVisibility(View.VISIBLE);
                helpInfoTextView.setText(UserCoinActivity.this.getResources().getString(R.string.how_use_money));
            }else if(view.getId() == R.id.buy_coin){
                Intent intent = new Intent(UserCoinActivity.this,BuyCoinActivity.class);
                // Started for a result, so a successful purchase can trigger a balance refresh in
                // onActivityResult.
                startActivityForResult(intent, FROM_USER_COIN);
            }else if(view.getId() == R.id.draw_money){
                getPrePayAdjust();
            }else if(view.getId() == R.id.money_detail){
                Intent intent = new Intent(UserCoinActivity.this,MoneyDetailActivity.class);
                startActivity(intent);
            }else if(view.getId() == R.id.draw_detail){
                Intent intent = new Intent(UserCoinActivity.this,DrawDetailActivity.class);
                startActivity(intent);
            }
        }
    }

    /**
     * 获得是否可以提款
     */
    public void getPrePayAdjust(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                if(LoginUserManager.isLogin()){
                  mHandler.sendEmptyMessage(CAN_DRAW_BEGIN);
                  String result = CoinManager.getPrepayAdjust(LoginUserManager.getLogingUser().getUsername(),
                          LoginUserManager.getLogingUser().getWebToken(),0);
                  Message msg = new Message();
                  msg.obj = result;
                  msg.what = CAN_DRAW_END;
                  mHandler.sendMessage(msg);
                }
            }
        }).start();
    }

    /**
     * Same reply format as parserPayCustomer, but silent on success: it toasts data only when
     * return_code is not 1.
     */
    private boolean parserCanPreAdjustResult(String result){
        boolean flag = true;
        try{
            JSONObject object = new JSONObject(result);
            int status = object.getInt("return_code");
            if(status != 1){
                String Info = object.getString("data");
                Toast.makeText(this,Info,Toast.LENGTH_SHORT).show();
                flag = false;
            }
        }catch (JSONException e){
            Toast.makeText(this,"访问出现异常!",Toast.LENGTH_SHORT).show();
            flag = false;
        }
        return flag;
    }

    /**
     * Created while the activity is constructed on the main thread, so every case below runs there
     * and may touch views.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            if(message.what == BEGIN){
                downloadingProgressBar.setVisibility(View.VISIBLE);
            }else if(message.what == END){
                downloadingProgressBar.setVisibility(View.GONE);
                updateInfoText();
            }else if(message.what == CAN_DRAW_BEGIN){
                // The precheck uses the balance progress bar, because the withdrawal dialog does
                // not exist yet at this point.
                downloadingProgressBar.setVisibility(View.VISIBLE);
            }else if(message.what == CAN_DRAW_END){
                downloadingProgressBar.setVisibility(View.GONE);
                String result = (String)message.obj;
                if(result != ""){
                    if(parserCanPreAdjustResult(result)){
                      showPayDialog();
                    }
                }
            }else if(message.what == DRAW_BEGIN){
                // Needs showPayDialog to have run first. DRAW_BEGIN is sent only by
                // startPostCustomerDrawData, which the shown code calls from the dialog's confirm
                // listener.
                loadingPayCustomerProgressBar.setVisibility(View.VISIBLE);
            }else if(message.what == DRAW_END){
                loadingPayCustomerProgressBar.setVisibility(View.INVISIBLE);
                // Re-enables the confirm button that was disabled on submit, whatever the outcome,
                // so a failed withdrawal can be retried.
                dialog.findViewById(R.id.dialog_confirm).setEnabled(true);
                String result = (String)message.obj;
                if(result != ""){
                    // On success the dialog closes and the balance is fetched again to reflect the
                    // withdrawal.
                    if(parserPayCustomer(result)){
                        if(dialog != null){
                            dialog.dismiss();
                        }
                        startPostData();
                    }
                }
            }
        }
    };
}
