// Stand-in for AndPermission's PermissionListener: the outcome of a permission request.
package com.yanzhenjie.permission;

public interface PermissionListener {
    void onSucceed(int requestCode);

    void onFailed(int requestCode);
}
