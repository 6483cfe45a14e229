// Stand-in for the Alipay SDK (com.alipay.sdk.app.PayTask): a billing stand-in. Every payment is answered
// resultStatus 6001 ("用户中途取消"), as Alipay does when the payer backs out; no payment can succeed here.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    public PayTask(Activity activity) {
    }

    /** Pays the signed order string; blocking, so call it off the main thread. */
    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "6001");
        result.put("memo", "用户中途取消");
        result.put("result", "");
        return result;
    }
}
