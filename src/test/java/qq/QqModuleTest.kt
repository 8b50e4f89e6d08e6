package qq

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import com.tencent.tauth.Tencent
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.callAsync
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class QqModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  private lateinit var activity: Activity
  private lateinit var appContext: AppContext
  private val events = mutableListOf<Map<String, Any?>>()

  @Before
  fun setUp() {
    activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    appContext = AppContext(app).also {
      it.currentActivity = activity
      it.eventListener = { module, event, body -> if (module == "QqSdk" && event == "onLoginFinished") events += body }
    }
  }

  private fun install(pkg: String) = shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = pkg })

  /** init, then login; returns the request QQ was started with. */
  private fun login(vararg scope: String): Intent {
    assertEquals(null, appContext.callAsync("QqSdk", "init", " 1010 ", null).await().code)
    appContext.callAsync("QqSdk", "login", scope.toList())
    return shadowOf(activity).nextStartedActivityForResult.let {
      assertEquals(Tencent.REQUEST_LOGIN, it.requestCode)
      it.intent
    }
  }

  @Test
  fun loginEndsInOnLoginFinishedAndKeepsTheTokens() {
    install("com.tencent.mobileqq")
    val request = login("", "all")
    assertEquals("com.tencent.mobileqq", request.`package`)
    assertEquals("1010", request.getStringExtra(Tencent.KEY_APP_ID))
    assertEquals("all", request.getStringExtra(Tencent.KEY_SCOPE))

    val answer = Intent().putExtra(
      Tencent.KEY_RESPONSE, """{"ret":0,"openid":"OID","access_token":"TOK","expires_in":7776000}"""
    )
    appContext.onActivityResult(activity, Tencent.REQUEST_LOGIN, Activity.RESULT_OK, answer)
    assertEquals(
      listOf(mapOf("type" to "complete", "openId" to "OID", "accessToken" to "TOK", "expiresIn" to "7776000")),
      events
    )

    val tokens = appContext.callAsync("QqSdk", "getLoginTokenInfo").await().value as Map<*, *>
    assertEquals("OID", tokens["openId"])
    assertEquals("TOK", tokens["accessToken"])
    val expected = System.currentTimeMillis() + 7776000L * 1000
    assertTrue(Math.abs(tokens["expirationDate"] as Long - expected) < 5000)
  }

  @Test
  fun cancelErrorAndMissingQqAreSentAsOnLoginFinished() {
    install("com.tencent.mobileqq")
    login("get_user_info")
    appContext.onActivityResult(activity, Tencent.REQUEST_LOGIN, Activity.RESULT_CANCELED, null)
    val error = Intent().putExtra(Tencent.KEY_ERROR_CODE, -4).putExtra(Tencent.KEY_ERROR_MSG, "bad")
    appContext.onActivityResult(activity, Tencent.REQUEST_LOGIN, Activity.RESULT_OK, error)
    appContext.onActivityResult(activity, Tencent.REQUEST_LOGIN, Activity.RESULT_OK, Intent())
    appContext.onActivityResult(activity, 42, Activity.RESULT_OK, Intent())
    assertEquals(mapOf("type" to "cancel"), events[0])
    assertEquals(listOf("error", -4, "bad"), events[1].let { listOf(it["type"], it["errorCode"], it["errorMessage"]) })
    assertEquals(listOf("error", "QQ login response is empty"), events[2].let { listOf(it["type"], it["errorMessage"]) })
    assertEquals(3, events.size)

    shadowOf(app.packageManager).removePackage("com.tencent.mobileqq")
    appContext.callAsync("QqSdk", "login", listOf<String>())
    assertEquals(listOf("error", "QQ is not installed"), events[3].let { listOf(it["type"], it["errorMessage"]) })
  }

  @Test
  fun initLoginAndTokensFailBeforeInitOrWithoutAppId() {
    assertEquals("ERR_QQ_NOT_INITIALIZED", appContext.callAsync("QqSdk", "login", listOf("all")).code)
    assertEquals("ERR_QQ_NOT_INITIALIZED", appContext.callAsync("QqSdk", "getLoginTokenInfo").code)
    assertEquals("ERR_QQ_NOT_CONFIGURED", appContext.callAsync("QqSdk", "init", "  ", null).code)
  }

  @Test
  fun qqOrTimCountsAsInstalled() {
    assertEquals(false, appContext.callAsync("QqSdk", "isQQInstalledAsync").value)
    install("com.tencent.tim")
    assertEquals(true, appContext.callAsync("QqSdk", "isQQInstalledAsync").value)
  }
}
