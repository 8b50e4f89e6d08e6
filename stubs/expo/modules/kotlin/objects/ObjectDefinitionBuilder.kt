// Stand-in for expo-modules-core 57: the Function / AsyncFunction / Events part of the definition DSL.
package expo.modules.kotlin.objects

import expo.modules.kotlin.Promise
import expo.modules.kotlin.functions.AsyncFunctionComponent
import expo.modules.kotlin.functions.AsyncFunctionWithPromiseComponent
import expo.modules.kotlin.functions.SyncFunctionComponent
import expo.modules.kotlin.functions.UntypedAsyncFunctionComponent
import expo.modules.kotlin.types.TypeConverterProvider
import expo.modules.kotlin.types.toAnyType

@Suppress("FunctionName", "UNCHECKED_CAST")
open class ObjectDefinitionBuilder(@PublishedApi internal val converters: TypeConverterProvider? = null) {
  @PublishedApi internal var asyncFunctions = mutableMapOf<String, AsyncFunctionComponent>()
  @PublishedApi internal var syncFunctions = mutableMapOf<String, SyncFunctionComponent>()

  /** The host delivers every event a module sends, so the declared names are not kept. */
  fun Events(@Suppress("UNUSED_PARAMETER") vararg events: String) = Unit

  @JvmName("FunctionWithoutArgs")
  inline fun Function(name: String, crossinline body: () -> Any?): SyncFunctionComponent =
    SyncFunctionComponent(name, emptyArray()) { body() }.also { syncFunctions[name] = it }

  inline fun <reified P0> Function(name: String, crossinline body: (P0) -> Any?): SyncFunctionComponent =
    SyncFunctionComponent(name, arrayOf(toAnyType<P0>(converters))) { body(it[0] as P0) }
      .also { syncFunctions[name] = it }

  inline fun <reified P0, reified P1> Function(name: String, crossinline body: (P0, P1) -> Any?): SyncFunctionComponent =
    SyncFunctionComponent(name, arrayOf(toAnyType<P0>(converters), toAnyType<P1>(converters))) {
      body(it[0] as P0, it[1] as P1)
    }.also { syncFunctions[name] = it }

  /**
   * The body runs at once on the thread that calls ModuleHolder.call and the promise is resolved
   * there, whereas Expo runs an AsyncFunction body on a background queue by default.
   */
  @JvmName("AsyncFunctionWithoutArgs")
  inline fun AsyncFunction(name: String, crossinline body: () -> Any?): AsyncFunctionComponent =
    UntypedAsyncFunctionComponent(name, emptyArray()) { body() }.also { asyncFunctions[name] = it }

  inline fun <reified P0, reified P1> AsyncFunction(name: String, crossinline body: (P0, P1) -> Any?): AsyncFunctionComponent =
    UntypedAsyncFunctionComponent(name, arrayOf(toAnyType<P0>(converters), toAnyType<P1>(converters))) {
      body(it[0] as P0, it[1] as P1)
    }.also { asyncFunctions[name] = it }

  @JvmName("AsyncFunctionWithPromise")
  inline fun <reified P0> AsyncFunction(name: String, crossinline body: (P0, Promise) -> Unit): AsyncFunctionComponent =
    AsyncFunctionWithPromiseComponent(name, arrayOf(toAnyType<P0>(converters))) { args, promise ->
      body(args[0] as P0, promise)
    }.also { asyncFunctions[name] = it }

  @JvmName("AsyncFunctionWithPromise2")
  inline fun <reified P0, reified P1> AsyncFunction(name: String, crossinline body: (P0, P1, Promise) -> Unit): AsyncFunctionComponent =
    AsyncFunctionWithPromiseComponent(name, arrayOf(toAnyType<P0>(converters), toAnyType<P1>(converters))) { args, promise ->
      body(args[0] as P0, args[1] as P1, promise)
    }.also { asyncFunctions[name] = it }
}
