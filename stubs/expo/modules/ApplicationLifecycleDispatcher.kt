// Stand-in for expo 57: dispatches application lifecycle calls to the listeners that Expo packages
// register. No package of this app registers one, so the dispatch reaches no listener.
package expo.modules

import android.app.Application
import android.content.res.Configuration

object ApplicationLifecycleDispatcher {
  @JvmStatic
  fun onApplicationCreate(application: Application) = Unit

  @JvmStatic
  fun onConfigurationChanged(application: Application, newConfig: Configuration) = Unit
}
