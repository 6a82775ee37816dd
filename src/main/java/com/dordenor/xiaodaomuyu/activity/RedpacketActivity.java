/*
 * Fetches today's red packet from the server on a background thread and shows it in a dialog that
 * can't be cancelled. Opening the packet sends a second request and hands the raw reply to
 * RedpacketDetailActivity. Both worker threads pick credentials the same way and post their raw
 * string result to mHandler, which parses it on the main thread. The entity field is shared state:
 * showDialog stores the packet that openPreRedpacket later reads, so a fetch must succeed before
 * an open can be sent.
 */
package com.dordenor.xiaodaomuyu.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.syvolin.manager.RedpacketManager;
import com.syvolin.model.SYWUser;
import com.syvolin.model.WeixinUser;
import com.dordenor.xiaodaomuyu.R;
import com.dordenor.xiaodaomuyu.ui.view.CustomDialog;
import com.dordenor.xiaodaomuyu.ui.view.OnRedPacketDialogClickListener;
import com.dordenor.xiaodaomuyu.ui.view.RedPacketEntity;
import com.dordenor.xiaodaomuyu.ui.view.RedPacketViewHolder;
import com.dordenor.xiaodaomuyu.utils.L;

import org.json.JSONException;
import org.json.JSONObject;

public class RedpacketActivity extends Activity {
    /**
     * Message codes that mHandler switches on; each background request tags its reply with one of
     * them.
     */
    public static final int PRE_REDPACKET_DATA = 1;
    public static final int OPEN_PRE_REDPACKET = 2;
    Button redpacketShowButton;
    Button openTodayRedpacketButton;
    Button myRedpacketButton;

    private CustomDialog mRedPacketDialog;
    /**
     * Packet last stored by showDialog; openPreRedpacket reads its id and class id from its worker
     * thread.
     */
    private RedPacketEntity entity;

    /**
     * The field is initialised while the activity is constructed on the main thread, so the
     * no-argument Handler binds to the main looper and handleMessage can touch views and start
     * activities.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            // Only the fetch reply is dropped once the activity is finishing; an open reply still
            // launches the detail screen.
            if (msg.what == PRE_REDPACKET_DATA && !isFinishing()) {
                parserResult((String) msg.obj);
            } else if (msg.what == OPEN_PRE_REDPACKET) { // 立即打开该红包
                parserOpenRedpacektResult((String) msg.obj);
            }
        }
    };

    /**
     * Passes the reply string on unparsed, null included; RedpacketDetailActivity reads it back
     * from the open_redpacket bundle under the key result.
     */
    private void parserOpenRedpacektResult(final String result) {
        Intent intent = new Intent(RedpacketActivity.this, RedpacketDetailActivity.class);
        Bundle bundleData = new Bundle();
        // 在这里把返回的数据传输到下一个界面部分
        bundleData.putString("result", result);
        intent.putExtra("open_redpacket", bundleData);
        startActivity(intent);
    }

    /**
     * A null reply shows a toast. A parsed reply shows the dialog only when return_code is 1;
     * other codes are ignored without notice and malformed JSON is only logged. For example
     * {"return_code":1,"data":{"name":"A","div_name":"B","id":7,"class_id":3}} calls
     * showDialog("A","B",7,3).
     */
    private void parserResult(String result) {
        if (result != null) {
            try {
                JSONObject jsonResult = new JSONObject(result);
                int code = jsonResult.getInt("return_code");
                if (code == 1) {
                    // Despite the variable name this is an object: data holds a single packet, not
                    // a list.
                    JSONObject jsonArray = jsonResult.getJSONObject("data");
                    String redpacket_name = jsonArray.getString("name");
                    String div_name = jsonArray.getString("div_name");
                    int redpacketId = jsonArray.getInt("id");
                    int redpacketClassId = jsonArray.getInt("class_id");
                    showDialog(redpacket_name, div_name, redpacketId, redpacketClassId);
                }

            } catch (JSONException e) {
                L.l(e.toString());
            }
        } else {
            Toast.makeText(this, "\u83b7\u53d6\u6570\u636e\u5931\u8d25!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The dialog is dropped on every pause and rebuilt on the next fetch. A fetch that ends while
     * the screen is paused shows its dialog there; one that ends after the screen is left shows none.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (mRedPacketDialog != null) {
            if (mRedPacketDialog.isShowing()) {
                mRedPacketDialog.dismiss();
            }
            mRedPacketDialog = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        L.l("====onCreate====");
        setContentView(R.layout.activity_redpacket);
        redpacketShowButton = (Button) findViewById(R.id.show_redpacket);
        openTodayRedpacketButton = (Button) findViewById(R.id.open_today_redpacket);
        myRedpacketButton = (Button) findViewById(R.id.my_redpacket);
        // All three buttons get the same kind of listener, which tells them apart by reference.
        redpacketShowButton.setOnClickListener(new MyListener());
        openTodayRedpacketButton.setOnClickListener(new MyListener());
        myRedpacketButton.setOnClickListener(new MyListener());


    }

    /**
     * 从服务器获取今天的红包数据
     */
    private void getPreRedPacket() {
        // The network call runs off the main thread; its result, possibly null, travels back to
        // the handler as msg.obj.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message m = new Message();
                m.what = PRE_REDPACKET_DATA;
                String result;
                // A null WeChat access token means the user signed in with a game account, so the
                // SYWUser credentials are sent; otherwise the WeChat account's credentials are
                // sent.
                if (WeixinUser.Instance().getAccess_token() == null) { // 手游玩家
                    result = RedpacketManager.getPreRedpacketOrder(SYWUser.Instance().getUsername(), SYWUser.Instance().getWebToken());
                } else { // 微信用户
                    result = RedpacketManager.getPreRedpacketOrder(WeixinUser.Instance().getUsername(), WeixinUser.Instance().getWebToken());
                }
                m.obj = result;
                mHandler.sendMessage(m);
            }

        }).start();
    }


    // 点击"立即打开"之后效果
    private void openPreRedpacket() {
        // Reads the entity field when the thread runs, so it opens whichever packet showDialog
        // stored last, not necessarily the one passed to showRedPacketDialog.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String result;
                if (WeixinUser.Instance().getAccess_token() == null) { // 手游玩家
                    result = RedpacketManager.openPreRedpacket(SYWUser.Instance().getUsername(),
                            SYWUser.Instance().getWebToken(), entity.redpacketId, entity.redpacketClassId);
                } else { // 微信用户
                    result = RedpacketManager.openPreRedpacket(WeixinUser.Instance().getUsername(),
                            WeixinUser.Instance().getWebToken(), entity.redpacketId, entity.redpacketClassId);
                }

                Message m = new Message();
                m.what = OPEN_PRE_REDPACKET;
                m.obj = result;
                mHandler.sendMessage(m);

                L.l("=======open result:" + result);
            }
        }).start();
    }

    /**
     * 显示抽到的红包奖励
     *
     * @param redpacket_title
     * @param div_name
     * @param redpacketId
     * @param redpacketClassId
     */
    public void showDialog(String redpacket_title, String div_name, int redpacketId, int redpacketClassId) {
        String mImgUrl = "http://upload.example/20171205180511192.png";
        // The packet is stored in the field before the dialog is built so the open button's
        // request can find its ids.
        entity = new RedPacketEntity(redpacket_title, mImgUrl, div_name, redpacketId, redpacketClassId);
        showRedPacketDialog(entity);
    }

    /**
     * 显示抽到的红包奖励
     *
     * @param entity 抽到的红包数据
     */
    public void showRedPacketDialog(RedPacketEntity entity) {
        // Replacing any earlier dialog keeps at most one on screen, since the field holds only one
        // reference.
        if (mRedPacketDialog != null) {
            if (mRedPacketDialog.isShowing()) {
                mRedPacketDialog.dismiss();
            }
            mRedPacketDialog = null;
        }
        View dialogView = View.inflate(this, R.layout.dialog_red_packet, null);
        RedPacketViewHolder viewHolder = new RedPacketViewHolder(this, dialogView);
        mRedPacketDialog = new CustomDialog(this, dialogView, R.style.custom_dialog);
        // Back presses and outside taps do nothing; only the close button, a pause or a later
        // fetch removes the dialog.
        mRedPacketDialog.setCancelable(false);
        viewHolder.setData(entity);
        viewHolder.setOnRedPacketDialogClickListener(new OnRedPacketDialogClickListener() {
            @Override
            public void onCloseClick() {
                // Clearing the field lets onPause and the next showRedPacketDialog skip the
                // dismiss step.
                mRedPacketDialog.dismiss();
                mRedPacketDialog = null;
            }

            @Override
            public void onOpenClick() {  // 点击打开红包之后走的逻辑
                // The dialog stays open while the request runs, and each tap sends another open
                // request.
                openPreRedpacket();
            }
        });
        mRedPacketDialog.show();
    }

    class MyListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // The show and my-packet buttons have empty branches; only the today button triggers a
            // request.
            if (v == redpacketShowButton) {
            } else if (v == openTodayRedpacketButton) {
                // 获取今天可以领取的红包
                getPreRedPacket();
            } else if (v == myRedpacketButton) {
            }
        }
    }
}
