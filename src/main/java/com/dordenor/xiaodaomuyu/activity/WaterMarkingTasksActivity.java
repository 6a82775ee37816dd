/*
 * Shows the progress of a single watermarking task run by WaterMarkingService and lets the user
 * cancel it. onCreate builds the list, binds the service and registers a broadcast receiver. Once
 * the binder arrives, the handler polls the service every 500 ms and writes its file name and
 * percent into the one-row list that WaterMarkingTaskAdapter displays. A done or cancel broadcast
 * sends message 2, which stops polling and removes the row. The handler, list and service
 * reference are shared by all three paths, and every handler message is ignored while no service
 * is bound.
 */
package com.dordenor.xiaodaomuyu.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;

import com.dordenor.xiaodaomuyu.R;
import com.dordenor.xiaodaomuyu.adapter.WaterMarkingTaskAdapter;
import com.dordenor.xiaodaomuyu.template.utils.LogUtil;
import com.dordenor.xiaodaomuyu.utils.L;
import com.dordenor.xiaodaomuyu.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class WaterMarkingTasksActivity extends BaseActivity implements WaterMarkingTaskAdapter.OnRecyclerViewListener,View.OnClickListener {

    RecyclerView rv;
    /**
     * Backs the adapter directly; only the handler changes it, adding an entry at index 0 only
     * when it is empty, so it holds zero or one task.
     */
    List<WaterMarkingEntity> list;

    Button btnBack;
    WaterMarkingServiceConn conn = new WaterMarkingServiceConn();
    /**
     * Set only in onServiceConnected and cleared in onServiceDisconnected; the handler and
     * unbindService both test it.
     */
    WaterMarkingService mWaterMarkingService;
    private UpdateBroadcastReceiver mUpdateBroadcastReceiver = new UpdateBroadcastReceiver();
    /**
     * Built by onItemClick and kept so onPause can dismiss it.
     */
    AlertDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        L.title_white(this);
        setContentView(R.layout.activity_watermarking_tasks);

        initViews();
        initDatas();
        bindService();
        // Registered here and unregistered in onDestroy, so done or cancel broadcasts sent while the
        // activity is paused are still received.
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_watermarking_done");
        filter.addAction("action_watermarking_cancel");
        filter.addAction(WaterMarkingService.IMG_VIDEO_ACTION_WATERMARKING_DONE);
        filter.addAction(WaterMarkingService.IMG_VIDEO_ACTION_WATERMARKING_CANCEL);
        registerReceiver(mUpdateBroadcastReceiver, filter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dismisses the stop dialog when the screen leaves the foreground; nulling it lets a later
        // onItemClick build a fresh one.
        if(dialog!=null) {
            dialog.dismiss();
            dialog=null;
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mUpdateBroadcastReceiver);
        // Drops the pending 500 ms poll so the loop does not touch the list or RecyclerView after
        // the activity is destroyed.
        handler.removeCallbacksAndMessages(null);
        unbindService();
    }

    private void initDatas() {
    }

    private void initViews() {
        btnBack = (Button)findViewById(R.id.btn_back);
        btnBack.setOnClickListener(this);
        rv = (RecyclerView) findViewById(R.id.recycler_view);

        LinearLayoutManager mLinearLayoutManager = new LinearLayoutManager(this);
        rv.setLayoutManager(mLinearLayoutManager);

        list = new ArrayList<WaterMarkingEntity>();
        rv.setAdapter(new WaterMarkingTaskAdapter(list, this));
    }

    private void bindService() {
        Intent intent = new Intent(this, WaterMarkingService.class);
        // BIND_AUTO_CREATE creates the service if it is not running, so binding succeeds whether
        // or not a task has started.
        bindService(intent, conn, Context.BIND_AUTO_CREATE);
    }

    private void unbindService() {
        // The test uses the stored service reference, so the unbind happens only after
        // onServiceConnected has run and before any disconnection.
        if (mWaterMarkingService != null) {
            unbindService(conn);
        }
    }

    @Override
    public void onItemClick(int position) {
        // The position is not used because the list never holds more than one task. The positive
        // button does not call the bound service; it sends a start command with the key_cmd_cancel
        // extra, and the row is removed only when a done or cancel broadcast reaches the receiver.
        dialog = ViewUtils.createAlertDialog(WaterMarkingTasksActivity.this,
                getResources().getString(R.string.stop_task),
                getResources().getString(R.string.cancel), null,
                getResources().getString(R.string.stop),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(WaterMarkingTasksActivity.this, WaterMarkingService.class);
                        intent.putExtra("key_cmd_cancel", true);
                        startService(intent);
                    }
                });
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                super.onBackPressed();
                break;
            default:
                break;
        }
    }

    private class WaterMarkingServiceConn implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast requires the binder to be the service's MyServiceBinder; message 1 then
            // starts the polling loop.
            WaterMarkingService.MyServiceBinder binder = (WaterMarkingService.MyServiceBinder) service;
            mWaterMarkingService = binder.getService();
            if(mWaterMarkingService != null)
            {
                handler.sendEmptyMessage(1);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // After this, every handler message is ignored and unbindService skips the unbind.
            mWaterMarkingService = null;
        }
    }

    class UpdateBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Matches both the literal action strings and the service constants, the same four
            // actions registered in onCreate. Done and cancel differ only in the toast text; both
            // send message 2.
            if (intent.getAction().equals("action_watermarking_done")
                    || intent.getAction().equals(WaterMarkingService.IMG_VIDEO_ACTION_WATERMARKING_DONE)) {
                ViewUtils.showToastShort(WaterMarkingTasksActivity.this,
                        getResources().getString(R.string.task_finish));
                handler.sendEmptyMessage(2);


            } else if (intent.getAction().equals("action_watermarking_cancel")
                    || intent.getAction().equals(WaterMarkingService.IMG_VIDEO_ACTION_WATERMARKING_CANCEL)) {
                ViewUtils.showToastShort(WaterMarkingTasksActivity.this,
                        getResources().getString(R.string.task_cancel));
                handler.sendEmptyMessage(2);
            }
        }
    }

    /**
     * Created with the no-argument constructor on the activity's thread, so messages run on the
     * main thread and may touch the list and RecyclerView directly.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if(mWaterMarkingService != null) {
                if (msg.what == 1) {

                    // Removes any queued poll so only one loop runs, for instance when the service
                    // reconnects while a delayed message 1 is still pending.
                    removeMessages(1);
                    // The first poll creates the row with the file name; later polls only update
                    // its progress, so the name shown is the one read on the first poll.
                    if (list.size() == 0) {
                        WaterMarkingEntity entity = new WaterMarkingEntity();
                        entity.setName(mWaterMarkingService.getFileName());
                        entity.setProgress(mWaterMarkingService.getPercent());
                        list.add(entity);
                    } else {
                        list.get(0).setProgress(mWaterMarkingService.getPercent());
                    }
                    rv.getAdapter().notifyDataSetChanged();
                    // keep polling the service until the task reaches 100%
                    if (mWaterMarkingService.getPercent() != 100) {
                        // Example: a percent of 40 sets the row to 40% and schedules another poll
                        // 500 ms later; once a poll reads exactly 100, no new message is sent and
                        // the loop ends.
                        sendEmptyMessageDelayed(1, 500);
                    }
                }
                else if(msg.what == 2)
                {
                    LogUtil.e("zzd","=====  Tasks===>>msg.what == 2");
                    // Polling stops before the row is removed, because a pending poll would find
                    // the list empty and recreate the row.
                    removeMessages(1);
                    if (list.size() > 0) {
                        list.remove(0);
                    }
                    rv.getAdapter().notifyDataSetChanged();
                }
            }
        }
    };


    /**
     * Row model read by WaterMarkingTaskAdapter: the name comes once from the service's file name,
     * and progress is the percent as an int, shown as a bar value and as "N%" text.
     */
    public class WaterMarkingEntity {
        String name;
        int progress;

        public int getProgress() {
            return progress;
        }

        public void setProgress(int progress) {
            this.progress = progress;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }
}
