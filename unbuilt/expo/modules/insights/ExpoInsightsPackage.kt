/*
 * Supplies one new ExpoInsightsModule each time createExportModules is called and ignores the
 * context.
 */
package expo.modules.insights

import insightsmodule.ExpoInsightsModule
import android.content.Context
import expocore.Package

class ExpoInsightsPackage : Package {

  override fun createExportModules(context: Context): List<ExpoInsightsModule> {
    return listOf(
      ExpoInsightsModule()
    )
  }
}
