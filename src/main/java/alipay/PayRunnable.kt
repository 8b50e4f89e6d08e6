/*
 * Carries out one Alipay payment on the module's executor thread and settles the JavaScript
 * promise with the SDK's result fields. If the SDK throws, the promise is rejected instead.
 */
package alipay

import android.app.Activity
import android.util.Log
import com.alipay.sdk.app.PayTask
import expo.modules.kotlin.Promise

internal class PayRunnable(
  private val activity: Activity,
  private val orderString: String,
  private val module: AlipaySdkModule,
  private val promise: Promise
) : Runnable {
  override fun run() {
    try {
      // The returned map is read for resultStatus, memo and result, and the log keeps at most 300
      // characters of result.
      val payResult = PayTask(activity).payV2(orderString, true)
      Log.d(
        module.moduleName,
        "payAsync result resultStatus=${payResult["resultStatus"].orEmpty()} memo=${payResult["memo"].orEmpty()} result=${payResult["result"].orEmpty().take(300)}"
      )

      // resultStatus 为 null 时返回空字符串
      val resultMap = mapOf(
        "resultStatus" to (payResult["resultStatus"] ?: ""),
        "memo" to payResult["memo"],
        "result" to payResult["result"]
      )
      // memo and result are passed through as they are, so either may be null on the JavaScript
      // side.
      promise.resolve(resultMap)
    } catch (e: Exception) {
      Log.e(module.moduleName, "payAsync failed: ${e.message}", e)
      // If the exception has no message, a fixed text is used in its place.
      promise.reject("ERR_ALIPAY_PAY_FAILED", e.message ?: "Alipay pay failed", e)
    }
  }
}
