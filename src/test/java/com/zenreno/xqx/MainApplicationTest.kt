/*
 * Launches MainApplication under Robolectric and checks what start-up sets: the Fabric switch,
 * React Native's feature flags, and the package list handed to the React host. The host factory is
 * replaced by the shadow below, so asking for the host records the packages instead of starting
 * the native runtime.
 */
package com.zenreno.xqx

import android.content.Context
import app.timetable.PackageInstallerReactPackage
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlags
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsOverrides_RNOSS_Stable_Android
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsProvider
import com.facebook.react.shell.MainReactPackage
import expo.modules.ExpoModulesPackage
import expo.modules.ExpoReactHostFactory
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MainApplicationTest.ShadowExpoReactHostFactory::class])
class MainApplicationTest {
  /** React Native's Hermes host is native: the factory only records the packages it is given. */
  @Implements(ExpoReactHostFactory::class)
  class ShadowExpoReactHostFactory {
    companion object {
      /**
       * Static, so it holds the list from the latest factory call.
       */
      var packages: List<ReactPackage> = emptyList()

      @JvmStatic
      @Implementation
      fun getDefaultReactHost(context: Context, packageList: List<ReactPackage>, jsMain: String, jsBundle: String): ReactHost {
        packages = packageList
        // A dynamic proxy whose every method returns null; the test needs only an object of the
        // ReactHost type.
        return Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ReactHost::class.java)) { _, _, _ -> null } as ReactHost
      }
    }
  }

  @Test
  fun startsWithTheForcedFlagTheStableDefaultsAndThePackageList() {
    val app = RuntimeEnvironment.getApplication() as MainApplication
    assertTrue(DefaultNewArchitectureEntryPoint.fabricEnabled)

    val stable = ReactNativeFeatureFlagsOverrides_RNOSS_Stable_Android()
    // Each flag accessor of the provider interface must match the stable overrides, except
    // fixFindShadowNodeByTagRaceCondition, which must read true. Each getter on
    // ReactNativeFeatureFlags is invoked as a static method.
    for (flag in ReactNativeFeatureFlagsProvider::class.java.methods) {
      val expected = if (flag.name == "fixFindShadowNodeByTagRaceCondition") true else flag.invoke(stable)
      assertEquals(flag.name, expected, ReactNativeFeatureFlags::class.java.getMethod(flag.name).invoke(null))
    }

    // Reading reactHost is what calls the factory and fills packages; the check also fixes the
    // order of the three packages.
    app.reactHost
    assertEquals(
      listOf(MainReactPackage::class.java, ExpoModulesPackage::class.java, PackageInstallerReactPackage::class.java),
      ShadowExpoReactHostFactory.packages.map { it.javaClass })
  }
}
