package qq

import com.tencent.tauth.IUiListener
import com.tencent.tauth.UiError
import org.json.JSONObject

/**
 * Receives the QQ login result (forwarded by QqModule's OnActivityResult) and hands it to the live
 * module: a completed login keeps the tokens and every outcome is sent as "onLoginFinished", with
 * "type" "complete" (openId, accessToken, expiresIn), "error" (errorCode, errorMessage, errorDetail)
 * or "cancel".
 */
class QqListener : IUiListener {
  override fun onComplete(response: Any?) {
    val module = QqModule.getInstance() ?: return
    val json = response as? JSONObject
    if (json == null || json.length() == 0) {
      onError(UiError(-1, "QQ login response is empty", response?.toString()))
      return
    }
    val openId = json.optString("openid")
    val accessToken = json.optString("access_token")
    val expiresIn = json.optString("expires_in")
    module.updateTokens(openId, accessToken, expiresIn)
    module.sendLoginFinished(
      mapOf("type" to "complete", "openId" to openId, "accessToken" to accessToken, "expiresIn" to expiresIn)
    )
  }

  override fun onError(e: UiError?) {
    QqModule.getInstance()?.sendLoginFinished(
      mapOf(
        "type" to "error",
        "errorCode" to e?.errorCode,
        "errorMessage" to e?.errorMessage,
        "errorDetail" to e?.errorDetail,
      )
    )
  }

  override fun onCancel() {
    QqModule.getInstance()?.sendLoginFinished(mapOf("type" to "cancel"))
  }
}
