// Stand-in for expo-modules-core 57: the registry of created modules and the call path that JavaScript
// takes into them.
package expo.modules.kotlin

import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.exception.UnexpectedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData

class ModuleRegistry(private val appContext: AppContext) {
  internal val holders = mutableListOf<ModuleHolder>()

  fun register(module: Module) {
    module.attachedAppContext = appContext
    val holder = ModuleHolder(module, module.definition())
    holders.add(holder)
    holder.definition.onCreate?.invoke()
  }

  fun getModuleHolder(name: String): ModuleHolder? = holders.firstOrNull { it.name == name }
}

class ModuleHolder(val module: Module, val definition: ModuleDefinitionData) {
  val name: String get() = definition.name

  /** Calls an async function: the promise is resolved with its result or rejected with its error. */
  fun call(functionName: String, args: List<Any?>, promise: Promise) {
    try {
      val function = definition.asyncFunctions[functionName] ?: throw MethodNotFoundException(functionName, name)
      function.call(function.convertArgs(args), promise)
    } catch (e: Throwable) {
      val coded = e as? CodedException ?: UnexpectedException(e)
      promise.reject(coded.code, coded.message, coded)
    }
  }

  /** Calls a sync function and returns its result; a failure is thrown as a CodedException. */
  fun callSync(functionName: String, args: List<Any?>): Any? {
    val function = definition.syncFunctions[functionName] ?: throw MethodNotFoundException(functionName, name)
    return try {
      function.call(function.convertArgs(args))
    } catch (e: CodedException) {
      throw e
    } catch (e: Throwable) {
      throw UnexpectedException(e)
    }
  }
}

class MethodNotFoundException(functionName: String, moduleName: String) :
  CodedException("Cannot find function '$functionName' in module '$moduleName'")
