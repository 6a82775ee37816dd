// Stand-in for the WeChat client behind the WeChat SDK (no client on this machine). A login request is
// answered with a fresh auth code, a pay request with "cancelled" (unless a test called setNextPayPaid),
// each delivered by starting <package>.wxapi.WXEntryActivity / WXPayEntryActivity with the answer in the
// intent extras, which handleIntent reads back. Shares are only recorded in SHARES.
package com.tencent.mm.sdk.openapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.constants.Build;
import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.modelpay.PayResp;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public final class WXStandIn implements IWXAPI {
    /** Every share request sent, in order (tests read it). */
    public static final List<SendMessageToWX.Req> SHARES =
            Collections.synchronizedList(new ArrayList<SendMessageToWX.Req>());

    private static final String EXTRA_TYPE = "wxstandin.type";
    private static final String EXTRA_ERR_CODE = "wxstandin.errCode";
    private static final String EXTRA_CODE = "wxstandin.code";

    private static final AtomicInteger codeCounter = new AtomicInteger();
    private static final SecureRandom random = new SecureRandom();
    private static boolean nextPayPaid;

    private final Context context;

    WXStandIn(Context context) {
        this.context = context;
    }

    /** Test control: the next pay request is answered "paid" (ERR_OK) instead of "cancelled". */
    public static synchronized void setNextPayPaid() {
        nextPayPaid = true;
    }

    private static synchronized int takePayAnswer() {
        boolean paid = nextPayPaid;
        nextPayPaid = false;
        return paid ? BaseResp.ErrCode.ERR_OK : BaseResp.ErrCode.ERR_USER_CANCEL;
    }

    @Override
    public boolean registerApp(String appId) {
        return true;
    }

    @Override
    public int getWXAppSupportAPI() {
        return Build.PAY_SUPPORTED_SDK_INT;
    }

    @Override
    public boolean sendReq(BaseReq req) {
        if (req instanceof SendAuth.Req) {
            Intent answer = answer("WXEntryActivity", req, BaseResp.ErrCode.ERR_OK);
            answer.putExtra(EXTRA_CODE, "wxcode-" + codeCounter.incrementAndGet() + "-"
                    + Long.toHexString(random.nextLong() & Long.MAX_VALUE));
            context.startActivity(answer);
            return true;
        }
        if (req instanceof PayReq) {
            context.startActivity(answer("WXPayEntryActivity", req, takePayAnswer()));
            return true;
        }
        if (req instanceof SendMessageToWX.Req) {
            SHARES.add((SendMessageToWX.Req) req);
            return true;
        }
        return false;
    }

    private Intent answer(String activity, BaseReq req, int errCode) {
        Intent intent = new Intent();
        intent.setClassName(context, context.getPackageName() + ".wxapi." + activity);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra(EXTRA_TYPE, req.getType());
        intent.putExtra(EXTRA_ERR_CODE, errCode);
        return intent;
    }

    @Override
    public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
        if (intent == null || !intent.hasExtra(EXTRA_TYPE) || handler == null) {
            return false;
        }
        BaseResp resp;
        switch (intent.getIntExtra(EXTRA_TYPE, 0)) {
        case ConstantsAPI.COMMAND_SENDAUTH:
            SendAuth.Resp auth = new SendAuth.Resp();
            auth.code = intent.getStringExtra(EXTRA_CODE);
            resp = auth;
            break;
        case ConstantsAPI.COMMAND_PAY_BY_WX:
            resp = new PayResp();
            break;
        default:
            return false;
        }
        resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_COMM);
        handler.onResp(resp);
        return true;
    }
}
