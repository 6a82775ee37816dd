/*
 * Receives answers from the WeChat client: handleIntent decodes the launching intent and calls
 * back onReq or onResp on this instance. Only one listener is kept, in a static field, so the
 * screen that registered most recently gets the login code. That listener stays held until it is
 * replaced.
 */
package com.dordenor.xiaodaomuyu.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * WeChat's callback screen: the WeChat client starts it with its answer. An accepted login
 * (SendAuth) answer hands its code to the screen set with setWeixinInterface; then it closes.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    public interface WeixinInterface {
        void rebackCode(String responseCode, String code);
    }

    /**
     * The field is static so a screen can register before WeChat starts this activity. It holds
     * the last listener given, which may be null.
     */
    private static WeixinInterface weixinInterface;

    public static void setWeixinInterface(WeixinInterface listener) {
        weixinInterface = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", false).handleIntent(getIntent(), this);
        // The activity closes straight after handling and shows no screen of its own.
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // Refused or cancelled logins, other response types and a missing listener all pass
        // without a call. Because only ERR_OK gets through, the first argument is always ERR_OK's
        // value as text.
        if (resp instanceof SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK && weixinInterface != null) {
            weixinInterface.rebackCode(String.valueOf(resp.errCode), ((SendAuth.Resp) resp).code);
        }
    }
}
