/*
 * Runs the Douyin login module through the Expo host while the test plays Douyin's app. A request
 * starts from the current activity, and the answer returns as an intent that creates
 * DouYinEntryActivity, which settles the pending promise and finishes. The client key comes from
 * manifest meta-data set in setUp, and only the newest authorize call is ever settled.
 */
package douyin

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Bundle
import com.bytedance.sdk.open.aweme.authorize.model.Authorization
import com.bytedance.sdk.open.aweme.common.model.BaseReq
import com.bytedance.sdk.open.aweme.common.model.BaseResp
import expo.modules.dorroro.DouYinEntryActivity
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.TestPromise
import expo.modules.kotlin.callAsync
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
class DorroRoModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  private lateinit var activity: Activity
  private lateinit var appContext: AppContext

  @Before
  fun setUp() {
    // The client key is padded with spaces, and the request carries it trimmed.
    shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo.metaData =
      Bundle().apply { putString("DOUYIN_CLIENT_KEY", " ck123 ") }
    activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    appContext = AppContext(app).also { it.currentActivity = activity }
  }

  /**
   * Marks Douyin as installed, which both isAvailableAsync and authorizeAsync require.
   */
  private fun installDouyin() =
    shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.ss.android.ugc.aweme" })

  /** Calls authorizeAsync and returns its promise with the request that Douyin was started with. */
  private fun authorize(scope: String?, state: String?): Pair<TestPromise, Intent> {
    val promise = appContext.callAsync("DorroRo", "authorizeAsync", scope, state)
    // The request starts from the current activity, so it is read off that activity's shadow.
    return promise to shadowOf(activity).nextStartedActivity
  }

  /** Plays the Douyin app: answers the request with an intent to the caller's entry activity. */
  private fun answer(request: Intent, code: String? = null, error: Int = 0, message: String? = null): DouYinEntryActivity {
    // The answer is addressed to the caller package and entry class that the request names, and it
    // echoes the request's state.
    val intent = Intent().setClassName(
      request.getStringExtra(BaseReq.KEY_CALLER_PACKAGE)!!, request.getStringExtra(BaseReq.KEY_CALLER_LOCAL_ENTRY)!!
    ).putExtra(BaseResp.KEY_TYPE, Authorization.TYPE_RESPONSE).putExtra(BaseResp.KEY_ERROR_CODE, error)
      .putExtra(BaseResp.KEY_ERROR_MSG, message).putExtra(Authorization.KEY_AUTH_CODE, code)
      .putExtra(Authorization.KEY_STATE, request.getStringExtra(Authorization.KEY_STATE))
    // create() runs the entry activity's onCreate, which reads the answer and settles the promise.
    return Robolectric.buildActivity(DouYinEntryActivity::class.java, intent).create().get()
  }

  @Test
  fun authorizeResolvesWithCodeAndStateFromDouyinsAnswer() {
    installDouyin()
    assertEquals(true, appContext.callAsync("DorroRo", "isAvailableAsync").value)
    // A blank scope falls back to user_info.
    val (promise, request) = authorize(" ", "s1")
    assertEquals("com.ss.android.ugc.aweme", request.`package`)
    assertEquals("user_info", request.getStringExtra(Authorization.KEY_SCOPE))
    assertEquals("ck123", request.getStringExtra(BaseReq.KEY_CLIENT_KEY))
    // The promise stays open until Douyin answers.
    assertFalse(promise.isSettled)

    val entry = answer(request, "code-1")
    assertEquals(mapOf("code" to "code-1", "state" to "s1"), promise.value)
    assertTrue(entry.isFinishing)
  }

  @Test
  fun authorizeRejectsCancelFailureMissingCodeAndInvalidIntent() {
    installDouyin()
    // Error -2 rejects as cancelled with a fixed message, and -1 passes on Douyin's message. A
    // success without a code also rejects.
    for ((error, expected) in listOf(
      (-2 to null) to ("ERR_DOUYIN_AUTH_CANCELLED" to "Douyin auth cancelled"),
      (-1 to "denied") to ("ERR_DOUYIN_AUTH_FAILED" to "denied"),
      (0 to null) to ("ERR_DOUYIN_NO_CODE" to "Douyin auth code is empty"),
    )) {
      val (promise, request) = authorize("user_info", "s")
      answer(request, error = error.first, message = error.second)
      assertEquals(expected, promise.code to promise.message)
    }

    val (promise, _) = authorize("user_info", "s")
    // An intent with no answer extras still reaches the entry activity, which rejects the promise
    // and finishes.
    val entry = Robolectric.buildActivity(
      DouYinEntryActivity::class.java, Intent().setClassName(app.packageName, DouYinEntryActivity::class.java.name)
    ).create().get()
    assertEquals("ERR_DOUYIN_INVALID_INTENT", promise.code)
    assertTrue(entry.isFinishing)
  }

  @Test
  fun authorizeRejectsWithoutDouyinOrActivity() {
    assertEquals(false, appContext.callAsync("DorroRo", "isAvailableAsync").value)
    assertEquals("ERR_DOUYIN_NOT_INSTALLED", appContext.callAsync("DorroRo", "authorizeAsync", null, null).code)
    assertNull(shadowOf(activity).nextStartedActivity)

    installDouyin()
    // With no current activity the module reports unavailable even though Douyin is installed, and
    // authorize rejects before starting anything.
    appContext.currentActivity = null
    assertEquals(false, appContext.callAsync("DorroRo", "isAvailableAsync").value)
    assertEquals("ERR_DOUYIN_NO_ACTIVITY", appContext.callAsync("DorroRo", "authorizeAsync", null, null).code)
  }

  @Test
  fun onlyTheLatestAuthorizeIsSettledAndALateAnswerIsDropped() {
    installDouyin()
    val (first, firstRequest) = authorize(null, "a")
    // The second authorize replaces the first. Only b's answer settles a promise, and a's later
    // answer is dropped while its entry activity still finishes.
    val (second, secondRequest) = authorize(null, "b")
    answer(secondRequest, "code-b")
    assertEquals(mapOf("code" to "code-b", "state" to "b"), second.value)
    assertFalse(first.isSettled)

    assertTrue(answer(firstRequest, "code-a").isFinishing)
    assertFalse(first.isSettled)
  }
}
