// Stand-in for the Douyin (ByteDance) open SDK's com.bytedance.sdk.open.douyin.api.DouYinOpenApi.
package com.bytedance.sdk.open.douyin.api;

import android.content.Intent;

import com.bytedance.sdk.open.aweme.authorize.model.Authorization;
import com.bytedance.sdk.open.aweme.common.handler.IApiEventHandler;

public interface DouYinOpenApi {
  boolean isAppInstalled();

  boolean authorize(Authorization.Request request);

  boolean handleIntent(Intent intent, IApiEventHandler eventHandler);
}
