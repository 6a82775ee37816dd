// Stand-in for the AndPermission library: checks runtime permissions and requests them through
// Activity.requestPermissions; the activity hands the result back to onRequestPermissionsResult,
// which tells the PermissionListener.
package com.yanzhenjie.permission;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

public class AndPermission {

    /** True when every one of the permissions is granted. */
    public static boolean checkPermission(Context context, String... permissions) {
        for (String p : permissions) {
            if (context.checkPermission(p, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /** True when the system would show a rationale for any of the permissions. */
    public static boolean getShouldShowRationalePermissions(Activity activity, String... permissions) {
        for (String p : permissions) {
            if (activity.shouldShowRequestPermissionRationale(p)) {
                return true;
            }
        }
        return false;
    }

    /** Calls onSucceed when every permission of the result was granted, else onFailed. */
    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions,
                                                  int[] grantResults, PermissionListener listener) {
        boolean granted = grantResults.length > 0;
        for (int r : grantResults) {
            granted &= r == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            listener.onSucceed(requestCode);
        } else {
            listener.onFailed(requestCode);
        }
    }

    public static Request with(Activity activity) {
        return new Request(activity);
    }

    /** One permission request, built and then sent. */
    public static class Request implements Rationale {
        private final Activity activity;
        private int requestCode;
        private RationaleListener rationaleListener;
        private String[] permissions = new String[0];

        Request(Activity activity) {
            this.activity = activity;
        }

        public Request requestCode(int requestCode) {
            this.requestCode = requestCode;
            return this;
        }

        public Request rationale(RationaleListener listener) {
            this.rationaleListener = listener;
            return this;
        }

        public Request permission(String... permissions) {
            this.permissions = permissions;
            return this;
        }

        /**
         * Asks the system for the permissions. When a rationale is due for one of them, the
         * RationaleListener is shown first and the request goes out on resume().
         */
        public void send() {
            if (rationaleListener != null && getShouldShowRationalePermissions(activity, permissions)) {
                rationaleListener.showRequestPermissionRationale(requestCode, this);
            } else {
                resume();
            }
        }

        @Override
        public void resume() {
            activity.requestPermissions(permissions, requestCode);
        }
    }
}
