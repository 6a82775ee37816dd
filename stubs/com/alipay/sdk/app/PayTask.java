// Stand-in for the Alipay SDK's com.alipay.sdk.app.PayTask (no Alipay client here): every payment is
// answered unpaid (resultStatus 6001, cancelled) unless a test called setNextPayPaid() first.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private static boolean nextPayPaid;

    public PayTask(Activity activity) {
    }

    /** Test control: the next payV2 answers paid (resultStatus 9000). */
    public static synchronized void setNextPayPaid() {
        nextPayPaid = true;
    }

    private static synchronized boolean takePaid() {
        boolean paid = nextPayPaid;
        nextPayPaid = false;
        return paid;
    }

    /** Pays the order string; blocks like the real call and returns resultStatus, result and memo. */
    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        Map<String, String> result = new HashMap<String, String>();
        if (takePaid()) {
            result.put("resultStatus", "9000");
            // Here a paid answer's result is simply the order string, unlike Alipay, whose result
            // is its own response to the payment.
            result.put("result", orderInfo == null ? "" : orderInfo);
            result.put("memo", "");
        } else {
            result.put("resultStatus", "6001");
            result.put("result", "");
            result.put("memo", "cancelled");
        }
        return result;
    }
}
