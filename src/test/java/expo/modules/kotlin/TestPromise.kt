package expo.modules.kotlin

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** A promise as JavaScript sees it: settled once, with a value or with a code and message. */
class TestPromise : Promise {
  private val settled = CountDownLatch(1)
  var value: Any? = null
  var code: String? = null
  var message: String? = null

  override fun resolve(value: Any?) {
    this.value = value
    settled.countDown()
  }

  override fun reject(code: String, message: String?, cause: Throwable?) {
    this.code = code
    this.message = message
    settled.countDown()
  }

  val isSettled: Boolean get() = settled.count == 0L

  /** Waits for the promise and returns it, failing when it is not settled in time. */
  fun await(seconds: Long = 20): TestPromise {
    check(settled.await(seconds, TimeUnit.SECONDS)) { "promise not settled" }
    return this
  }
}

/** Calls an async function by module and function name, as JavaScript does. */
fun AppContext.callAsync(module: String, function: String, vararg args: Any?): TestPromise =
  TestPromise().also { requireNotNull(registry.getModuleHolder(module)).call(function, args.toList(), it) }

/** Calls a sync function by module and function name, as JavaScript does. */
fun AppContext.callSync(module: String, function: String, vararg args: Any?): Any? =
  requireNotNull(registry.getModuleHolder(module)).callSync(function, args.toList())
