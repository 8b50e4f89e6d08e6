package douyin

import expo.modules.kotlin.Promise

/**
 * Holds the promise of the pending DorroRo authorizeAsync call until the Douyin entry activity
 * settles it with the code or the error. One promise is held: a second authorize replaces the
 * first, and a result with no pending promise is dropped.
 */
object DorroRoPromiseStore {
  private var pendingPromise: Promise? = null

  @Synchronized
  fun setPendingPromise(promise: Promise) {
    pendingPromise = promise
  }

  @Synchronized
  private fun takePendingPromise(): Promise? = pendingPromise.also { pendingPromise = null }

  fun reportCode(code: String, state: String?) {
    takePendingPromise()?.resolve(mapOf("code" to code, "state" to state))
  }

  fun reportError(code: String, message: String) {
    takePendingPromise()?.reject(code, message, null)
  }
}
