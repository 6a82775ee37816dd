/*
 * Builds the two dialogs around watermarking. One is a settings dialog fragment that reports back
 * through a listener the caller supplies. The other is a prompt for a watermark task already
 * running in the background, which either cancels the task through MTWaterMarkingManager or opens
 * WaterMarkingTasksActivity. The single shared instance keeps no state, so its methods may be
 * called in any order.
 */
package com.dordenor.xiaodaomuyu.manager;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;

import com.dordenor.xiaodaomuyu.R;
import com.dordenor.xiaodaomuyu.activity.WaterMarkingTasksActivity;
import com.dordenor.xiaodaomuyu.ui.view.WatermarkSettingFragment;
import com.dordenor.xiaodaomuyu.utils.ViewUtils;

public class MTDialogManager {
    private static MTDialogManager instance = null;

    private MTDialogManager(){

    }

    /**
     * The instance is created on the first call, and every later call returns the same object.
     */
    public static MTDialogManager getInstance(){
        if (instance == null){
            instance = new MTDialogManager();
        }
        return instance;
    }

    // 设置水印对话框
    public void showWatermarkSettingDialog(final Activity context, final WatermarkSettingFragment.MyPopupWindowListenerInterface myPopupWindowListenerInterface){
        // Each call builds a new fragment and attaches the listener to it, so nothing carries over
        // between dialogs.
        WatermarkSettingFragment fragment = new WatermarkSettingFragment();
        FragmentManager fragmentManager = context.getFragmentManager();
        fragment.show(fragmentManager,"watermarkSetting");
        fragment.setMyPopupWindowListenerInterface(myPopupWindowListenerInterface);
    }

    //水印任务在后台运行时，提示取消任务或查看任务的对话框
    public void showCheckWaterMarkingTaskDialog(final Activity activity) {
        ViewUtils.createAlertDialog(activity,
                activity.getString(R.string.str_watermarking_task_in_background),
                activity.getString(R.string.str_watermarking_cancel_task),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling sends the service a cancel intent rather than stopping it
                        // directly; see stopWaterMarkingService.
                        MTWaterMarkingManager.stopWaterMarkingService(activity);
                    }
                },
                activity.getString(R.string.str_watermarking_view_task),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(activity, WaterMarkingTasksActivity.class);
                        activity.startActivity(intent);
                    }
                }).show();
    }
}
