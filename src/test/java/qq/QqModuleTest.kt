/*
 * Runs the QQ module as React Native builds it, through ExpoModulesPackage on a bridge context
 * with a resumed activity, and records every onLoginFinished event it sends. init must come before
 * login and token reads. login resolves once QQ is started for a result. QQ's answer, fed back
 * through onActivityResult, reaches QqListener, which keeps the tokens and sends the event.
 */
package qq

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.NativeModule
import com.tencent.tauth.Tencent
import expo.modules.ExpoModulesPackage
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.callAsync
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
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
  private lateinit var reactContext: BridgeReactContext
  private lateinit var nativeModules: List<NativeModule>
  private lateinit var appContext: AppContext
  /**
   * Bodies of QqSdk onLoginFinished events, in the order they were sent.
   */
  private val events = mutableListOf<Map<String, Any?>>()

  /** Expo's host as React Native creates it: from ExpoModulesPackage, on a React context whose activity is resumed. */
  @Before
  fun setUp() {
    activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    reactContext = BridgeReactContext(app).also { it.onHostResume(activity) }
    val expoPackage = ExpoModulesPackage()
    nativeModules = expoPackage.createNativeModules(reactContext)
    appContext = requireNotNull(expoPackage.appContext).also {
      // All module events pass through this listener, so the module and event check keeps other
      // events out of the list.
      it.eventListener = { module, event, body -> if (module == "QqSdk" && event == "onLoginFinished") events += body }
    }
  }

  private fun install(pkg: String) = shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = pkg })

  /** init, then login; returns the request QQ was started with. */
  private fun login(vararg scope: String): Intent {
    // The app id is padded with spaces and reaches QQ trimmed as 1010. A null code means init
    // resolved.
    assertEquals(null, appContext.callAsync("QqSdk", "init", " 1010 ", null).await().code)
    // login settles once QQ is started; the answer comes as onLoginFinished.
    assertEquals(true to null, appContext.callAsync("QqSdk", "login", scope.toList()).let { it.isSettled to it.code })
    // QQ is started for a result on the resumed activity with the login request code.
    return shadowOf(activity).nextStartedActivityForResult.let {
      assertEquals(Tencent.REQUEST_LOGIN, it.requestCode)
      it.intent
    }
  }

  @Test
  fun loginEndsInOnLoginFinishedAndKeepsTheTokens() {
    install("com.tencent.mobileqq")
    // The empty scope entry is dropped, which leaves all.
    val request = login("", "all")
    assertEquals("com.tencent.mobileqq", request.`package`)
    assertEquals("1010", request.getStringExtra(Tencent.KEY_APP_ID))
    assertEquals("all", request.getStringExtra(Tencent.KEY_SCOPE))

    val answer = Intent().putExtra(
      Tencent.KEY_RESPONSE, """{"ret":0,"openid":"OID","access_token":"TOK","expires_in":7776000}"""
    )
    // The result reaches QqListener, which sends the fields as text, so expires_in arrives as the
    // string 7776000.
    reactContext.onActivityResult(activity, Tencent.REQUEST_LOGIN, Activity.RESULT_OK, answer)
    assertEquals(
      listOf(mapOf("type" to "complete", "openId" to "OID", "accessToken" to "TOK", "expiresIn" to "7776000")),
      events
    )

    val tokens = appContext.callAsync("QqSdk", "getLoginTokenInfo").await().value as Map<*, *>
    assertEquals("OID", tokens["openId"])
    assertEquals("TOK", tokens["accessToken"])
    // Expiry is the call time plus expires_in seconds, in milliseconds: 7776000 s gives 7776000000
    // ms, checked within five seconds.
    val expected = System.currentTimeMillis() + 7776000L * 1000
    assertTrue(Math.abs(tokens["expirationDate"] as Long - expected) < 5000)

    // Invalidating the modules clears the instance QqListener reports to, so later answers are not
    // delivered.
    nativeModules.forEach { it.invalidate() }
    assertNull(QqModule.getInstance())
  }

  @Test
  fun cancelAndErrorAreSentAsOnLoginFinished() {
    install("com.tencent.mobileqq")
    login("get_user_info")
    // A cancel, an error with code -4, and an OK result with no response arrive in that order. The
    // last one takes QqListener's empty-response path.
    reactContext.onActivityResult(activity, Tencent.REQUEST_LOGIN, Activity.RESULT_CANCELED, null)
    val error = Intent().putExtra(Tencent.KEY_ERROR_CODE, -4).putExtra(Tencent.KEY_ERROR_MSG, "bad")
    reactContext.onActivityResult(activity, Tencent.REQUEST_LOGIN, Activity.RESULT_OK, error)
    reactContext.onActivityResult(activity, Tencent.REQUEST_LOGIN, Activity.RESULT_OK, Intent())
    assertEquals(mapOf("type" to "cancel"), events[0])
    assertEquals(listOf("error", -4, "bad"), events[1].let { listOf(it["type"], it["errorCode"], it["errorMessage"]) })
    assertEquals(listOf("error", "QQ login response is empty"), events[2].let { listOf(it["type"], it["errorMessage"]) })
  }

  @Test
  fun initLoginAndTokensFailBeforeInitOrWithoutAppId() {
    // Without init both calls reject, and a blank app id makes init itself reject.
    assertEquals("ERR_QQ_NOT_INITIALIZED", appContext.callAsync("QqSdk", "login", listOf("all")).code)
    assertEquals("ERR_QQ_NOT_INITIALIZED", appContext.callAsync("QqSdk", "getLoginTokenInfo").code)
    assertEquals("ERR_QQ_NOT_CONFIGURED", appContext.callAsync("QqSdk", "init", "  ", null).code)
  }

  @Test
  fun qqOrTimCountsAsInstalled() {
    assertEquals(false, appContext.callAsync("QqSdk", "isQQInstalledAsync").value)
    // TIM alone counts as QQ being installed.
    install("com.tencent.tim")
    assertEquals(true, appContext.callAsync("QqSdk", "isQQInstalledAsync").value)
  }
}
