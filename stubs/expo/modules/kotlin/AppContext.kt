// Stand-in for expo-modules-core 57: the host's part that Expo's runtime does. An AppContext creates
// every module that the app's expo.modules.ExpoModulesPackageList lists (found by name, as Expo does),
// runs their lifecycle callbacks, forwards activity results, delivers the events they send to a
// listener, and calls their functions by name as JavaScript would (see ModuleHolder). Given a React
// context, it reads the current activity from it and receives its activity results, as Expo's does.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.ReactContext
import expo.modules.kotlin.events.OnActivityResultPayload
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.providers.CurrentActivityProvider

class AppContext(
  val reactContext: Context?,
  modulesProvider: ModulesProvider = Class.forName("expo.modules.ExpoModulesPackageList")
    .getDeclaredConstructor().newInstance() as ModulesProvider,
) : CurrentActivityProvider {
  private var activity: Activity? = null

  /** The React context's current activity; without a React context, the one a caller set. */
  override var currentActivity: Activity?
    get() = (reactContext as? ReactContext)?.currentActivity ?: activity
    set(value) {
      activity = value
    }

  /** Receives (module name, event name, body) for every event a module sends. */
  var eventListener: ((String, String, Map<String, Any?>) -> Unit)? = null

  val registry = ModuleRegistry(this)

  init {
    modulesProvider.getModulesList().forEach { registry.register(it.getDeclaredConstructor().newInstance()) }
    (reactContext as? ReactContext)?.addActivityEventListener(object : BaseActivityEventListener() {
      override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) =
        this@AppContext.onActivityResult(activity, requestCode, resultCode, data)
    })
  }

  fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    val payload = OnActivityResultPayload(requestCode, resultCode, data)
    registry.holders.forEach { it.definition.onActivityResult?.invoke(activity, payload) }
  }

  fun onDestroy() {
    registry.holders.forEach { it.definition.onDestroy?.invoke() }
  }

  internal fun emitEvent(module: Module, name: String, body: Map<String, Any?>) {
    val holder = registry.holders.first { it.module === module }
    eventListener?.invoke(holder.name, name, body)
  }
}
