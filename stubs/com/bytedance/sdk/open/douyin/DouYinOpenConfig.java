// Stand-in for the Douyin (ByteDance) open SDK's com.bytedance.sdk.open.douyin.DouYinOpenConfig:
// the app's client key, handed to DouYinOpenApiFactory.init.
package com.bytedance.sdk.open.douyin;

public class DouYinOpenConfig {
  public String clientKey;

  public DouYinOpenConfig(String clientKey) {
    this.clientKey = clientKey;
  }
}
