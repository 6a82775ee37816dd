/*
 * Packs a WaterMarkingCmd and its options into Intent extras and hands them to WaterMarkingService
 * through startService. Cancelling uses the same startService channel with a boolean flag, so a
 * start request and a cancel request differ only in the extras they carry.
 */
package com.dordenor.xiaodaomuyu.manager;

import android.app.Activity;
import android.content.Intent;

import com.dordenor.xiaodaomuyu.activity.WaterMarkingService;

public class MTWaterMarkingManager {
    /**
     * This picture overload is the only one that sets key_cmd_type, to type_picture. The
     * hard-decode choice travels as a String, not a boolean.
     */
    public static void starWaterMarkingService(final Activity context, final WaterMarkingCmd mWaterMarkingCmd, final String decode_type) {
        Intent intent = new Intent(context, WaterMarkingService.class);
        intent.putExtra("key_cmd", mWaterMarkingCmd);
        intent.putExtra("key_cmd_type", "type_picture");
        intent.putExtra("is_hard_decode", decode_type);
        context.startService(intent);
    }

    /**
     * Carries only the command and the video duration; it sets no decode type and no action
     * strings.
     */
    public static void starWaterMarkingService(final Activity context, final WaterMarkingCmd mWaterMarkingCmd, final int videoDuration) {
        Intent intent = new Intent(context, WaterMarkingService.class);
        intent.putExtra("key_cmd", mWaterMarkingCmd);
        intent.putExtra("key_video_duration", videoDuration);
        context.startService(intent);
    }

    public static void starWaterMarkingService(final Activity context, final WaterMarkingCmd mWaterMarkingCmd, final int videoDuration,
                                               final String action_update, final String action_done, final String action_cancel, final String decode_type) {
        Intent intent = new Intent(context, WaterMarkingService.class);
        intent.putExtra("key_cmd", mWaterMarkingCmd);
        intent.putExtra("key_video_duration", videoDuration);
        intent.putExtra("key_action_update", action_update);
        intent.putExtra("key_action_done", action_done);
        intent.putExtra("key_action_cancel", action_cancel);
        intent.putExtra("is_hard_decode", decode_type);
        context.startService(intent);
    }

    public static void stopWaterMarkingService(final Activity context) {
        Intent intent = new Intent(context, WaterMarkingService.class);
        // No WaterMarkingCmd is attached. startService delivers this intent to the service's
        // onStartCommand just like a start request, and the key_cmd_cancel flag is what marks it
        // as a cancel.
        intent.putExtra("key_cmd_cancel", true);
        context.startService(intent);
    }
}
