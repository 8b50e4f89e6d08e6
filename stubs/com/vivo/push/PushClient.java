// Stand-in for the vivo push SDK's com.vivo.push.PushClient (vivo push AAR, served by no registry):
// a plain push service that lets the app run. Only the members the app calls, plus the state of the
// device's push service, which a run (a test) sets.
package com.vivo.push;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.vivo.push.listener.IPushQueryActionListener;
import com.vivo.push.util.VivoPushException;

import java.util.UUID;

public class PushClient {
  /** Whether this device has vivo's push service. */
  public static volatile boolean serviceSupported = false;
  /** Whether the service answers requests; when it does not, no callback ever comes. */
  public static volatile boolean serviceAnswers = true;
  /** The id the service has assigned to this app; null until push is turned on. */
  public static volatile String regId;

  static final int STATE_OK = 0;
  static final int STATE_FAILED = 1;

  private static PushClient instance;
  private Context context;
  private PushConfig config;

  public static synchronized PushClient getInstance(Context context) {
    if (instance == null) {
      instance = new PushClient();
    }
    instance.context = context.getApplicationContext();
    return instance;
  }

  public void initialize(PushConfig config) throws VivoPushException {
    if (config == null) {
      throw new VivoPushException("PushConfig is null");
    }
    this.config = config;
  }

  /** The service needs the app's id and key, which the deployer puts into the manifest. */
  public void checkManifest() throws VivoPushException {
    Bundle metaData;
    try {
      metaData = context.getPackageManager()
          .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
    } catch (PackageManager.NameNotFoundException e) {
      throw new VivoPushException(e.getMessage());
    }
    for (String key : new String[] {"com.vivo.push.app_id", "com.vivo.push.api_key"}) {
      if (metaData == null || metaData.get(key) == null) {
        throw new VivoPushException("manifest meta-data " + key + " is missing");
      }
    }
  }

  public boolean isSupport() {
    return serviceSupported;
  }

  /** Registers the app with the service, which assigns an id the first time. */
  public void turnOnPush(final IPushActionListener listener) {
    final PushConfig config = this.config;
    answer(() -> {
      if (!serviceSupported || config == null || !config.agreePrivacyStatement) {
        listener.onStateChanged(STATE_FAILED);
        return;
      }
      synchronized (PushClient.class) {
        if (regId == null) {
          regId = UUID.randomUUID().toString().replace("-", "");
        }
      }
      listener.onStateChanged(STATE_OK);
    });
  }

  public void getRegId(final IPushQueryActionListener listener) {
    answer(() -> {
      String id = serviceSupported ? regId : null;
      if (id == null) {
        listener.onFail(STATE_FAILED);
      } else {
        listener.onSuccess(id);
      }
    });
  }

  /** The service answers on its own thread, as the real one does. */
  private static void answer(Runnable reply) {
    if (serviceAnswers) {
      new Thread(reply, "vivo-push").start();
    }
  }
}
