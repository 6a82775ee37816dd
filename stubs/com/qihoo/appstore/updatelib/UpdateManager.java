// Stand-in for the 360 app store's com.qihoo.appstore.updatelib.UpdateManager: the update check finds no update.
package com.qihoo.appstore.updatelib;

import android.content.Context;

public final class UpdateManager {
    private UpdateManager() {
    }

    /**
     * Empty: no request is made, unlike the library's network check.
     */
    public static void checkUpdate(Context context) {
    }
}
