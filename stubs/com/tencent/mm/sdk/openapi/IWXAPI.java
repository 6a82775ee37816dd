// Stand-in for the WeChat SDK's com.tencent.mm.sdk.openapi.IWXAPI: the app's handle on the WeChat client.
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {
    boolean registerApp(String appId);

    /** The WeChat client's API level; 0 when no client is there. */
    int getWXAppSupportAPI();

    /** Hands a request to the WeChat client; true if it took it. */
    boolean sendReq(BaseReq req);

    /** Reads the answer carried by an intent that started a wxapi activity; true if there was one. */
    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
