// Stand-in for the Douyin (ByteDance) open SDK's com.bytedance.sdk.open.douyin.DouYinOpenApiFactory:
// keeps the config given to init and creates the API for an activity with it.
package com.bytedance.sdk.open.douyin;

import android.app.Activity;
import android.text.TextUtils;

import com.bytedance.sdk.open.douyin.api.DouYinOpenApi;
import com.bytedance.sdk.open.douyin.impl.DouYinOpenApiImpl;

public class DouYinOpenApiFactory {
  private static DouYinOpenConfig sConfig;

  /** Keeps the config; false (and nothing kept) when it has no client key. */
  public static boolean init(DouYinOpenConfig config) {
    if (config == null || TextUtils.isEmpty(config.clientKey)) {
      return false;
    }
    sConfig = config;
    return true;
  }

  /** The API for this activity, or null before a successful init. */
  public static DouYinOpenApi create(Activity activity) {
    if (sConfig == null || activity == null) {
      return null;
    }
    return new DouYinOpenApiImpl(activity, sConfig.clientKey);
  }
}
