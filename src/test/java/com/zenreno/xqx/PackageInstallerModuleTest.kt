/*
 * Drives the React Native package-installer module through real promises and Robolectric's package
 * manager and activity shadows, and checks which intent each call launches. InstallerPromise
 * records how a call settled, installerCall hands one to a module method, and install with
 * addMarketActivity builds the app stores that the store checks look for. The module is rebuilt
 * from its package for each test on a new bridge context. Store calls that start an activity for a
 * result need that context to have a resumed activity.
 */
package com.zenreno.xqx

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import app.timetable.PackageInstallerReactPackage
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

/** A React Native promise that keeps what it was settled with. */
class InstallerPromise : Promise {
  var value: Any? = null
  /**
   * Code of the last rejection. Overloads that take no code store an empty string, so any
   * rejection still shows as non-null.
   */
  var code: String? = null
  override fun resolve(value: Any?) { this.value = value }
  override fun reject(code: String?, message: String?) { this.code = code }
  override fun reject(code: String?, throwable: Throwable?) { this.code = code }
  override fun reject(code: String?, message: String?, throwable: Throwable?) { this.code = code }
  override fun reject(throwable: Throwable) { code = "" }
  override fun reject(throwable: Throwable, userInfo: WritableMap) { code = "" }
  override fun reject(code: String?, userInfo: WritableMap) { this.code = code }
  override fun reject(code: String?, throwable: Throwable?, userInfo: WritableMap) { this.code = code }
  override fun reject(code: String?, message: String?, userInfo: WritableMap) { this.code = code }
  override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) { this.code = code }
  override fun reject(message: String) { code = "" }
}

/** The module as React Native gets it: from its package, with a React application context. */
fun createInstallerModule(context: BridgeReactContext): PackageInstallerModule {
  (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
  // The static FileProvider path cache outlives a single test, so it is emptied above and paths
  // resolve against this test's directories. single() fails unless the package yields exactly one
  // module.
  return PackageInstallerReactPackage().createNativeModules(context).single() as PackageInstallerModule
}

/**
 * Runs one module method with a new promise and returns that promise. The assertions read it at
 * once, so these methods are expected to settle before they return.
 */
fun installerCall(block: (InstallerPromise) -> Unit): InstallerPromise = InstallerPromise().also(block)

@RunWith(RobolectricTestRunner::class)
class PackageInstallerModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  private val pm = shadowOf(app.packageManager)
  private lateinit var context: BridgeReactContext
  private lateinit var module: PackageInstallerModule

  @Before
  fun setUp() {
    context = BridgeReactContext(app)
    module = createInstallerModule(context)
  }

  // Installing the same package again replaces it, which is how the tests change a store's version
  // or enabled flag. market = false leaves the package without a market: handler.
  private fun install(pkg: String, version: Long, enabled: Boolean = true, market: Boolean = true) {
    pm.installPackage(PackageInfo().apply {
      packageName = pkg
      longVersionCode = version
      applicationInfo = ApplicationInfo().apply { packageName = pkg; this.enabled = enabled }
    })
    if (market) addMarketActivity(pkg)
  }

  private fun addMarketActivity(pkg: String) {
    val component = ComponentName(pkg, "$pkg.Market")
    pm.addActivityIfNotPresent(component)
    // Category DEFAULT lets an implicit VIEW intent resolve to this activity. The market scheme is
    // what the store checks need to find.
    pm.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_VIEW).apply {
      addCategory(Intent.CATEGORY_DEFAULT)
      addDataScheme("market")
    })
  }

  // Pops the next activity started on the application context; null means nothing was launched.
  private fun nextStarted(): Intent? = shadowOf(app).nextStartedActivity

  @Test
  fun installPackageSharesFilesThroughFileProviderAndPassesContentUris() {
    // The file lies under cacheDir/app-updates, which the provider shares, so its file URI becomes
    // a content URI under the provider's "cache" path.
    val apk = File(app.cacheDir, "app-updates/a.apk").apply { parentFile!!.mkdirs(); writeText("apk") }
    assertEquals(true, installerCall { module.installPackage("file://${apk.path}", null, it) }.value)
    val intent = nextStarted()!!
    assertEquals(Intent.ACTION_VIEW, intent.action)
    assertEquals("content://com.zenreno.xqx.fileprovider/cache/app-updates/a.apk", intent.data.toString())
    assertEquals("application/vnd.android.package-archive", intent.type)
    // NEW_TASK is needed because the start comes from the application context. The read grant lets
    // the installer open the content URI, which the next line checks by reading the bytes back.
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.flags)
    assertEquals("apk", app.contentResolver.openInputStream(intent.data!!)!!.use { it.reader().readText() })

    // A content URI passes through unchanged, and an explicit MIME type replaces the
    // package-archive type used when null is given.
    assertEquals(true, installerCall { module.installPackage("content://downloads/7", "application/zip", it) }.value)
    val shared = nextStarted()!!
    assertEquals(Uri.parse("content://downloads/7"), shared.data)
    assertEquals("application/zip", shared.type)

    // a file outside the provider's paths has no shareable URI
    val outside = File(app.filesDir, "b.apk").apply { writeText("apk") }
    // filesDir is outside the provider's paths, so the call rejects and nothing is started.
    assertEquals("INSTALL_PACKAGE_FAILED", installerCall { module.installPackage("file://${outside.path}", null, it) }.code)
    assertNull(nextStarted())
  }

  @Test
  fun installPermissionIsReadAndItsSettingsPageOpens() {
    // Robolectric reports no install permission until setCanRequestPackageInstalls turns it on
    // below.
    assertEquals(false, installerCall { module.canRequestPackageInstalls(it) }.value)
    assertEquals(true, installerCall { module.openUnknownAppSourcesSettings(it) }.value)
    val intent = nextStarted()!!
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, intent.action)
    assertEquals(Uri.parse("package:com.zenreno.xqx"), intent.data)
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.flags)
    pm.setCanRequestPackageInstalls(true)
    assertEquals(true, installerCall { module.canRequestPackageInstalls(it) }.value)
  }

  @Test
  fun oppoStoreNeedsAnEnabledStorePackageAndAnActivity() {
    // The checks run with no store, then a disabled store, then an enabled store with a market
    // handler; only the last counts as available.
    assertEquals(false, installerCall { module.isOppoAppStoreSelfUpdateAvailable(it) }.value)
    install("com.heytap.market", 1, enabled = false)
    assertEquals(false, installerCall { module.isOppoAppStoreSelfUpdateAvailable(it) }.value)
    install("com.heytap.market", 1)
    assertEquals(true, installerCall { module.isOppoAppStoreSelfUpdateAvailable(it) }.value)
    // The store is available, but no activity is resumed yet and this call starts the store for a
    // result, so it resolves false.
    assertEquals(false, installerCall { module.openOppoAppStoreSelfUpdate("5", it) }.value)

    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    context.onHostResume(activity)
    // Both OPPO store packages are installed now, and the request goes to com.oppo.market.
    install("com.oppo.market", 1) // listed first, so it wins
    assertEquals(true, installerCall { module.openOppoAppStoreSelfUpdate("5", it) }.value)
    val started = shadowOf(activity).nextStartedActivityForResult
    assertEquals(2404, started.requestCode)
    assertEquals("com.oppo.market", started.intent.`package`)
    // The version argument "5" becomes v_code, and id and caller both carry this app's package.
    assertEquals(
      "market://details?id=com.zenreno.xqx&caller=com.zenreno.xqx&atd=true&m=update&v_code=5",
      started.intent.data.toString(),
    )
    // A blank version leaves v_code out, and nextStartedActivityForResult pops this newer request.
    installerCall { module.openOppoAppStoreSelfUpdate(" ", it) }
    assertNull(shadowOf(activity).nextStartedActivityForResult.intent.data!!.getQueryParameter("v_code"))
  }

  @Test
  fun honorAndVivoStoresNeedVersionManufacturerAndAnActivity() {
    val honor = "com.hihonor.appmarket"
    ShadowBuild.setManufacturer("honor")
    // The Honor store must be newer than 160029300: that version reports unavailable and 160029301
    // available, both with manufacturer honor.
    install(honor, 160029300L)
    assertEquals(false, installerCall { module.isHonorAppStoreSelfUpdateAvailable(it) }.value)
    install(honor, 160029301L)
    assertEquals(true, installerCall { module.isHonorAppStoreSelfUpdateAvailable(it) }.value)
    assertEquals(true, installerCall { module.openHonorAppStoreSelfUpdate(it) }.value)
    // The Honor store opens from the application context with a plain details URI, with no
    // activity needed.
    val intent = nextStarted()!!
    assertEquals(honor, intent.`package`)
    assertEquals("market://details?id=com.zenreno.xqx", intent.data.toString())
    // Under another manufacturer the same store reports unavailable, and opening it launches
    // nothing.
    ShadowBuild.setManufacturer("OPPO")
    assertEquals(false, installerCall { module.isHonorAppStoreSelfUpdateAvailable(it) }.value)
    assertEquals(false, installerCall { module.openHonorAppStoreSelfUpdate(it) }.value)
    assertNull(nextStarted())

    val vivo = "com.bbk.appstore"
    assertEquals(false, installerCall { module.isVivoAppStoreSelfUpdateAvailable(it) }.value)
    // The vivo store needs a market handler and reports unavailable without one. Its checks pass
    // here while the manufacturer still reads OPPO.
    install(vivo, 3100L, market = false)
    assertEquals(false, installerCall { module.isVivoAppStoreSelfUpdateAvailable(it) }.value)
    addMarketActivity(vivo)
    assertEquals(true, installerCall { module.isVivoAppStoreSelfUpdateAvailable(it) }.value)
    assertEquals(true, installerCall { module.openVivoAppStoreSelfUpdate(it) }.value)
    val vivoIntent = nextStarted()!!
    assertEquals(vivo, vivoIntent.`package`)
    assertEquals("self_update", vivoIntent.data!!.getQueryParameter("th_name"))
    // Version 3099 is refused where 3100 was accepted, so the vivo store needs at least 3100.
    install(vivo, 3099L)
    assertEquals(false, installerCall { module.openVivoAppStoreSelfUpdate(it) }.value)
  }

  @Test
  fun genericMarketNeedsAnyMarketHandler() {
    assertEquals(false, installerCall { module.isGenericAppMarketDetailAvailable(it) }.value)
    assertEquals(false, installerCall { module.openGenericAppMarketDetail(it) }.value)
    assertNull(nextStarted())
    install("com.example.market", 1)
    assertEquals(true, installerCall { module.isGenericAppMarketDetailAvailable(it) }.value)
    assertEquals(true, installerCall { module.openGenericAppMarketDetail(it) }.value)
    val intent = nextStarted()!!
    // No package is set, so any store with a market handler may take the details intent.
    assertNull(intent.`package`)
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP, intent.flags)
  }
}
