/*
 * Exercises the four push modules through the Expo host, setting each SDK's supported flag,
 * answering flag and assigned id directly. Registration needs manifest keys and a supported
 * service. An id it obtains is cached per module and outlives a new AppContext, so cached lookups
 * and later registrations return it even when the service is silent or unsupported.
 */
package push

import android.os.Bundle
import org.robolectric.RuntimeEnvironment
import com.heytap.msp.push.HeytapPushManager
import com.hihonor.push.sdk.HonorPushClient
import com.vivo.push.PushClient
import com.xiaomi.mipush.sdk.MiPushClient
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.callAsync
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The four push modules, called by name through the Expo host as JavaScript calls them. */
@RunWith(RobolectricTestRunner::class)
class PushRegistrationTest {
  /** A module, its function names and its stand-in service: supported, answers, assigned id. */
  private class Vendor(
    val module: String, val cached: String, val register: String,
    val service: (Boolean, Boolean, String?) -> Unit, val serviceId: () -> String?,
  )

  /**
   * Each entry pairs a module with its cached and register function names, a setter for its SDK's
   * supported flag, answering flag and id, and a reader of that id.
   */
  private val vendors = listOf(
    Vendor("BrinoNor", "getCachedRegIdAsync", "getRegIdAsync",
      { s, a, id -> PushClient.serviceSupported = s; PushClient.serviceAnswers = a; PushClient.regId = id }) { PushClient.regId },
    Vendor("GarveTro", "getCachedPushTokenAsync", "getPushTokenAsync",
      { s, a, id -> HonorPushClient.serviceSupported = s; HonorPushClient.serviceAnswers = a; HonorPushClient.pushToken = id }) { HonorPushClient.pushToken },
    Vendor("OppoPush", "getCachedRegisterIdAsync", "getRegisterIdAsync",
      { s, a, id -> HeytapPushManager.serviceSupported = s; HeytapPushManager.serviceAnswers = a; HeytapPushManager.registerId = id }) { HeytapPushManager.registerId },
    Vendor("XiaomiPush", "getCachedRegIdAsync", "getRegIdAsync",
      { s, a, id -> MiPushClient.serviceSupported = s; MiPushClient.serviceAnswers = a; MiPushClient.regId = id }) { MiPushClient.regId },
  )

  private val app = RuntimeEnvironment.getApplication()
  private lateinit var host: AppContext

  @Before
  fun setUp() {
    // Every test starts from supported, answering services that hold no id.
    vendors.forEach { it.service(true, true, null) }
    host = AppContext(app)
  }

  /** The deployer's vendor keys, as manifest meta-data. */
  private fun configure() {
    shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData = Bundle().apply {
      listOf("com.vivo.push.app_id", "com.vivo.push.api_key", "com.hihonor.push.app_id", "com.oppo.push.app_key",
        "com.oppo.push.app_secret", "com.xiaomi.push.app_id", "com.xiaomi.push.app_key").forEach { putString(it, "k-$it") }
      // Replaces the string put above with an Int under the same key.
      putInt("com.xiaomi.push.app_id", 28823037) // numeric meta-data is read as text
    }
  }

  /**
   * Waits up to 20 seconds for the promise and returns its value.
   */
  private fun AppContext.call(module: String, function: String) = callAsync(module, function).await().value

  @Test
  fun configuredDeviceRegistersOnceThenEachModuleServesItsOwnCachedId() {
    configure()
    val ids = vendors.map { v ->
      assertEquals(v.module, true, host.call(v.module, "isSupportedAsync"))
      assertNull(v.module, host.call(v.module, v.cached))
      val id = host.call(v.module, v.register)
      assertNotNull(v.module, id)
      assertEquals(v.module, v.serviceId(), id)
      id
    }
    // The services now forget the ids and fall silent: only each module's own cache can answer,
    // also after a restart of the app.
    vendors.forEach { it.service(true, false, null) }
    // A new AppContext creates the modules again but keeps the application's stored data, as after
    // a restart.
    val restarted = AppContext(app)
    vendors.forEachIndexed { i, v ->
      assertEquals(v.module, ids[i], restarted.call(v.module, v.cached))
      // Registration also returns the cached id while the service stays silent.
      assertEquals(v.module, ids[i], restarted.call(v.module, v.register))
    }
  }

  @Test
  fun unconfiguredDeviceNeverRegisters() {
    vendors.forEach { v ->
      assertEquals(v.module, false, host.call(v.module, "isSupportedAsync"))
      // Without the manifest keys no registration happens, so the service never holds an id.
      assertNull(v.module, host.call(v.module, v.register))
      assertNull(v.module, v.serviceId())
    }
  }

  @Test
  fun unsupportedDeviceAnswersOnlyWhatWasCachedBefore() {
    configure()
    vendors.forEach { it.service(false, true, null) }
    vendors.forEach { v ->
      assertEquals(v.module, false, host.call(v.module, "isSupportedAsync"))
      assertNull(v.module, host.call(v.module, v.register))
      assertNull(v.module, v.serviceId())
    }
    vendors.forEach { it.service(true, true, null) }
    val ids = vendors.map { host.call(it.module, it.register) }
    vendors.forEach { it.service(false, true, null) }
    // Once ids are registered on a supported service, an unsupported service still yields the same
    // ids from each module's cache.
    assertEquals(ids, vendors.map { host.call(it.module, it.register) })
  }

  @Test
  fun cachedLookupsAdoptAnIdTheSdkAlreadyKnows() {
    // Only the OPPO and Xiaomi modules are expected to adopt an id the SDK already holds, here
    // without any manifest keys.
    val known = vendors.filter { it.module == "OppoPush" || it.module == "XiaomiPush" }
    known.forEach { it.service(true, true, "live-${it.module}") }
    known.forEach { assertEquals("live-${it.module}", host.call(it.module, it.cached)) }
    known.forEach { it.service(true, true, null) }
    // After the SDK forgets its id the cached lookup still returns it, so the adopted id was
    // stored.
    known.forEach { assertEquals("live-${it.module}", host.call(it.module, it.cached)) }
  }

  @Test
  fun xiaomiRegistrationThatGetsNoAnswerGivesNullAfterPolling() {
    configure()
    MiPushClient.serviceAnswers = false
    val start = System.nanoTime()
    assertNull(host.call("XiaomiPush", "getRegIdAsync"))
    // Registration against a silent Xiaomi service gives null only after polling for at least 3.3
    // seconds.
    assertTrue((System.nanoTime() - start) / 1e9 >= 3.3)
  }
}
