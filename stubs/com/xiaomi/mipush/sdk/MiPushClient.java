// Stand-in for the Xiaomi MiPush SDK's com.xiaomi.mipush.sdk.MiPushClient (MiPush_SDK_Client AAR,
// served by no registry): a plain push service that lets the app run. Only the members the app
// calls, plus the state of the device's push service, which a run (a test) sets.
package com.xiaomi.mipush.sdk;

import android.content.Context;

import java.util.UUID;

public abstract class MiPushClient {
  /** Whether this device has MIUI's push service. */
  public static volatile boolean serviceSupported = false;
  /** Whether the service answers registrations; when it does not, no id ever comes. */
  public static volatile boolean serviceAnswers = true;
  /** The registration id the service has assigned to this app; null until it registers. */
  public static volatile String regId;

  public static boolean shouldUseMIUIPush(Context context) {
    return serviceSupported;
  }

  /** Registration is asynchronous: the service assigns the id on its own thread. */
  public static void registerPush(Context context, String appID, String appToken) {
    if (!serviceAnswers || appID == null || appID.isEmpty() || appToken == null || appToken.isEmpty()) {
      return;
    }
    new Thread(() -> {
      synchronized (MiPushClient.class) {
        if (regId == null) {
          regId = UUID.randomUUID().toString().replace("-", "");
        }
      }
    }, "mipush").start();
  }

  public static String getRegId(Context context) {
    return regId;
  }
}
