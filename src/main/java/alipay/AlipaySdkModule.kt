/*
 * Exposes two async calls to JavaScript. The first reports whether the Alipay app package is
 * present on the device. The second checks the order string and hands it to a PayRunnable on a
 * single-thread executor, which settles the promise later. The executor is shut down when the
 * module is destroyed.
 */
package alipay

import android.content.pm.PackageManager
import android.util.Log
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.util.concurrent.Executors

/**
 * Alipay SDK expo module
 *
 * It includes :
 * - isAlipayInstalledAsync
 * - payAsync
 */
internal class AlipaySdkModule : Module() {
  /**
   * Runs each PayRunnable off the calling thread, one at a time, in the order they were submitted.
   */
  private val executor = Executors.newSingleThreadExecutor()
  /**
   * Also used by PayRunnable as its log tag.
   */
  internal val moduleName: String = "AlipaySdkModule"

  override fun definition() = ModuleDefinition {
    Name("AlipaySdk")

    // isAlipayInstalledAsync
    AsyncFunction("isAlipayInstalledAsync") {
      // Without a React context the call reports false instead of failing.
      val context = appContext.reactContext ?: return@AsyncFunction false
      try {
        // getPackageInfo throws when the package is absent, and the catch below turns that into
        // false.
        context.packageManager.getPackageInfo("com.eg.android.AlipayGphone", PackageManager.GET_ACTIVITIES)
        true
      } catch (_: Exception) {
        false
      }
    }

    // payAsync
    AsyncFunction("payAsync") { orderString: String, promise: Promise ->
      val activity = appContext.currentActivity
      if (activity == null) {
        promise.reject("ERR_ALIPAY_NO_ACTIVITY", "Current activity is not available", null)
        return@AsyncFunction
      }

      // For example, "  abc\n" becomes "abc", and a string of only whitespace becomes empty and is
      // rejected below.
      val normalizedOrderString = orderString.trim()
      if (normalizedOrderString.isEmpty()) {
        promise.reject("ERR_ALIPAY_INVALID_PARAMS", "Alipay order string is required", null)
        return@AsyncFunction
      }

      // Only the first 160 characters of the order are logged.
      Log.d(moduleName, "payAsync start length=${normalizedOrderString.length} head=${normalizedOrderString.take(160)}")
      // This call returns at once, and the runnable resolves or rejects the promise when payment
      // ends.
      executor.execute(PayRunnable(activity, normalizedOrderString, this@AlipaySdkModule, promise))
    }

    OnDestroy {
      executor.shutdown()
    }
  }
}
