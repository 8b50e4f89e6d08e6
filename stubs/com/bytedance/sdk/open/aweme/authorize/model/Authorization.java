// Stand-in for the Douyin (ByteDance) open SDK's com.bytedance.sdk.open.aweme.authorize.model.Authorization:
// the authorization request and response, as intent extras (the keys below are this stand-in's format).
package com.bytedance.sdk.open.aweme.authorize.model;

import android.os.Bundle;

import com.bytedance.sdk.open.aweme.common.model.BaseReq;
import com.bytedance.sdk.open.aweme.common.model.BaseResp;

public class Authorization {
  public static final int TYPE_REQUEST = 1;
  public static final int TYPE_RESPONSE = 2;
  public static final String KEY_SCOPE = "douyin_open_auth_scope";
  public static final String KEY_STATE = "douyin_open_auth_state";
  public static final String KEY_AUTH_CODE = "douyin_open_auth_code";

  public static class Request extends BaseReq {
    public String scope;
    public String state;

    @Override
    public int getType() {
      return TYPE_REQUEST;
    }

    @Override
    public void toBundle(Bundle bundle) {
      super.toBundle(bundle);
      bundle.putString(KEY_SCOPE, scope);
      bundle.putString(KEY_STATE, state);
    }
  }

  public static class Response extends BaseResp {
    public String authCode;
    public String state;

    @Override
    public int getType() {
      return TYPE_RESPONSE;
    }

    @Override
    public void fromBundle(Bundle bundle) {
      super.fromBundle(bundle);
      authCode = bundle.getString(KEY_AUTH_CODE);
      state = bundle.getString(KEY_STATE);
    }
  }
}
