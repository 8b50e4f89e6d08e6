// Stand-in for expo-modules-core 57: the function components that the definition DSL builds. The host
// (ModuleHolder) converts JavaScript-like arguments to the declared types and settles the promise.
package expo.modules.kotlin.functions

import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.types.AnyType

abstract class BaseFunction(val name: String, val desiredArgsTypes: Array<AnyType>) {
  /**
   * Converts the arguments as JavaScript passes them. Missing trailing arguments are allowed when
   * their types are nullable, as in Expo.
   */
  fun convertArgs(args: List<Any?>): Array<Any?> {
    val required = desiredArgsTypes.indexOfLast { !it.isNullable } + 1
    if (args.size > desiredArgsTypes.size || args.size < required) {
      throw InvalidArgsNumberException(args.size, desiredArgsTypes.size, required)
    }
    return Array(desiredArgsTypes.size) { index ->
      try {
        desiredArgsTypes[index].convert(args.getOrNull(index))
      } catch (e: CodedException) {
        throw ArgumentCastException(name, index, e)
      }
    }
  }
}

abstract class AsyncFunctionComponent(name: String, desiredArgsTypes: Array<AnyType>) :
  BaseFunction(name, desiredArgsTypes) {
  abstract fun call(args: Array<out Any?>, promise: Promise)
}

open class UntypedAsyncFunctionComponent<ReturnType>(
  name: String,
  desiredArgsTypes: Array<AnyType>,
  protected val body: (args: Array<out Any?>) -> ReturnType
) : AsyncFunctionComponent(name, desiredArgsTypes) {
  override fun call(args: Array<out Any?>, promise: Promise) {
    val result = body(args)
    promise.resolve(if (result == Unit) null else result)
  }
}

/** An async function whose body takes the promise as its last parameter and settles it itself. */
class AsyncFunctionWithPromiseComponent(
  name: String,
  desiredArgsTypes: Array<AnyType>,
  private val body: (args: Array<out Any?>, promise: Promise) -> Unit
) : AsyncFunctionComponent(name, desiredArgsTypes) {
  override fun call(args: Array<out Any?>, promise: Promise) = body(args, promise)
}

class SyncFunctionComponent(
  name: String,
  desiredArgsTypes: Array<AnyType>,
  private val body: (args: Array<out Any?>) -> Any?
) : BaseFunction(name, desiredArgsTypes) {
  fun call(args: Array<out Any?>): Any? = body(args).takeUnless { it == Unit }
}

class InvalidArgsNumberException(received: Int, expected: Int, required: Int) :
  CodedException("Received $received arguments, but $expected was expected and at least $required is required")

class ArgumentCastException(functionName: String, index: Int, cause: CodedException) :
  CodedException("Argument at index '$index' of '$functionName' cannot be converted: ${cause.message}", cause)
