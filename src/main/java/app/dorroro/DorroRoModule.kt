/*
 * Exposes two async functions to JavaScript for Douyin login: one reports whether login can be
 * attempted, the other starts authorization. Both read the client key from the app's manifest
 * metadata, initialize the SDK factory with that key and create an API object bound to the current
 * activity. authorizeAsync does not settle its promise on success; it parks the promise in a
 * shared store and hands control to the Douyin SDK.
 */
package app.dorroro

import android.content.pm.PackageManager

import com.bytedance.sdk.open.aweme.authorize.model.Authorization
import com.bytedance.sdk.open.douyin.DouYinOpenApiFactory
import com.bytedance.sdk.open.douyin.DouYinOpenConfig

import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class DorroRoModule : Module() {
  /**
   * Whitespace is trimmed first, so a key made only of spaces counts as missing.
   */
  private fun readClientKey(packageManager: PackageManager, packageName: String): String {
    val app = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
    val value = app.metaData?.getString("DOUYIN_CLIENT_KEY")?.trim()
    if (!value.isNullOrEmpty()) {
      return value
    }
    // No key in the manifest reads as empty, which the callers report as not configured.
    return ""
  }

  override fun definition() = ModuleDefinition {
    Name("DorroRo")

    AsyncFunction("isAvailableAsync") {
      // A missing activity or key yields false here, while authorizeAsync rejects with a separate
      // error code for each case.
      val activity = appContext.currentActivity ?: return@AsyncFunction false
      val clientKey = readClientKey(activity.packageManager, activity.packageName)
      if (clientKey.isEmpty()) {
        return@AsyncFunction false
      }

      DouYinOpenApiFactory.init(DouYinOpenConfig(clientKey))
      val douyinApi = DouYinOpenApiFactory.create(activity)
      douyinApi.isAppInstalled
    }

    AsyncFunction("authorizeAsync") { scope: String?, state: String?, promise: Promise ->
      val activity = appContext.currentActivity
      if (activity == null) {
        promise.reject("ERR_DOUYIN_NO_ACTIVITY", "Current activity is not available", null)
        return@AsyncFunction
      }

      val clientKey = readClientKey(activity.packageManager, activity.packageName)
      if (clientKey.isEmpty()) {
        promise.reject("ERR_DOUYIN_NOT_CONFIGURED", "DOUYIN_CLIENT_KEY is missing", null)
        return@AsyncFunction
      }

      DouYinOpenApiFactory.init(DouYinOpenConfig(clientKey))
      val douyinApi = DouYinOpenApiFactory.create(activity)
      if (!douyinApi.isAppInstalled) {
        promise.reject("ERR_DOUYIN_NOT_INSTALLED", "Douyin app is not installed", null)
        return@AsyncFunction
      }

      val request = Authorization.Request().apply {
        // A null or blank scope such as "  " falls back to user_info.
        this.scope = if (scope.isNullOrBlank()) "user_info" else scope
        this.state = state
        callerLocalEntry = "expo.modules.dorroro.DouYinEntryActivity"
      }

      // The promise is stored before authorize() is called, so it is already in place when the
      // SDK's response arrives.
      douyin.DorroRoPromiseStore.setPendingPromise(promise)
      douyinApi.authorize(request)
    }
  }
}
