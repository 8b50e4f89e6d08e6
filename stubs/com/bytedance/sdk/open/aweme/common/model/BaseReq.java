// Stand-in for the Douyin (ByteDance) open SDK's com.bytedance.sdk.open.aweme.common.model.BaseReq:
// a request as intent extras (the keys below are this stand-in's format).
package com.bytedance.sdk.open.aweme.common.model;

import android.os.Bundle;

public abstract class BaseReq {
  public static final String KEY_TYPE = "douyin_open_type";
  public static final String KEY_CLIENT_KEY = "douyin_open_client_key";
  public static final String KEY_CALLER_PACKAGE = "douyin_open_caller_package";
  public static final String KEY_CALLER_LOCAL_ENTRY = "douyin_open_caller_local_entry";

  public String callerPackage;
  /** The caller's activity (class name) that the answer is sent to. */
  public String callerLocalEntry;

  public abstract int getType();

  public void toBundle(Bundle bundle) {
    bundle.putInt(KEY_TYPE, getType());
    bundle.putString(KEY_CALLER_PACKAGE, callerPackage);
    bundle.putString(KEY_CALLER_LOCAL_ENTRY, callerLocalEntry);
  }
}
