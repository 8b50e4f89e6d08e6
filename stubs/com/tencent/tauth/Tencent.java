// Stand-in for Tencent's QQ open SDK com.tencent.tauth.Tencent (sign-in service). login starts the QQ
// app (package com.tencent.mobileqq) for a result with the app id and scope in the extras; QQ's answer
// comes back as that activity result, which the app forwards to onActivityResultData: RESULT_CANCELED
// is a cancel, KEY_ERROR_CODE other than 0 an error (KEY_ERROR_MSG, KEY_ERROR_DETAIL), else
// KEY_RESPONSE holds the login response as JSON (openid, access_token, expires_in). The keys are this
// stand-in's format. The tokens are kept through setOpenId/setAccessToken.
package com.tencent.tauth;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {
  public static final String QQ_PACKAGE = "com.tencent.mobileqq";
  public static final String ACTION_LOGIN = "com.tencent.tauth.action.LOGIN";
  public static final int REQUEST_LOGIN = 11101;
  public static final String KEY_APP_ID = "key_app_id";
  public static final String KEY_SCOPE = "key_scope";
  public static final String KEY_RESPONSE = "key_response";
  public static final String KEY_ERROR_CODE = "key_error_code";
  public static final String KEY_ERROR_MSG = "key_error_msg";
  public static final String KEY_ERROR_DETAIL = "key_error_detail";
  public static final int ERROR_UNKNOWN = -6;

  private static boolean sPermissionGranted;

  private final String appId;
  private String openId;
  private String accessToken;
  /** When the access token expires, in seconds since the epoch. */
  private long expiresAt;

  private Tencent(String appId) {
    this.appId = appId;
  }

  /** Must be called with true before createInstance (privacy rules). */
  public static void setIsPermissionGranted(boolean isGranted) {
    sPermissionGranted = isGranted;
  }

  /** null while the permission is not granted or without an app id or context. */
  public static synchronized Tencent createInstance(String appId, Context context) {
    if (!sPermissionGranted || TextUtils.isEmpty(appId) || context == null) {
      return null;
    }
    return new Tencent(appId);
  }

  /** Starts QQ's login; 0 when it started, -1 when it could not (the listener gets the error). */
  public int login(Activity activity, String scope, IUiListener listener) {
    try {
      activity.getPackageManager().getPackageInfo(QQ_PACKAGE, 0);
      Intent intent = new Intent(ACTION_LOGIN).setPackage(QQ_PACKAGE)
          .putExtra(KEY_APP_ID, appId)
          .putExtra(KEY_SCOPE, scope);
      activity.startActivityForResult(intent, REQUEST_LOGIN);
      return 0;
    } catch (PackageManager.NameNotFoundException | ActivityNotFoundException e) {
      if (listener != null) {
        listener.onError(new UiError(ERROR_UNKNOWN, "QQ is not installed", e.getMessage()));
      }
      return -1;
    }
  }

  /** Parses QQ's answer to login for the listener; false for other requests. */
  public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
    if (requestCode != REQUEST_LOGIN || listener == null) {
      return false;
    }
    if (resultCode == Activity.RESULT_CANCELED) {
      listener.onCancel();
      return true;
    }
    if (data == null) {
      listener.onError(new UiError(ERROR_UNKNOWN, "QQ returned no data", null));
      return true;
    }
    int errorCode = data.getIntExtra(KEY_ERROR_CODE, 0);
    if (errorCode != 0) {
      listener.onError(new UiError(errorCode, data.getStringExtra(KEY_ERROR_MSG), data.getStringExtra(KEY_ERROR_DETAIL)));
      return true;
    }
    String response = data.getStringExtra(KEY_RESPONSE);
    try {
      listener.onComplete(new JSONObject(response == null ? "{}" : response));
    } catch (JSONException e) {
      listener.onError(new UiError(ERROR_UNKNOWN, "QQ response is not JSON", response));
    }
    return true;
  }

  public String getOpenId() {
    return openId;
  }

  public String getAccessToken() {
    return accessToken;
  }

  /** When the access token expires, in seconds since the epoch (0 when unknown). */
  public long getExpiresIn() {
    return expiresAt;
  }

  public void setOpenId(String openId) {
    this.openId = openId;
  }

  /** expiresIn: the token's lifetime in seconds from now, as QQ's response gives it. */
  public void setAccessToken(String accessToken, String expiresIn) {
    this.accessToken = accessToken;
    long seconds;
    try {
      seconds = Long.parseLong(expiresIn);
    } catch (NumberFormatException e) {
      seconds = -1;
    }
    expiresAt = seconds < 0 ? 0 : System.currentTimeMillis() / 1000 + seconds;
  }
}
