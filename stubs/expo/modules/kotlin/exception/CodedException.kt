// Stand-in for expo-modules-core 57: exceptions that carry a code for JavaScript.
package expo.modules.kotlin.exception

open class CodedException(message: String?, cause: Throwable? = null) : Exception(message, cause) {
  private var providedCode: String? = null

  constructor(code: String?, message: String?, cause: Throwable?) : this(message, cause) {
    providedCode = code
  }

  /** The given code, or one made from the class name as Expo does (UnexpectedException -> ERR_UNEXPECTED). */
  open val code: String
    get() = providedCode ?: inferCode(javaClass)

  private companion object {
    fun inferCode(clazz: Class<*>): String {
      val name = clazz.simpleName.removeSuffix("Exception")
      return "ERR_" + name.replace(Regex("([a-z0-9])([A-Z])"), "$1_$2").uppercase()
    }
  }
}

/** Wraps a throwable that is not a CodedException when it reaches JavaScript. */
class UnexpectedException(message: String?, cause: Throwable? = null) : CodedException(message, cause) {
  constructor(throwable: Throwable) : this(throwable.toString(), throwable)
}
