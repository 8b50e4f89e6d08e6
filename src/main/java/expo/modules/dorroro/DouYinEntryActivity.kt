/*
 * Receives the Douyin SDK's authorization callback intent and turns its outcome into a code or an
 * error reported through DorroRoPromiseStore. On creation and on every new intent, the client key
 * is read from manifest meta-data, the SDK factory is set up with it, and a new API object handles
 * the current intent. That API calls back into onResp or onErrorIntent. Every path closes the
 * activity with finish().
 */
package expo.modules.dorroro

import com.bytedance.sdk.open.aweme.common.handler.IApiEventHandler
import com.bytedance.sdk.open.aweme.common.model.BaseReq
import com.bytedance.sdk.open.aweme.common.model.BaseResp
import com.bytedance.sdk.open.douyin.DouYinOpenApiFactory
import com.bytedance.sdk.open.douyin.DouYinOpenConfig
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import douyin.DorroRoPromiseStore
import com.bytedance.sdk.open.aweme.authorize.model.Authorization

class DouYinEntryActivity : Activity(), IApiEventHandler {
  // Reads the client key from the manifest meta-data; without one it is empty (not configured).
  private fun getClientKey(): String {
    val info =
      packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
    val configured = info.metaData
      ?.getString("DOUYIN_CLIENT_KEY")
      ?.trim()
      ?.takeIf { it.isNotEmpty() }
    return configured ?: ""
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    registerAndHandleIntent()
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // Without setIntent, the handler below would keep reading the intent that first launched the
    // activity instead of the new one.
    setIntent(intent)
    registerAndHandleIntent()
  }

  private fun registerAndHandleIntent() {
    val clientKey = getClientKey()
    if (clientKey.isNotEmpty()) {
      // Init runs before create on every intent, so the API is always built with the key just
      // read.
      DouYinOpenApiFactory.init(DouYinOpenConfig(clientKey))
      val api = DouYinOpenApiFactory.create(this)
      api.handleIntent(intent, this)
    } else {
      DorroRoPromiseStore.reportError(
        "ERR_DOUYIN_NOT_CONFIGURED",
        "DOUYIN_CLIENT_KEY is missing"
      )
      finish()
    }
  }

  override fun onReq(req: BaseReq?) {
    // No-op for auth callback entry.
  }

  override fun onErrorIntent(intent: Intent) {
    DorroRoPromiseStore.reportError(
      "ERR_DOUYIN_INVALID_INTENT",
      "Douyin callback intent is invalid"
    )
    finish()
  }

  override fun onResp(resp: BaseResp?) {
    val authResp = resp as? Authorization.Response
    if (authResp == null) {
      DorroRoPromiseStore.reportError("ERR_DOUYIN_INVALID_RESPONSE", "Douyin auth response is invalid")
      finish()
      return
    }

    // Only code 0 counts as success, and -2 is reported as a cancellation. Any other value is a
    // failure: errorCode 5, for example, yields ERR_DOUYIN_AUTH_FAILED with the SDK's message or a
    // default.
    when (authResp.errorCode) {
      0 -> {
        // A null auth code is treated like an empty one and reported as ERR_DOUYIN_NO_CODE.
        val code = authResp.authCode ?: ""
        if (code.isNotEmpty()) {
          DorroRoPromiseStore.reportCode(code, authResp.state)
        } else {
          DorroRoPromiseStore.reportError("ERR_DOUYIN_NO_CODE", "Douyin auth code is empty")
        }
      }
      -2 -> {
        DorroRoPromiseStore.reportError(
          "ERR_DOUYIN_AUTH_CANCELLED",
          authResp.errorMsg ?: "Douyin auth cancelled"
        )
      }
      else -> {
        DorroRoPromiseStore.reportError(
          "ERR_DOUYIN_AUTH_FAILED",
          authResp.errorMsg ?: "Douyin auth failed"
        )
      }
    }
    finish()
  }
}
