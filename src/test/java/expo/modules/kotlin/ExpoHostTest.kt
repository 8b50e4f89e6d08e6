package expo.modules.kotlin

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ExpoHostTest {
  @Test
  fun callsThatJavaScriptGetsWrongAreRejectedNotCrashed() {
    val host = AppContext(RuntimeEnvironment.getApplication())
    assertEquals("ERR_METHOD_NOT_FOUND", host.callAsync("AlipaySdk", "noSuchFunction").await().code)
    assertEquals("ERR_ARGUMENT_CAST", host.callAsync("AlipaySdk", "payAsync", 42).await().code)
    assertEquals("ERR_INVALID_ARGS_NUMBER", host.callAsync("QqSdk", "init").await().code)
  }
}
