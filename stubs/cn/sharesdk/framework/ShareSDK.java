// Stand-in for ShareSDK's cn.sharesdk.framework.ShareSDK: no share service, nothing to set up.
package cn.sharesdk.framework;

import android.content.Context;

public final class ShareSDK {
    private ShareSDK() {
    }

    public static void initSDK(Context context) {
    }
}
