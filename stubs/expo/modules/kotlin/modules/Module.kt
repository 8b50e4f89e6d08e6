// Stand-in for expo-modules-core 57 (Expo's Android code ships only as Gradle sources, which this Maven
// build cannot consume): the module base class and the ModuleDefinition builder, with the members that
// the app's modules call.
package expo.modules.kotlin.modules

import android.app.Activity
import androidx.tracing.Trace
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.events.OnActivityResultPayload
import expo.modules.kotlin.functions.AsyncFunctionComponent
import expo.modules.kotlin.functions.SyncFunctionComponent
import expo.modules.kotlin.objects.ObjectDefinitionBuilder
import expo.modules.kotlin.providers.AppContextProvider
import expo.modules.kotlin.types.TypeConverterProvider

abstract class Module : AppContextProvider {
  @PublishedApi internal var attachedAppContext: AppContext? = null

  override val appContext: AppContext
    get() = requireNotNull(attachedAppContext) { "The module is not attached to an AppContext" }

  /** Sends an event to JavaScript: the host hands it to its event listener. */
  fun sendEvent(name: String, body: Map<String, Any?> = emptyMap()) {
    appContext.emitEvent(this, name, body)
  }

  open fun converters(): TypeConverterProvider? = null

  abstract fun definition(): ModuleDefinitionData
}

inline fun Module.ModuleDefinition(crossinline block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData {
  Trace.beginSection("[ExpoModulesCore] ${javaClass}.ModuleDefinition")
  try {
    return ModuleDefinitionBuilder(this).also { it.block() }.buildModule()
  } finally {
    Trace.endSection()
  }
}

class ModuleDefinitionBuilder(module: Module? = null) : InternalModuleDefinitionBuilder(module)

open class InternalModuleDefinitionBuilder(
  module: Module? = null,
  converters: TypeConverterProvider? = module?.converters()
) : ObjectDefinitionBuilder(converters) {
  private var name: String? = null
  @PublishedApi internal var onCreate: (() -> Unit)? = null
  @PublishedApi internal var onDestroy: (() -> Unit)? = null
  @PublishedApi internal var onActivityResult: ((Activity, OnActivityResultPayload) -> Unit)? = null

  fun Name(name: String) {
    this.name = name
  }

  inline fun OnCreate(crossinline body: () -> Unit) {
    onCreate = { body() }
  }

  inline fun OnDestroy(crossinline body: () -> Unit) {
    onDestroy = { body() }
  }

  inline fun OnActivityResult(crossinline body: (Activity, OnActivityResultPayload) -> Unit) {
    onActivityResult = { activity, payload -> body(activity, payload) }
  }

  /**
   * A definition without Name fails here with an IllegalArgumentException, whereas Expo falls back
   * to the module class's simple name.
   */
  fun buildModule(): ModuleDefinitionData = ModuleDefinitionData(
    name = requireNotNull(name) { "Module has no Name" },
    asyncFunctions = asyncFunctions.toMap(),
    syncFunctions = syncFunctions.toMap(),
    onCreate = onCreate,
    onDestroy = onDestroy,
    onActivityResult = onActivityResult,
  )
}

class ModuleDefinitionData(
  val name: String,
  val asyncFunctions: Map<String, AsyncFunctionComponent>,
  val syncFunctions: Map<String, SyncFunctionComponent>,
  val onCreate: (() -> Unit)?,
  val onDestroy: (() -> Unit)?,
  val onActivityResult: ((Activity, OnActivityResultPayload) -> Unit)?,
)
