/*
 * Calls the AlipaySdk Expo module's payAsync by name through an AppContext under Robolectric,
 * checking the status in the map it resolves and the error codes it rejects with. PayTask's
 * paidForTests switch decides whether a payment counts as paid, and tearDown resets it so no test
 * leaks a paid state into the next.
 */
package alipay

import android.app.Activity
import com.alipay.sdk.app.PayTask
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.callAsync
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AlipaySdkModuleTest {
  private val appContext = AppContext(RuntimeEnvironment.getApplication())
  private val order = "app_id=2021&biz_content=%7B%22out_trade_no%22%3A%22T1%22%2C%22total_amount%22%3A%229.90%22%7D&sign=x"

  @After
  fun tearDown() {
    PayTask.paidForTests = false
  }

  @Test
  fun payResolvesUnpaidThenPaidWhenTheTestSetsIt() {
    appContext.currentActivity = Robolectric.buildActivity(Activity::class.java).setup().get()
    // The order is padded with spaces yet is still accepted, and with paidForTests false the
    // status is 6001.
    val unpaid = appContext.callAsync("AlipaySdk", "payAsync", " $order ").await().value as Map<*, *>
    assertEquals("6001", unpaid["resultStatus"])

    PayTask.paidForTests = true
    val paid = appContext.callAsync("AlipaySdk", "payAsync", order).await().value as Map<*, *>
    assertEquals("9000" to "", paid["resultStatus"] to paid["memo"])
  }

  @Test
  fun payRejectsBlankOrderOrNoActivity() {
    // The order here is valid, so the rejection comes from the missing current activity; once an
    // activity exists, a whitespace-only order gets its own code.
    assertEquals("ERR_ALIPAY_NO_ACTIVITY", appContext.callAsync("AlipaySdk", "payAsync", order).code)
    appContext.currentActivity = Robolectric.buildActivity(Activity::class.java).setup().get()
    assertEquals("ERR_ALIPAY_INVALID_PARAMS", appContext.callAsync("AlipaySdk", "payAsync", "  ").code)
  }
}
