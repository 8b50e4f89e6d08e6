/*
 * Exposes the Tencent QQ SDK to JavaScript as the QqSdk module. init builds the SDK handle and a
 * fresh QqListener, login starts authorization, and activity results are routed through
 * Tencent.onActivityResultData to that listener. init must run before login or getLoginTokenInfo,
 * which otherwise reject with ERR_QQ_NOT_INITIALIZED. The companion keeps the live module so
 * sendLoginFinished and updateTokens can be reached from outside it.
 */
package qq

import com.tencent.tauth.Tencent
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import android.content.pm.PackageManager

class QqModule : Module() {
  /**
   * Set by init, and each init call replaces both; listener is assigned even when createInstance
   * returns null.
   */
  private var sdk: Tencent? = null
  private var listener: QqListener? = null

  override fun definition() = ModuleDefinition {
    Name("QqSdk")

    OnCreate {
      // Published for getInstance and cleared on destroy, so a destroyed module is not handed out.
      instance = this@QqModule
    }

    OnDestroy {
      instance = null
    }

    // Before init the listener is still null and is forwarded as such.
    OnActivityResult { sender, payload ->
      Tencent.onActivityResultData(payload.requestCode, payload.resultCode, payload.data, listener)
    }

    Events("onLoginFinished")

    AsyncFunction("init") { qqAppId: String, qid: String? ->
      val context = appContext.reactContext ?: throw CodedException(
        "ERR_QQ_NO_CONTEXT",
        "React context is not available",
        null
      )
      // Trimming makes a whitespace-only id fail the emptiness check below.
      val appId = qqAppId.trim()
      if (appId.isEmpty()) {
        throw CodedException("ERR_QQ_NOT_CONFIGURED", "QQ app id is missing", null)
      }

      Tencent.setIsPermissionGranted(true)

      sdk = Tencent.createInstance(appId, context)
      listener = QqListener()

      if (sdk == null) {
        throw CodedException("ERR_QQ_INIT_FAILED", "Init QQ SDK failed", null)
      }
    }

    AsyncFunction("isQQInstalledAsync") {
      val context = appContext.reactContext ?: return@AsyncFunction false
      // QQ itself first, then TIM as an alternative client
      try {
        context.packageManager.getPackageInfo("com.tencent.mobileqq", PackageManager.GET_ACTIVITIES)
        true
      } catch (_: Exception) {
        try {
          context.packageManager.getPackageInfo("com.tencent.tim", PackageManager.GET_ACTIVITIES)
          true
        } catch (_: Exception) {
          false
        }
      }
    }

    AsyncFunction("login") { scope: Array<String>, promise: Promise ->
      val currentActivity = appContext.currentActivity
        ?: throw CodedException("ERR_QQ_NO_ACTIVITY", "Current activity is not available", null)
      val qqSdk = sdk
        ?: throw CodedException("ERR_QQ_NOT_INITIALIZED", "Please call init first", null)
      // Blank entries are dropped, so ["", "all"] becomes "all", and an empty or all-blank array
      // falls back to get_user_info.
      val scopeStr = scope
        .filter { it.isNotBlank() }
        .joinToString(",")
        .ifBlank { "get_user_info" }

      // The result does not come back from this call; OnActivityResult hands it to the same
      // listener, which sends it as "onLoginFinished". The promise settles once login has started.
      qqSdk.login(currentActivity, scopeStr, listener)
      promise.resolve(null)
    }

    AsyncFunction("getLoginTokenInfo") {
      val qqSdk = sdk
        ?: throw CodedException("ERR_QQ_NOT_INITIALIZED", "Please call init first", null)
      // expirationDate is expiresIn scaled by 1000, so 1700000000 becomes 1700000000000.
      return@AsyncFunction mapOf(
        "openId" to qqSdk.openId,
        "accessToken" to qqSdk.accessToken,
        "expirationDate" to qqSdk.expiresIn * 1000,
      )
    }
  }

  fun sendLoginFinished(payload: Map<String, Any?>) {
    sendEvent("onLoginFinished", payload)
  }

  /**
   * Both calls are skipped before init because sdk is still null.
   */
  fun updateTokens(openId: String?, accessToken: String?, expiresIn: String?) {
    sdk?.setOpenId(openId)
    sdk?.setAccessToken(accessToken, expiresIn)
  }

  companion object {
    private var instance: QqModule? = null

    fun getInstance(): QqModule? = instance
  }
}
