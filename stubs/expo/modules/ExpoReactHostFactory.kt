// Stand-in for expo 57 (source-only, not consumable by this Maven build): builds the React host by
// handing on to React Native's own DefaultReactHost, with Expo's bundle names.
package expo.modules

import android.content.Context
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactHost

object ExpoReactHostFactory {
  @JvmStatic
  fun getDefaultReactHost(
    context: Context,
    packageList: List<ReactPackage>,
    jsMainModulePath: String = ".expo/.virtual-metro-entry",
    jsBundleAssetPath: String = "index.android.bundle",
  ): ReactHost = DefaultReactHost.getDefaultReactHost(context, packageList, jsMainModulePath, jsBundleAssetPath)
}
