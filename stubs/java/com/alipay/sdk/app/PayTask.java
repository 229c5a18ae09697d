/* Stand-in for Alipay's PayTask (com.alipay.sdk.app), billing, which no registry serves and which
 * is not rebuilt here: every payment answers unpaid, resultStatus "6001" (user cancelled) with an
 * empty result and memo. The status lives in a package-private field with no setter, so only code
 * placed among the tests in package com.alipay.sdk.app can make it answer paid ("9000"). */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

    /** The status every payV2 answers with; tests in this package may set it. */
    static String resultStatus = "6001";

    public PayTask(Activity activity) {
    }

    /** The payment's outcome as the keys resultStatus, result and memo. */
    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> answer = new HashMap<>();
        answer.put("resultStatus", resultStatus);
        answer.put("result", "");
        answer.put("memo", "");
        return answer;
    }
}
