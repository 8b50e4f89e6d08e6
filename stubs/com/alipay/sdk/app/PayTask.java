// Stand-in for Alipay's com.alipay.sdk.app.PayTask (a billing service): no payment is made, so payV2
// answers unpaid (resultStatus "6001", the user left the payment). Only tests set paidForTests to make
// it answer paid (resultStatus "9000", empty memo).
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
  /** Set only from tests. */
  public static volatile boolean paidForTests = false;

  public PayTask(Activity activity) {
  }

  public synchronized Map<String, String> payV2(String orderInfo, boolean isShowPayLoading) {
    Map<String, String> result = new HashMap<>();
    result.put("resultStatus", paidForTests ? "9000" : "6001");
    result.put("memo", paidForTests ? "" : "Payment not made");
    result.put("result", "");
    return result;
  }
}
