/*
 * Calls the super-island functions of the XiaomiPush Expo module by name through an AppContext
 * host under Robolectric. islandDevice sets the device traits the checks depend on: the XMS app id
 * in this app's manifest metadata, the island feature system property and the focus protocol
 * setting. FocusPermissionProvider, once registered under the authority the permission check
 * queries, answers that check. The tests then read the posted notification, its channel and its
 * focus extras and JSON from the shadow NotificationManager.
 */
package app.island

import android.app.NotificationManager
import android.content.ContentProvider
import android.content.ContentValues
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import org.robolectric.RuntimeEnvironment
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.callAsync
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemProperties

/** The super-island side of the XiaomiPush module, called by name through the Expo host. */
@RunWith(RobolectricTestRunner::class)
class SuperIslandModuleTest {
  /** The system's focus permission provider: it grants the focus notification to the app. */
  class FocusPermissionProvider : ContentProvider() {
    /**
     * Answers any call with a boolean stored under the method's own name: true only for
     * canShowFocus with this app's package in extras, false for any other method or package.
     */
    override fun call(method: String, arg: String?, extras: Bundle?) = Bundle().apply {
      putBoolean(method, method == "canShowFocus" && extras?.getString("package") == "com.zenreno.xqx")
    }
    override fun onCreate() = true
    override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
    override fun getType(uri: Uri) = null
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
  }

  private val app = RuntimeEnvironment.getApplication()
  private val nm = app.getSystemService(NotificationManager::class.java)
  private lateinit var host: AppContext

  @Before
  fun setUp() {
    // A fresh host is built before each test.
    host = AppContext(app)
  }

  /** A HyperOS device with the island feature, focus protocol 3 and the app's XMS id. */
  private fun islandDevice(protocol: Int = 3) {
    // Writes the XMS app id into this app's manifest metadata through the shadow package manager,
    // so reads of applicationInfo.metaData find it.
    shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData =
      Bundle().apply { putString("com.xiaomi.xms.APP_ID", "xms-1") }
    ShadowSystemProperties.override("persist.sys.feature.island", "true")
    // The protocol defaults to 3; passing 2 shows that an older protocol turns support off.
    Settings.System.putInt(app.contentResolver, "notification_focus_protocol", protocol)
  }

  /**
   * Passes the arguments to the named module function and waits for the outcome, which carries
   * either a value or an error code.
   */
  private fun call(function: String, vararg args: Any?) = host.callAsync("XiaomiPush", function, *args).await()

  @Test
  fun showPostsTheFocusNotificationAndCancelRemovesIt() {
    islandDevice()
    val payload = """{"title":"高等数学","text":"A101","status":"in_class","progress":0.374,
      "periodStart":"08:00","periodEnd":"08:45","totalCount":3}"""
    // A valid payload on a qualifying device resolves true once the notification is posted.
    assertEquals(true, call("showSuperIslandAsync", payload).value)

    // The module posts under a fixed id, so the test can fetch and later cancel it by that id.
    val n = shadowOf(nm).getNotification(21012025)
    assertEquals("schedule_super_island", n.channelId)
    assertNotNull(nm.getNotificationChannel("schedule_super_island"))
    assertEquals("高等数学", n.extras.getString("android.title"))
    // The schedule picture travels as an Icon inside the miui.focus.pics bundle, beside the JSON
    // in miui.focus.param.
    assertNotNull(n.extras.getBundle("miui.focus.pics")!!.getParcelable<Icon>("miui.focus.pic_schedule"))
    val param = JSONObject(n.extras.getString("miui.focus.param")!!).getJSONObject("param_v2")
    val progress = param.getJSONObject("multiProgressInfo")
    assertEquals("08:00-08:45", progress.getString("title"))
    // Worked numbers: progress 0.374 appears as 37, the period becomes the title "08:00-08:45",
    // and totalCount 3 appears as 2 points.
    assertEquals(37, progress.getInt("progress"))
    assertEquals(2, progress.getInt("points"))
    // The in_class status is shown as a Chinese label on the left text of the big island area.
    assertEquals("上课中", param.getJSONObject("param_island").getJSONObject("bigIslandArea")
      .getJSONObject("imageTextInfoLeft").getJSONObject("textInfo").getString("title"))

    assertEquals(true, call("cancelSuperIslandAsync").value)
    // Cancelling removes the notification under the same id.
    assertNull(shadowOf(nm).getNotification(21012025))
  }

  @Test
  fun malformedJsonOrOldProtocolPostsNothing() {
    islandDevice()
    // Malformed JSON rejects the call with an error code rather than resolving false, and nothing
    // is posted.
    val rejected = call("showSuperIslandAsync", "{not json")
    assertNotNull(rejected.code)
    assertEquals(0, shadowOf(nm).size())

    // Calling islandDevice again overwrites only the protocol; at 2 support is off, so even valid
    // JSON resolves false and posts nothing.
    islandDevice(protocol = 2)
    assertEquals(false, call("isSuperIslandSupportedAsync").value)
    assertEquals(false, call("showSuperIslandAsync", "{}").value)
    assertEquals(0, shadowOf(nm).size())
  }

  @Test
  fun diagnosticsReportEveryCheck() {
    // Before islandDevice runs, the config check, overall support and the permission check all
    // report false.
    val bare = call("getSuperIslandDiagnosticsAsync").value as Map<*, *>
    assertEquals(false, bare["superIslandConfigPresent"])
    assertEquals(false, bare["supported"])
    assertEquals(false, call("hasFocusPermissionAsync").value)

    islandDevice()
    // With the provider registered the permission check can succeed, making every diagnostics
    // entry true with protocol 3.
    Robolectric.setupContentProvider(FocusPermissionProvider::class.java, "miui.statusbar.notification.public")
    assertEquals(3, call("getFocusProtocolVersionAsync").value)
    assertEquals(true, call("hasFocusPermissionAsync").value)
    assertEquals(
      mapOf("nativeModuleAvailable" to true, "contextAvailable" to true, "superIslandConfigPresent" to true,
        "islandFeatureEnabled" to true, "focusProtocolVersion" to 3, "focusPermissionGranted" to true,
        "notificationsEnabled" to true, "supported" to true),
      call("getSuperIslandDiagnosticsAsync").value)
    // Turning app notifications off alone makes show resolve false on an otherwise qualifying
    // device.
    shadowOf(nm).setNotificationsEnabled(false)
    assertFalse(call("showSuperIslandAsync", "{}").value as Boolean)
  }
}
