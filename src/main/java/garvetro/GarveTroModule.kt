/*
 * Exposes Honor push support checks and push token retrieval to JavaScript as an Expo module named
 * GarveTro. Each async function first resolves an application context and returns false or null
 * when there is none. Token retrieval requires a non-blank app_id manifest entry and device
 * support, and prefers the token stored in RegIdCache. Only when that cache is empty does it
 * initialize the Honor client and ask for a fresh token, up to three times, through the blocking
 * requestPushToken helper, which saves any token it receives back into RegIdCache.
 */
package garvetro

import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import com.hihonor.push.sdk.HonorPushCallback
import com.hihonor.push.sdk.HonorPushClient
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class GarveTroModule : Module() {
  // Prefers the current activity's application context, then the React context's.
  private val context: Context?
    get() {
      appContext.currentActivity?.applicationContext?.let { return it }
      return appContext.reactContext?.applicationContext
    }

  /**
   * Returns null when the meta-data bundle or key is missing or the value trims to empty;
   * non-string values such as numbers are converted through toString.
   */
  private fun getManifestMetaData(context: Context, key: String): String? {
    val appInfo = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
    val bundle: Bundle? = appInfo.metaData
    val raw = bundle?.get(key)
    return raw?.toString()?.trim()?.takeIf { it.isNotEmpty() }
  }

  /**
   * isSupportedAsync and getPushTokenAsync both call this before touching the SDK.
   */
  private fun hasHonorConfig(context: Context): Boolean {
    val appId = getManifestMetaData(context, "com.hihonor.push.app_id")
    return !appId.isNullOrBlank()
  }

  // Blocks for up to 5 seconds waiting for the SDK callback; falls back to the cached token.
  private fun requestPushToken(context: Context, client: HonorPushClient): String? {
    // Either callback releases the latch, so await returns as soon as the SDK answers and only
    // runs the full 5 seconds if no callback arrives.
    val latch = CountDownLatch(1)
    var token: String? = null

    client.getPushToken(object : HonorPushCallback<String> {
      override fun onSuccess(result: String?) {
        token = result?.trim()
        Log.i("GarveTroModule", "requestPushToken onSuccess tokenPresent=${!token.isNullOrEmpty()}")
        if (!token.isNullOrEmpty()) {
          // Saving here lets later getCachedPushTokenAsync calls and the cache-first check in
          // getPushTokenAsync return this token without asking the SDK again.
          RegIdCache.saveToken(context, token!!)
        }
        latch.countDown()
      }

      override fun onFailure(code: Int, error: String?) {
        Log.e("GarveTroModule", "requestPushToken onFailure code=$code error=$error")
        latch.countDown()
      }
    })

    val completed = latch.await(5, TimeUnit.SECONDS)
    if (!completed) {
      Log.w("GarveTroModule", "requestPushToken timeout after 5s")
    }
    // On failure or timeout, token is still null here, so the caller gets the cached token, which
    // may be null too.
    return token ?: RegIdCache.getCachedToken(context)
  }

  override fun definition() = ModuleDefinition {
    Name("GarveTro")

    AsyncFunction("isSupportedAsync") { ->
      val ctx = context ?: return@AsyncFunction false
      val hasConfig = hasHonorConfig(ctx)
      // When the config is missing, the SDK support check is skipped entirely.
      val supported = if (!hasConfig) false else HonorPushClient.getInstance().checkSupportHonorPush(ctx)
      Log.i("GarveTroModule", "isSupportedAsync hasConfig=$hasConfig supported=$supported")
      supported
    }

    // Only reads the cache, with no config or support check, so it can return a token even where
    // isSupportedAsync resolves false.
    AsyncFunction("getCachedPushTokenAsync") { ->
      val ctx = context ?: return@AsyncFunction null
      val cachedToken = RegIdCache.getCachedToken(ctx)
      Log.i("GarveTroModule", "getCachedPushTokenAsync cachedTokenPresent=${!cachedToken.isNullOrBlank()}")
      cachedToken
    }

    AsyncFunction("getPushTokenAsync") { ->
      val ctx = context ?: return@AsyncFunction null
      if (!hasHonorConfig(ctx)) {
        Log.w("GarveTroModule", "getPushTokenAsync missing honor config")
        return@AsyncFunction null
      }

      val client = HonorPushClient.getInstance()
      val supported = client.checkSupportHonorPush(ctx)
      Log.i("GarveTroModule", "getPushTokenAsync support=$supported")
      if (!supported) {
        val cached = RegIdCache.getCachedToken(ctx)
        Log.w("GarveTroModule", "getPushTokenAsync unsupported, fallback cachedTokenPresent=${!cached.isNullOrBlank()}")
        return@AsyncFunction cached
      }

      // A stored non-blank token skips client initialization and the request, so a fresh token is
      // fetched only while the cache is empty.
      val cached = RegIdCache.getCachedToken(ctx)
      if (!cached.isNullOrBlank()) {
        Log.i("GarveTroModule", "getPushTokenAsync using cached token")
        return@AsyncFunction cached
      }

      client.init(ctx, false)
      Log.i("GarveTroModule", "getPushTokenAsync client initialized, requesting token")

      // With no callbacks at all, the worst case is three 5-second waits plus two 700 ms pauses,
      // about 16.4 s, during which this function's thread is blocked.
      var attempt = 0
      while (attempt < 3) {
        attempt += 1
        Log.i("GarveTroModule", "getPushTokenAsync attempt=$attempt")
        val token = requestPushToken(ctx, client)
        if (!token.isNullOrBlank()) {
          Log.i("GarveTroModule", "getPushTokenAsync success attempt=$attempt")
          return@AsyncFunction token
        }
        if (attempt < 3) {
          Log.w("GarveTroModule", "getPushTokenAsync empty result attempt=$attempt, retrying")
          Thread.sleep(700)
        }
      }

      // This is usually null, since each attempt already fell back to the cache before returning
      // blank.
      val fallback = RegIdCache.getCachedToken(ctx)
      Log.w("GarveTroModule", "getPushTokenAsync finished without token, cachedTokenPresent=${!fallback.isNullOrBlank()}")
      fallback
    }
  }
}
