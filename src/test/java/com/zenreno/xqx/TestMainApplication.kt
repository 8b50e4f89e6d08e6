package com.zenreno.xqx

import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsForTests
import com.facebook.soloader.SoLoader

/**
 * Robolectric picks this class by name for every test, so every test runs on the real
 * MainApplication. Host part, not the app's: the JVM has no Android native loader, so React
 * Native's own test switches stand for it before the unchanged onCreate runs: SoLoader in test
 * mode, the Java flag accessor, and (robolectric.properties) instrumentedPackages holding
 * com.facebook.react.soloader, which stubs the merged native-library hooks.
 */
class TestMainApplication : MainApplication() {
  override fun onCreate() {
    SoLoader.setInTestMode()
    ReactNativeFeatureFlagsForTests.setUp()
    super.onCreate()
  }
}
