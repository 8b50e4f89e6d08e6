// Stand-in for the Honor push SDK's com.hihonor.push.sdk.HonorPushClient (com.hihonor.mcs:push,
// served only by Honor's own repository): a plain push service that lets the app run. Only the
// members the app calls, plus the state of the device's push service, which a run (a test) sets.
package com.hihonor.push.sdk;

import android.content.Context;

import java.util.UUID;

public class HonorPushClient {
  /** Whether this device has Honor's push service. */
  public static volatile boolean serviceSupported = false;
  /** Whether the service answers requests; when it does not, no callback ever comes. */
  public static volatile boolean serviceAnswers = true;
  /** The token the service has assigned to this app; null until one is requested. */
  public static volatile String pushToken;

  static final int ERROR_NOT_INITIALIZED = 1;
  static final int ERROR_NOT_SUPPORTED = 2;

  private static final HonorPushClient INSTANCE = new HonorPushClient();
  private volatile Context context;

  public static HonorPushClient getInstance() {
    return INSTANCE;
  }

  public void init(Context context, boolean isAutoInit) {
    this.context = context.getApplicationContext();
  }

  public boolean checkSupportHonorPush(Context context) {
    return serviceSupported;
  }

  /** Answers on the service's own thread, as the real one does. */
  public void getPushToken(final HonorPushCallback<String> callback) {
    if (context == null) {
      new Thread(() -> callback.onFailure(ERROR_NOT_INITIALIZED, "HonorPushClient is not initialized")).start();
      return;
    }
    if (!serviceAnswers) {
      return;
    }
    new Thread(() -> {
      if (serviceSupported) {
        callback.onSuccess(assignToken());
      } else {
        callback.onFailure(ERROR_NOT_SUPPORTED, "Honor push is not supported on this device");
      }
    }, "honor-push").start();
  }

  private static synchronized String assignToken() {
    if (pushToken == null) {
      pushToken = UUID.randomUUID().toString().replace("-", "");
    }
    return pushToken;
  }
}
