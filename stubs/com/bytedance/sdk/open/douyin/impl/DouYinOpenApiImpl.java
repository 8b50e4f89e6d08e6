// Stand-in for the Douyin (ByteDance) open SDK's API implementation. authorize starts the Douyin app
// (package com.ss.android.ugc.aweme) with the request in the intent extras (see BaseReq, Authorization);
// the Douyin app answers with an intent to the caller's entry activity (callerPackage/callerLocalEntry)
// carrying the response extras (see BaseResp), which handleIntent parses and hands to the handler.
package com.bytedance.sdk.open.douyin.impl;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.bytedance.sdk.open.aweme.authorize.model.Authorization;
import com.bytedance.sdk.open.aweme.common.handler.IApiEventHandler;
import com.bytedance.sdk.open.aweme.common.model.BaseReq;
import com.bytedance.sdk.open.aweme.common.model.BaseResp;
import com.bytedance.sdk.open.douyin.api.DouYinOpenApi;

public class DouYinOpenApiImpl implements DouYinOpenApi {
  public static final String DOUYIN_PACKAGE = "com.ss.android.ugc.aweme";
  /** The action of the intent that asks the Douyin app to authorize. */
  public static final String ACTION_AUTHORIZE = "com.bytedance.sdk.open.douyin.action.AUTHORIZE";

  private final Activity activity;
  private final String clientKey;

  public DouYinOpenApiImpl(Activity activity, String clientKey) {
    this.activity = activity;
    this.clientKey = clientKey;
  }

  @Override
  public boolean isAppInstalled() {
    try {
      activity.getPackageManager().getPackageInfo(DOUYIN_PACKAGE, 0);
      return true;
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
  }

  @Override
  public boolean authorize(Authorization.Request request) {
    if (request == null || !isAppInstalled()) {
      return false;
    }
    request.callerPackage = activity.getPackageName();
    Bundle extras = new Bundle();
    request.toBundle(extras);
    extras.putString(BaseReq.KEY_CLIENT_KEY, clientKey);
    Intent intent = new Intent(ACTION_AUTHORIZE).setPackage(DOUYIN_PACKAGE).putExtras(extras);
    try {
      activity.startActivity(intent);
      return true;
    } catch (ActivityNotFoundException e) {
      return false;
    }
  }

  @Override
  public boolean handleIntent(Intent intent, IApiEventHandler eventHandler) {
    if (intent == null || eventHandler == null) {
      return false;
    }
    Bundle extras = intent.getExtras();
    if (extras == null || extras.getInt(BaseResp.KEY_TYPE) != Authorization.TYPE_RESPONSE) {
      eventHandler.onErrorIntent(intent);
      return false;
    }
    Authorization.Response response = new Authorization.Response();
    response.fromBundle(extras);
    eventHandler.onResp(response);
    return true;
  }
}
