// Stand-in for Alipay's com.alipay.sdk.app.PayTask (a billing service): no payment is made, so payV2
// answers unpaid (resultStatus "6001", the user left the payment). Only tests set paidForTests to make
// it answer paid (resultStatus "9000", with the order's out_trade_no and total_amount in the result).
package com.alipay.sdk.app;

import android.app.Activity;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
  /** Set only from tests. */
  public static volatile boolean paidForTests = false;

  public PayTask(Activity activity) {
  }

  /** orderInfo: the signed order string (URL-encoded key=value pairs, biz_content as JSON). */
  public synchronized Map<String, String> payV2(String orderInfo, boolean isShowPayLoading) {
    Map<String, String> result = new HashMap<>();
    if (!paidForTests) {
      result.put("resultStatus", "6001");
      result.put("memo", "Payment not made");
      result.put("result", "");
      return result;
    }
    JSONObject response = new JSONObject();
    try {
      String bizContent = Uri.parse("pay://order?" + orderInfo).getQueryParameter("biz_content");
      JSONObject biz = bizContent == null ? new JSONObject() : new JSONObject(bizContent);
      response.put("code", "10000");
      response.put("msg", "Success");
      response.put("out_trade_no", biz.optString("out_trade_no"));
      response.put("total_amount", biz.optString("total_amount"));
      result.put("result", new JSONObject().put("alipay_trade_app_pay_response", response).toString());
    } catch (JSONException e) {
      result.put("resultStatus", "4000");
      result.put("memo", "Order string is invalid");
      result.put("result", "");
      return result;
    }
    result.put("resultStatus", "9000");
    result.put("memo", "");
    return result;
  }
}
