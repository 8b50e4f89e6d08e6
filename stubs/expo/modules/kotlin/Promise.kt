// Stand-in for expo-modules-core 57: the promise that an async function settles.
package expo.modules.kotlin

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?, cause: Throwable?)
}
