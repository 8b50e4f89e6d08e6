/*
 * Exposes an Expo module named OppoPush that checks Heytap push support and gets a push register
 * id for JavaScript callers. The app key and secret come from manifest meta-data. Without both,
 * the support check returns false and id lookups return null. getRegisterIdAsync first returns any
 * live or cached id. Otherwise it calls register once and then retryGetRegister up to twice. Each
 * call blocks on a CountDownLatch that RegisterCallback counts down, for at most 5 seconds, with
 * 800 ms pauses between attempts. A successful callback writes the id to RegIdCache, so
 * getBestRegisterId can find it even after a timeout.
 */
package expo.modules.oppopush

import com.heytap.msp.push.HeytapPushManager
import com.heytap.msp.push.callback.ICallBackResultService
import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import pushcache.RegIdCache

class OppoPushModule : Module() {
  /**
   * Holds the app key and secret from the manifest; getOppoConfig builds it only when both are
   * non-blank.
   */
  private data class OppoConfig(
    val appKey: String,
    val appSecret: String,
  )

  companion object {
    private const val TAG = "OppoPushModule"
    private const val OPPO_APP_KEY_META = "com.oppo.push.app_key"
    private const val OPPO_APP_SECRET_META = "com.oppo.push.app_secret"
  }

  /**
   * Gives each registration attempt its own latch and result sink; the callback saves a successful
   * id to RegIdCache before calling onRegisterId.
   */
  private fun createCallback(
    context: Context,
    latch: CountDownLatch,
    onRegisterId: (String?) -> Unit,
  ): ICallBackResultService = RegisterCallback(
    context = context,
    onRegisterId = onRegisterId,
    latch = latch,
  )

  /**
   * Tries the React context's application context first, then the current activity's; when both
   * are null, every exported function returns false or null early.
   */
  private fun getApplicationContext(): Context? = appContext.reactContext?.applicationContext ?: appContext.currentActivity?.applicationContext

  // Prefers the id reported by the SDK (and caches it), otherwise falls back to the locally cached id.
  private fun getBestRegisterId(context: Context): String? {
    // Both an exception from the SDK and a blank result count as having no live id, which sends
    // the lookup to the local cache.
    val liveRegisterId = runCatching { HeytapPushManager.getRegisterID() }
      .getOrNull()
      ?.trim()
      ?.takeIf { it.isNotEmpty() }

    if (liveRegisterId != null) {
      RegIdCache.saveRegIdToLocal(context, liveRegisterId)
      return liveRegisterId
    }

    return RegIdCache.getRegIdFromLocal(context)
  }

  /**
   * Non-string meta-data values are converted with toString; a missing bundle, a missing key or a
   * whitespace-only value yields null.
   */
  private fun getManifestMetaData(context: Context, key: String): String? {
    val appInfo = context.packageManager.getApplicationInfo(
      context.packageName,
      PackageManager.GET_META_DATA,
    )

    return appInfo.metaData
      ?.get(key)
      ?.toString()
      ?.trim()
      ?.takeIf { it.isNotEmpty() }
  }

  private fun getOppoConfig(context: Context): OppoConfig? {
    val appKey = getManifestMetaData(context, OPPO_APP_KEY_META)
    val appSecret = getManifestMetaData(context, OPPO_APP_SECRET_META)

    // Both values are required, so a valid key with a missing secret still disables the module.
    if (appKey.isNullOrBlank() || appSecret.isNullOrBlank()) {
      return null
    }

    return OppoConfig(appKey = appKey, appSecret = appSecret)
  }

  /**
   * Runs init with SDK logging off on each call, before isSupportPush or any registration.
   */
  private fun initializeIfNeeded(context: Context) {
    val needSdkLog = false
    HeytapPushManager.init(context, needSdkLog)
    Log.i(TAG, "initializeIfNeeded called needSdkLog=$needSdkLog")
  }

  private fun register(context: Context, config: OppoConfig): String? {
    val latch = CountDownLatch(1)
    // The SDK callback writes this and the method reads it after the latch wait; countDown runs
    // after onRegisterId, so a delivered id is visible once await returns true.
    var registerIdRef: String? = null

    HeytapPushManager.setAppKeySecret(config.appKey, config.appSecret)

    val callback = createCallback(context, latch) { registerId ->
      registerIdRef = registerId
    }

    HeytapPushManager.setPushCallback(callback)
    Log.i(TAG, "register start")
    HeytapPushManager.register(context, config.appKey, config.appSecret, callback)
    // await returns false if neither onRegister nor onError fired within 5 seconds; a timeout is
    // not raised as an error, and the method falls through to the cache lookup.
    if (!latch.await(5, TimeUnit.SECONDS)) {
      Log.w(TAG, "register timeout after 5s")
    }

    return registerIdRef ?: getBestRegisterId(context)
  }

  /**
   * Unlike register, this only calls getRegister and relies on the callback installed through
   * setPushCallback to count down the new latch; attempt is used only in log messages.
   */
  private fun retryGetRegister(context: Context, config: OppoConfig, attempt: Int): String? {
    val latch = CountDownLatch(1)
    var registerIdRef: String? = null

    HeytapPushManager.setAppKeySecret(config.appKey, config.appSecret)
    HeytapPushManager.setPushCallback(createCallback(context, latch) { registerId ->
      registerIdRef = registerId
    })

    Log.i(TAG, "retryGetRegister start attempt=$attempt")
    HeytapPushManager.getRegister()
    if (!latch.await(5, TimeUnit.SECONDS)) {
      Log.w(TAG, "retryGetRegister timeout after 5s attempt=$attempt")
    }

    return registerIdRef ?: getBestRegisterId(context)
  }

  override fun definition() = ModuleDefinition {
    Name("OppoPush")

    // The isNotBlank checks on the config always pass here, because getOppoConfig already rejects
    // blank values.
    AsyncFunction("isSupportedAsync") {
      val context = getApplicationContext() ?: return@AsyncFunction false
      val config = getOppoConfig(context) ?: return@AsyncFunction false
      initializeIfNeeded(context)
      val supported = config.appKey.isNotBlank() && config.appSecret.isNotBlank() && HeytapPushManager.isSupportPush(context)
      Log.i(TAG, "isSupportedAsync hasConfig=true supported=$supported")
      supported
    }

    // Needs no manifest config and does not call init, but getBestRegisterId can still save a live
    // SDK id into the cache.
    AsyncFunction("getCachedRegisterIdAsync") {
      val context = getApplicationContext() ?: return@AsyncFunction null
      val cachedRegisterId = getBestRegisterId(context)
      Log.i(TAG, "getCachedRegisterIdAsync cachedRegisterIdPresent=${!cachedRegisterId.isNullOrBlank()}")
      cachedRegisterId
    }

    AsyncFunction("getRegisterIdAsync") {
      val context = getApplicationContext() ?: return@AsyncFunction null
      val config = getOppoConfig(context) ?: run {
        Log.w(TAG, "getRegisterIdAsync missing oppo config")
        return@AsyncFunction null
      }

      initializeIfNeeded(context)
      val isSupported = HeytapPushManager.isSupportPush(context)
      Log.i(TAG, "getRegisterIdAsync support=$isSupported")
      // On an unsupported device no registration is tried, but a previously cached id is still
      // returned.
      if (!isSupported) {
        val unsupportedFallback = getBestRegisterId(context)
        Log.w(TAG, "getRegisterIdAsync unsupported, fallback cachedRegisterIdPresent=${!unsupportedFallback.isNullOrBlank()}")
        return@AsyncFunction unsupportedFallback
      }

      // The return inside also exits the whole function as soon as any non-blank id is known,
      // which skips registration.
      getBestRegisterId(context)?.takeIf { it.isNotBlank() }?.also { cachedRegisterId ->
        Log.i(TAG, "getRegisterIdAsync using cached registerId")
        return@AsyncFunction cachedRegisterId
      }

      // First attempt registers, later attempts only ask the SDK for the id again.
      repeat(3) { index ->
        val attempt = index + 1
        Log.i(TAG, "getRegisterIdAsync attempt=$attempt")
        val registerId = if (index == 0) {
          register(context, config)
        } else {
          retryGetRegister(context, config, attempt)
        }

        if (!registerId.isNullOrBlank()) {
          Log.i(TAG, "getRegisterIdAsync success attempt=$attempt")
          return@AsyncFunction registerId
        }

        // Sleeps only between attempts. The worst case is three 5 s waits plus two 800 ms pauses,
        // about 16.6 s, all on the calling thread.
        if (index < 2) {
          Log.w(TAG, "getRegisterIdAsync empty result attempt=$attempt, retrying")
          Thread.sleep(800)
        }
      }

      // This last read catches an id whose callback arrived after its attempt timed out.
      val lateCached = getBestRegisterId(context)
      Log.w(TAG, "getRegisterIdAsync finished without registerId, cachedRegisterIdPresent=${!lateCached.isNullOrBlank()}")
      lateCached
    }
  }
}
