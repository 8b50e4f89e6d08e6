// Stand-in for the Douyin (ByteDance) open SDK's com.bytedance.sdk.open.aweme.common.model.BaseResp:
// a response as intent extras (the keys below are this stand-in's format). errorCode 0 is success,
// -2 is cancelled by the user.
package com.bytedance.sdk.open.aweme.common.model;

import android.os.Bundle;

public abstract class BaseResp {
  public static final String KEY_TYPE = BaseReq.KEY_TYPE;
  public static final String KEY_ERROR_CODE = "douyin_open_error_code";
  public static final String KEY_ERROR_MSG = "douyin_open_error_msg";

  public int errorCode;
  public String errorMsg;

  public abstract int getType();

  public void fromBundle(Bundle bundle) {
    errorCode = bundle.getInt(KEY_ERROR_CODE);
    errorMsg = bundle.getString(KEY_ERROR_MSG);
  }
}
