// Stand-in for expo 57's ExpoModulesPackage, the React package that autolinking puts first in
// PackageList: when React Native creates its native modules it creates Expo's host (AppContext),
// which creates the modules that ExpoModulesPackageList lists.
package expo.modules

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import expo.modules.kotlin.AppContext

class ExpoModulesPackage : ReactPackage {
  var appContext: AppContext? = null
    private set

  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
    appContext = AppContext(reactContext)
    return emptyList()
  }

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> = emptyList()
}
