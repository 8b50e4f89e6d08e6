/*
 * Bridges Douyin authorization to JavaScript. Both calls read a client key from the manifest,
 * initialise DouYinOpenApiFactory with it, and create an API bound to the current activity. An
 * empty key stops either call early. isAvailableAsync only reports whether Douyin is installed.
 * authorizeAsync stores its promise in DorroRoPromiseStore before calling authorize, so the entry
 * activity named in the request can settle the promise later.
 */
package douyin

import android.content.pm.PackageManager
import com.bytedance.sdk.open.aweme.authorize.model.Authorization
import com.bytedance.sdk.open.douyin.DouYinOpenApiFactory
import com.bytedance.sdk.open.douyin.DouYinOpenConfig
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class DorroRoModule : Module() {
  /**
   * Reads DOUYIN_CLIENT_KEY from the app's manifest meta-data, trimmed. A missing or blank value
   * reads as empty, which the callers report as not configured.
   */
  private fun getClientKey(pm: PackageManager, packageName: String): String {
    val info = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
    val configured = info.metaData?.getString("DOUYIN_CLIENT_KEY")?.trim()
    // For example, " abc " gives "abc", while "   " trims to empty and falls through to return "".
    if (!configured.isNullOrEmpty()) return configured
    return ""
  }

  override fun definition() = ModuleDefinition {
    Name("DorroRo")

    AsyncFunction("isAvailableAsync") {
      // With no activity, or with no key below, the call answers false instead of rejecting.
      val activity = appContext.currentActivity ?: return@AsyncFunction false
      val pm = activity.packageManager
      val pkg = activity.packageName
      val clientKey = getClientKey(pm, pkg)
      if (clientKey.isEmpty()) {
        return@AsyncFunction false
      }
      // The factory is initialised again on every call with the key just read.
      DouYinOpenApiFactory.init(DouYinOpenConfig(clientKey))
      DouYinOpenApiFactory.create(activity).isAppInstalled
    }

    AsyncFunction("authorizeAsync") { scope: String?, state: String?, promise: Promise ->
      val activity = appContext.currentActivity
      if (activity == null) {
        promise.reject("ERR_DOUYIN_NO_ACTIVITY", "Current activity is not available", null)
        return@AsyncFunction
      }

      val pm = activity.packageManager
      val pkg = activity.packageName
      val clientKey = getClientKey(pm, pkg)
      if (clientKey.isEmpty()) {
        promise.reject("ERR_DOUYIN_NOT_CONFIGURED", "DOUYIN_CLIENT_KEY is missing", null)
        return@AsyncFunction
      }

      DouYinOpenApiFactory.init(DouYinOpenConfig(clientKey))
      val openApi = DouYinOpenApiFactory.create(activity)
      if (!openApi.isAppInstalled) {
        promise.reject("ERR_DOUYIN_NOT_INSTALLED", "Douyin app is not installed", null)
        return@AsyncFunction
      }

      val request = Authorization.Request()
      // A null or blank scope such as " " becomes "user_info", and state is passed on unchanged,
      // even when null.
      request.scope = if (scope.isNullOrBlank()) "user_info" else scope
      request.state = state
      // This names the activity that receives Douyin's response, so it must match the entry
      // activity that settles the stored promise.
      request.callerLocalEntry = "expo.modules.dorroro.DouYinEntryActivity"

      // The entry activity settles this promise once Douyin returns the authorization result
      DorroRoPromiseStore.setPendingPromise(promise)
      // authorize returns without settling anything, and the promise stays pending until the
      // stored one is resolved or rejected.
      openApi.authorize(request)
    }
  }
}
