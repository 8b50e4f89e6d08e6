/*
 * Exposes a native module named "BrinoNor" with three async functions that check vivo push
 * support, read a cached registration id, or obtain a fresh one. Each function first resolves an
 * application context, and the two that contact the push service also confirm that the app_id and
 * api_key manifest entries exist before initializing the client. The client's callback APIs are
 * turned into blocking calls with a CountDownLatch and a 3-second wait. Any non-empty id received
 * is stored in RegIdCache, which also serves as the fallback when the service gives nothing.
 */
package brinonor.module

import expo.modules.kotlin.functions.UntypedAsyncFunctionComponent
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionBuilder
import expo.modules.kotlin.modules.ModuleDefinitionData
import expo.modules.kotlin.types.AnyType
import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import androidx.tracing.Trace
import com.vivo.push.IPushActionListener
import com.vivo.push.PushClient
import com.vivo.push.PushConfig
import com.vivo.push.listener.IPushQueryActionListener
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class BrinoNorModule : Module() {
  /**
   * The React context's application context is tried first, then the current activity's; when both
   * are missing every exported function returns false or null.
   */
  private fun getApplicationContext(): Context? {
    return appContext.reactContext?.applicationContext
      ?: appContext.currentActivity?.applicationContext
  }

  private fun getManifestMetaData(context: Context, key: String): String? {
    val appInfo = context.packageManager.getApplicationInfo(
      context.packageName,
      PackageManager.GET_META_DATA
    )
    // Values are converted with toString, so numeric meta-data entries also come back as strings;
    // blank or missing values come back as null.
    val value = appInfo.metaData?.get(key)?.toString()?.trim()
    return if (value.isNullOrEmpty()) null else value
  }

  /**
   * Initialization and the manifest check run on every call; nothing here records that an earlier
   * call already did them.
   */
  private fun initializeIfNeeded(context: Context) {
    val client = PushClient.getInstance(context)
    client.initialize(
      PushConfig.Builder()
        .agreePrivacyStatement(true)
        .build()
    )
    client.checkManifest()
    Log.i(TAG, "initializeIfNeeded called and manifest checked")
  }

  /**
   * Both keys must be non-blank, and api_key is only read when app_id is present.
   */
  private fun hasVivoCredentials(context: Context): Boolean {
    val appId = getManifestMetaData(context, "com.vivo.push.app_id")
    if (appId.isNullOrBlank()) {
      return false
    }
    val apiKey = getManifestMetaData(context, "com.vivo.push.api_key")
    return !apiKey.isNullOrBlank()
  }

  /**
   * Blocks the caller for up to 3 seconds while waiting for the callback; a failure, a timeout or
   * an empty id all return whatever RegIdCache already holds.
   */
  private fun queryRegId(context: Context, client: PushClient): String? {
    val latch = CountDownLatch(1)
    var value: String? = null
    client.getRegId(object : IPushQueryActionListener {
      override fun onSuccess(regId: String?) {
        value = regId?.trim()
        Log.i(TAG, "queryRegId onSuccess regIdPresent=${!value.isNullOrEmpty()}")
        if (!value.isNullOrEmpty()) {
          RegIdCache.put(context, value!!)
        }
        latch.countDown()
      }

      override fun onFail(errCode: Int?) {
        Log.e(TAG, "queryRegId onFail code=$errCode")
        latch.countDown()
      }
    })
    // On timeout the method still returns, and a late onSuccess can still write to the cache
    // afterwards.
    if (!latch.await(3, TimeUnit.SECONDS)) {
      Log.w(TAG, "queryRegId timeout after 3s")
    }
    return value
      ?: RegIdCache.get(context)
  }

  /**
   * Returns the reported state code, or null if no callback arrives within 3 seconds;
   * getRegIdAsync ignores this value.
   */
  private fun turnOnPush(client: PushClient): Int? {
    val latch = CountDownLatch(1)
    var state: Int? = null
    client.turnOnPush(object : IPushActionListener {
      override fun onStateChanged(code: Int) {
        state = code
        Log.i(TAG, "turnOnPush onStateChanged state=$code")
        latch.countDown()
      }
    })
    if (!latch.await(3, TimeUnit.SECONDS)) {
      Log.w(TAG, "turnOnPush timeout after 3s")
    }
    return state
  }

  override fun definition(): ModuleDefinitionData {
    // Trace section spanning the whole module definition
    val sectionName = "${javaClass}.ModuleDefinition"
    // The section is closed in finally, so the trace stays balanced even if building the module
    // throws.
    Trace.beginSection("[ExpoModulesCore] $sectionName")
    try {
      val builder = ModuleDefinitionBuilder(this)
      builder.Name("BrinoNor")

      // Resolves to false without a context or credentials; otherwise the client is initialized
      // and its isSupport result is returned.
      val isSupportedAsync = UntypedAsyncFunctionComponent("isSupportedAsync", arrayOf<AnyType>()) isSupported@{ _: Array<out Any?> ->
        val context = getApplicationContext() ?: return@isSupported false
        if (!hasVivoCredentials(context)) {
          Log.w(TAG, "isSupportedAsync missing vivo config")
          return@isSupported false
        }
        initializeIfNeeded(context)
        val supported = PushClient.getInstance(context).isSupport()
        Log.i(TAG, "isSupportedAsync supported=$supported")
        supported
      }
      builder.asyncFunctions.put("isSupportedAsync", isSupportedAsync)

      // Reads only the cache, with no credential check and no SDK call.
      val getCachedRegIdAsync = UntypedAsyncFunctionComponent("getCachedRegIdAsync", arrayOf<AnyType>()) getCachedRegId@{ _: Array<out Any?> ->
        val context = getApplicationContext() ?: return@getCachedRegId null
        val regId = RegIdCache.get(context)
        Log.i(TAG, "getCachedRegIdAsync cachedRegIdPresent=${!regId.isNullOrBlank()}")
        regId
      }
      builder.asyncFunctions.put("getCachedRegIdAsync", getCachedRegIdAsync)

      // Steps: check credentials, initialize, check support (unsupported returns the cache),
      // return a non-blank cached id, then turn push on and query up to three times; in the worst
      // case this blocks for 3 + 3×3 + 2×0.7 = 13.4 seconds.
      val getRegIdAsync = UntypedAsyncFunctionComponent("getRegIdAsync", arrayOf<AnyType>()) getRegId@{ _: Array<out Any?> ->
        val context = getApplicationContext() ?: return@getRegId null
        if (!hasVivoCredentials(context)) {
          Log.w(TAG, "getRegIdAsync missing vivo config")
          return@getRegId null
        }
        initializeIfNeeded(context)
        val client = PushClient.getInstance(context)
        val supported = client.isSupport()
        Log.i(TAG, "getRegIdAsync support=$supported")
        if (!supported) {
          val fallback = RegIdCache.get(context)
          Log.w(TAG, "getRegIdAsync unsupported, fallback cachedRegIdPresent=${!fallback.isNullOrBlank()}")
          return@getRegId fallback
        }
        val cached = RegIdCache.get(context)
        if (!cached.isNullOrBlank()) {
          Log.i(TAG, "getRegIdAsync using cached regId")
          return@getRegId cached
        }
        Log.i(TAG, "getRegIdAsync turnOnPush start")
        turnOnPush(client)

        repeat(3) { attempt ->
          Log.i(TAG, "getRegIdAsync attempt=${attempt + 1}")
          val regId = queryRegId(context, client)
          if (!regId.isNullOrBlank()) {
            Log.i(TAG, "getRegIdAsync success attempt=${attempt + 1}")
            return@getRegId regId
          }
          // The 700 ms pause falls only between attempts, so there is none after the third.
          if (attempt < 2) {
            Log.w(TAG, "getRegIdAsync empty result attempt=${attempt + 1}, retrying")
            Thread.sleep(700)
          }
        }
        // queryRegId already falls back to the cache, so this usually repeats the last lookup's
        // result.
        val fallback = RegIdCache.get(context)
        Log.w(TAG, "getRegIdAsync finished without regId, cachedRegIdPresent=${!fallback.isNullOrBlank()}")
        fallback
      }
      builder.asyncFunctions.put("getRegIdAsync", getRegIdAsync)

      return builder.buildModule()
    } finally {
      Trace.endSection()
    }
  }

  companion object {
    private const val TAG = "BrinoNorModule"
  }
}
