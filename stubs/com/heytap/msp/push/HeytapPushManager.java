// Stand-in for the OPPO / HeyTap push SDK's com.heytap.msp.push.HeytapPushManager (HeyTap push AAR
// >= 3.1, served by no registry): a plain push service that lets the app run. Only the members the
// app calls, plus the state of the device's push service, which a run (a test) sets.
package com.heytap.msp.push;

import android.content.Context;

import com.heytap.msp.push.callback.ICallBackResultService;

import java.util.UUID;

public class HeytapPushManager {
  /** Whether this device has the HeyTap push service. */
  public static volatile boolean serviceSupported = false;
  /** Whether the service answers requests; when it does not, no callback ever comes. */
  public static volatile boolean serviceAnswers = true;
  /** The register id the service has assigned to this app; null until it registers. */
  public static volatile String registerId;

  static final int CODE_OK = 0;
  static final int CODE_NO_APP_KEY = 1;
  static final int CODE_NOT_SUPPORTED = 2;

  private static volatile Context context;
  private static volatile String appKey;
  private static volatile String appSecret;
  private static volatile ICallBackResultService pushCallback;

  public static void init(Context context, boolean needLog) {
    HeytapPushManager.context = context.getApplicationContext();
  }

  public static boolean isSupportPush(Context context) {
    return serviceSupported;
  }

  public static void setAppKeySecret(String appKey, String appSecret) {
    HeytapPushManager.appKey = appKey;
    HeytapPushManager.appSecret = appSecret;
  }

  /** The callback that receives the answers to register and getRegister. */
  public static void setPushCallback(ICallBackResultService callback) {
    pushCallback = callback;
  }

  public static void register(Context context, String appKey, String appSecret, ICallBackResultService callback) {
    HeytapPushManager.context = context.getApplicationContext();
    setAppKeySecret(appKey, appSecret);
    setPushCallback(callback);
    answer(callback);
  }

  /** Asks for the register id again; the answer goes to the push callback. */
  public static void getRegister() {
    answer(pushCallback);
  }

  public static String getRegisterID() {
    return registerId;
  }

  /** The service answers on its own thread, as the real one does. */
  private static void answer(final ICallBackResultService callback) {
    final Context context = HeytapPushManager.context;
    if (callback == null || context == null || !serviceAnswers) {
      return;
    }
    final String packageName = context.getPackageName();
    final boolean keyed = appKey != null && !appKey.isEmpty() && appSecret != null && !appSecret.isEmpty();
    new Thread(() -> {
      if (!serviceSupported) {
        callback.onError(CODE_NOT_SUPPORTED, "push service not supported", packageName, null);
      } else if (!keyed) {
        callback.onRegister(CODE_NO_APP_KEY, null, packageName, null);
      } else {
        callback.onRegister(CODE_OK, assignRegisterId(), packageName, null);
      }
    }, "heytap-push").start();
  }

  private static synchronized String assignRegisterId() {
    if (registerId == null) {
      registerId = UUID.randomUUID().toString().replace("-", "");
    }
    return registerId;
  }
}
