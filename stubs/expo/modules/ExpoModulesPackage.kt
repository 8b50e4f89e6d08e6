// Stand-in for expo 57's ExpoModulesPackage, the React package that autolinking puts first in
// PackageList: when React Native creates its native modules it creates Expo's host (AppContext),
// which creates the modules that ExpoModulesPackageList lists. Its one native module ends the modules'
// lifetime (OnDestroy) when React Native invalidates it.
package expo.modules

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.BaseJavaModule
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import expo.modules.kotlin.AppContext

class ExpoModulesPackage : ReactPackage {
  var appContext: AppContext? = null
    private set

  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
    val host = AppContext(reactContext).also { appContext = it }
    return listOf(object : BaseJavaModule(reactContext) {
      override fun getName() = "NativeUnimoduleProxy"

      override fun invalidate() = host.onDestroy()
    })
  }

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> = emptyList()
}
