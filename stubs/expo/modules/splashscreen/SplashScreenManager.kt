// Stand-in for expo-splash-screen 57: the real manager installs androidx's splash screen on the
// activity until JavaScript hides it. This build has no splash-screen library and no screen to keep
// covered, so registering shows nothing.
package expo.modules.splashscreen

import android.app.Activity

object SplashScreenManager {
  fun registerOnActivity(mainActivity: Activity) = Unit
}
