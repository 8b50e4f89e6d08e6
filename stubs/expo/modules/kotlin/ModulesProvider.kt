// Stand-in for expo-modules-core 57: what the app's generated expo.modules.ExpoModulesPackageList implements.
package expo.modules.kotlin

import expo.modules.kotlin.modules.Module

interface ModulesProvider {
  fun getModulesList(): List<Class<out Module>>
}
