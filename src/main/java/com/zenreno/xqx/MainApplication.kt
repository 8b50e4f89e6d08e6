/*
 * Boots the Android application process for a React Native app hosted through Expo, and installs a
 * feature-flag provider that copies one tier's values but forces a single flag on. onCreate sets
 * the release level, loads React Native, wraps the chosen override set in ProviderDelegate and
 * force-overrides the global flags with it, then hands control to Expo's lifecycle dispatcher. The
 * React host is built lazily on first access from the autolinked package list plus one manually
 * added package. Configuration changes go to the same dispatcher, so Expo modules see both
 * creation and configuration events.
 */
package com.zenreno.xqx

import android.app.Application
import android.content.res.Configuration
import android.util.Log
import app.timetable.PackageInstallerReactPackage
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsProvider
import com.facebook.proguard.annotations.DoNotStrip
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlags
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsOverrides_RNOSS_Canary_Android
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsOverrides_RNOSS_Experimental_Android
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsOverrides_RNOSS_Stable_Android
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ExpoReactHostFactory

/**
 * Declared open so it can be subclassed; satisfies ReactApplication by exposing reactHost.
 */
open class MainApplication : Application(), ReactApplication {

  /**
   * Kotlin's lazy delegate builds the host once, on first read, and returns that same instance
   * afterwards; in its default synchronized mode, concurrent first reads still produce a single
   * host. The package list passed in is the autolinked list with PackageInstallerReactPackage
   * appended, because apply returns the list itself after adding to it.
   */
  override val reactHost: ReactHost by lazy {
    ExpoReactHostFactory.getDefaultReactHost(
      applicationContext,
      PackageList(this).packages.apply {
        // Packages that cannot be autolinked yet are added manually here
        add(PackageInstallerReactPackage())
      },
    )
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    // The platform's own handling runs first through super, and only then is Expo's dispatcher
    // told about the new configuration.
    super.onConfigurationChanged(newConfig)
    ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig)
  }

  /**
   * Steps run in a fixed order: super, release level, loading React Native, the flag override, and
   * last the Expo creation hook.
   */
  override fun onCreate() {
    super.onCreate()
    // The name is uppercased before lookup because the enum constants are upper case: "stable"
    // becomes "STABLE", which valueOf resolves to ReleaseLevel.STABLE. A name with no matching
    // constant throws IllegalArgumentException, which the catch also turns into STABLE, so this
    // step cannot abort startup.
    DefaultNewArchitectureEntryPoint.releaseLevel = try {
          ReleaseLevel.valueOf("stable".uppercase())
        } catch (e: IllegalArgumentException) {
          ReleaseLevel.STABLE
        }
    // Runs after releaseLevel is assigned, so the level is already set when React Native is
    // loaded.
    ReactNativeApplicationEntryPoint.loadReactNative(this)

    // The tier string is lowercased and then matched: "stable" equals neither "canary" nor
    // "experimental", so the else branch picks the stable override set. Whichever set is chosen
    // becomes the source that every ProviderDelegate method but one reads from.
    val provider: ReactNativeFeatureFlagsProvider =
        when ("stable".lowercase()) {
          "canary" -> ReactNativeFeatureFlagsOverrides_RNOSS_Canary_Android()
          "experimental" -> ReactNativeFeatureFlagsOverrides_RNOSS_Experimental_Android()
          else -> ReactNativeFeatureFlagsOverrides_RNOSS_Stable_Android()
        }

    // Wraps the tier's defaults and forces fixFindShadowNodeByTagRaceCondition on.
    val delegate = ProviderDelegate(provider)
    // Warn when flags were already accessed before the override could apply.
    val staleFlag = ReactNativeFeatureFlags.dangerouslyForceOverride(delegate)
    // A null result means no flag had been read before the override. Otherwise the returned value
    // is only logged as a warning; nothing here throws or retries, and startup goes on.
    if (staleFlag != null) {
      Log.w("ReactNativeFeatureFlags",
            "Flags accessed before ShadowNode override: $staleFlag")
    }

    // Expo's creation hook runs last, after React Native is loaded and the flag override has been
    // requested.
    ApplicationLifecycleDispatcher.onApplicationCreate(this)
  }

  /**
   * Implements the provider interface by delegation: each method returns the wrapped provider's
   * value unchanged, except fixFindShadowNodeByTagRaceCondition. For example, with the stable set
   * wrapped, enableViewCulling() returns whatever that set returns, while
   * fixFindShadowNodeByTagRaceCondition() returns true whatever the set says.
   */
  class ProviderDelegate(private val provider: ReactNativeFeatureFlagsProvider) :
      ReactNativeFeatureFlagsProvider {
    @DoNotStrip override fun cdpInteractionMetricsEnabled(): Boolean = provider.cdpInteractionMetricsEnabled()

    @DoNotStrip override fun commonTestFlag(): Boolean = provider.commonTestFlag()

    @DoNotStrip override fun cxxNativeAnimatedEnabled(): Boolean = provider.cxxNativeAnimatedEnabled()

    @DoNotStrip override fun defaultTextToOverflowHidden(): Boolean = provider.defaultTextToOverflowHidden()

    @DoNotStrip override fun disableEarlyViewCommandExecution(): Boolean = provider.disableEarlyViewCommandExecution()

    @DoNotStrip override fun disableImageViewPreallocationAndroid(): Boolean = provider.disableImageViewPreallocationAndroid()

    @DoNotStrip override fun disableMountItemReorderingAndroid(): Boolean = provider.disableMountItemReorderingAndroid()

    @DoNotStrip override fun disableSubviewClippingAndroid(): Boolean = provider.disableSubviewClippingAndroid()

    @DoNotStrip override fun disableTextLayoutManagerCacheAndroid(): Boolean = provider.disableTextLayoutManagerCacheAndroid()

    @DoNotStrip override fun disableViewPreallocationAndroid(): Boolean = provider.disableViewPreallocationAndroid()

    @DoNotStrip override fun enableAccessibilityOrder(): Boolean = provider.enableAccessibilityOrder()

    @DoNotStrip override fun enableAccumulatedUpdatesInRawPropsAndroid(): Boolean = provider.enableAccumulatedUpdatesInRawPropsAndroid()

    @DoNotStrip override fun enableAndroidTextMeasurementOptimizations(): Boolean = provider.enableAndroidTextMeasurementOptimizations()

    /**
     * Architecture switches such as this one, enableFabricRenderer and useTurboModules below are
     * passed through untouched, so the chosen tier alone decides them.
     */
    @DoNotStrip override fun enableBridgelessArchitecture(): Boolean = provider.enableBridgelessArchitecture()

    @DoNotStrip override fun enableCppPropsIteratorSetter(): Boolean = provider.enableCppPropsIteratorSetter()

    @DoNotStrip override fun enableCustomFocusSearchOnClippedElementsAndroid(): Boolean = provider.enableCustomFocusSearchOnClippedElementsAndroid()

    @DoNotStrip override fun enableDestroyShadowTreeRevisionAsync(): Boolean = provider.enableDestroyShadowTreeRevisionAsync()

    @DoNotStrip override fun enableDifferentiatorMutationVectorPreallocation(): Boolean = provider.enableDifferentiatorMutationVectorPreallocation()

    @DoNotStrip override fun enableDoubleMeasurementFixAndroid(): Boolean = provider.enableDoubleMeasurementFixAndroid()

    @DoNotStrip override fun enableEagerMainQueueModulesOnIOS(): Boolean = provider.enableEagerMainQueueModulesOnIOS()

    @DoNotStrip override fun enableEagerRootViewAttachment(): Boolean = provider.enableEagerRootViewAttachment()

    @DoNotStrip override fun enableExclusivePropsUpdateAndroid(): Boolean = provider.enableExclusivePropsUpdateAndroid()

    @DoNotStrip override fun enableFabricCommitBranching(): Boolean = provider.enableFabricCommitBranching()

    @DoNotStrip override fun enableFabricLogs(): Boolean = provider.enableFabricLogs()

    @DoNotStrip override fun enableFabricRenderer(): Boolean = provider.enableFabricRenderer()

    @DoNotStrip override fun enableFontScaleChangesUpdatingLayout(): Boolean = provider.enableFontScaleChangesUpdatingLayout()

    @DoNotStrip override fun enableIOSTextBaselineOffsetPerLine(): Boolean = provider.enableIOSTextBaselineOffsetPerLine()

    @DoNotStrip override fun enableIOSViewClipToPaddingBox(): Boolean = provider.enableIOSViewClipToPaddingBox()

    @DoNotStrip override fun enableImagePrefetchingAndroid(): Boolean = provider.enableImagePrefetchingAndroid()

    @DoNotStrip override fun enableImmediateUpdateModeForContentOffsetChanges(): Boolean = provider.enableImmediateUpdateModeForContentOffsetChanges()

    @DoNotStrip override fun enableImperativeFocus(): Boolean = provider.enableImperativeFocus()

    @DoNotStrip override fun enableInteropViewManagerClassLookUpOptimizationIOS(): Boolean = provider.enableInteropViewManagerClassLookUpOptimizationIOS()

    @DoNotStrip override fun enableIntersectionObserverByDefault(): Boolean = provider.enableIntersectionObserverByDefault()

    @DoNotStrip override fun enableKeyEvents(): Boolean = provider.enableKeyEvents()

    @DoNotStrip override fun enableLayoutAnimationsOnAndroid(): Boolean = provider.enableLayoutAnimationsOnAndroid()

    @DoNotStrip override fun enableLayoutAnimationsOnIOS(): Boolean = provider.enableLayoutAnimationsOnIOS()

    @DoNotStrip override fun enableMainQueueCoordinatorOnIOS(): Boolean = provider.enableMainQueueCoordinatorOnIOS()

    @DoNotStrip override fun enableModuleArgumentNSNullConversionIOS(): Boolean = provider.enableModuleArgumentNSNullConversionIOS()

    @DoNotStrip override fun enableMutationObserverByDefault(): Boolean = provider.enableMutationObserverByDefault()

    @DoNotStrip override fun enableNativeCSSParsing(): Boolean = provider.enableNativeCSSParsing()

    @DoNotStrip override fun enableNativeViewPropTransformations(): Boolean = provider.enableNativeViewPropTransformations()

    @DoNotStrip override fun enableNetworkEventReporting(): Boolean = provider.enableNetworkEventReporting()

    @DoNotStrip override fun enablePreparedTextLayout(): Boolean = provider.enablePreparedTextLayout()

    @DoNotStrip override fun enableVirtualViewDebugFeatures(): Boolean = provider.enableVirtualViewDebugFeatures()

    @DoNotStrip override fun enablePropsUpdateReconciliationAndroid(): Boolean = provider.enablePropsUpdateReconciliationAndroid()

    @DoNotStrip override fun enableSchedulerDelegateInvalidation(): Boolean = provider.enableSchedulerDelegateInvalidation()

    @DoNotStrip override fun enableSwiftUIBasedFilters(): Boolean = provider.enableSwiftUIBasedFilters()

    @DoNotStrip override fun enableViewCulling(): Boolean = provider.enableViewCulling()

    @DoNotStrip override fun enableViewRecycling(): Boolean = provider.enableViewRecycling()

    @DoNotStrip override fun enableViewRecyclingForImage(): Boolean = provider.enableViewRecyclingForImage()

    @DoNotStrip override fun enableViewRecyclingForScrollView(): Boolean = provider.enableViewRecyclingForScrollView()

    @DoNotStrip override fun enableViewRecyclingForText(): Boolean = provider.enableViewRecyclingForText()

    @DoNotStrip override fun enableViewRecyclingForView(): Boolean = provider.enableViewRecyclingForView()

    @DoNotStrip override fun enableVirtualViewContainerStateExperimental(): Boolean = provider.enableVirtualViewContainerStateExperimental()

    @DoNotStrip override fun fixDifferentiatorParentTagForUnflattenCase(): Boolean = provider.fixDifferentiatorParentTagForUnflattenCase()

    /**
     * The only method that never consults the wrapped provider: it answers true for every tier,
     * which is what installing this delegate achieves.
     */
    override fun fixFindShadowNodeByTagRaceCondition(): Boolean = true

    @DoNotStrip override fun fixMappingOfEventPrioritiesBetweenFabricAndReact(): Boolean = provider.fixMappingOfEventPrioritiesBetweenFabricAndReact()

    @DoNotStrip override fun fixYogaFlexBasisFitContentInMainAxis(): Boolean = provider.fixYogaFlexBasisFitContentInMainAxis()

    @DoNotStrip override fun fuseboxAssertSingleHostState(): Boolean = provider.fuseboxAssertSingleHostState()

    @DoNotStrip override fun fuseboxEnabledRelease(): Boolean = provider.fuseboxEnabledRelease()

    @DoNotStrip override fun fuseboxFrameRecordingEnabled(): Boolean = provider.fuseboxFrameRecordingEnabled()

    @DoNotStrip override fun fuseboxNetworkInspectionEnabled(): Boolean = provider.fuseboxNetworkInspectionEnabled()

    @DoNotStrip override fun fuseboxScreenshotCaptureEnabled(): Boolean = provider.fuseboxScreenshotCaptureEnabled()

    @DoNotStrip override fun hideOffscreenVirtualViewsOnIOS(): Boolean = provider.hideOffscreenVirtualViewsOnIOS()

    @DoNotStrip override fun overrideBySynchronousMountPropsAtMountingAndroid(): Boolean = provider.overrideBySynchronousMountPropsAtMountingAndroid()

    @DoNotStrip override fun perfIssuesEnabled(): Boolean = provider.perfIssuesEnabled()

    @DoNotStrip override fun perfMonitorV2Enabled(): Boolean = provider.perfMonitorV2Enabled()

    /**
     * Not every flag is Boolean: preparedTextCacheSize, viewCullingOutsetRatio and
     * virtualViewPrerenderRatio return Double and are forwarded the same way, without conversion.
     */
    @DoNotStrip override fun preparedTextCacheSize(): Double = provider.preparedTextCacheSize()

    @DoNotStrip override fun preventShadowTreeCommitExhaustion(): Boolean = provider.preventShadowTreeCommitExhaustion()

    @DoNotStrip override fun redBoxV2Android(): Boolean = provider.redBoxV2Android()

    @DoNotStrip override fun redBoxV2IOS(): Boolean = provider.redBoxV2IOS()

    @DoNotStrip override fun shouldPressibilityUseW3CPointerEventsForHover(): Boolean = provider.shouldPressibilityUseW3CPointerEventsForHover()

    @DoNotStrip override fun shouldTriggerResponderTransferOnScrollAndroid(): Boolean = provider.shouldTriggerResponderTransferOnScrollAndroid()

    @DoNotStrip override fun skipActivityIdentityAssertionOnHostPause(): Boolean = provider.skipActivityIdentityAssertionOnHostPause()

    @DoNotStrip override fun syncAndroidClipBoundsWithOverflow(): Boolean = provider.syncAndroidClipBoundsWithOverflow()

    @DoNotStrip override fun traceTurboModulePromiseRejectionsOnAndroid(): Boolean = provider.traceTurboModulePromiseRejectionsOnAndroid()

    @DoNotStrip override fun updateRuntimeShadowNodeReferencesOnCommit(): Boolean = provider.updateRuntimeShadowNodeReferencesOnCommit()

    @DoNotStrip override fun updateRuntimeShadowNodeReferencesOnCommitThread(): Boolean = provider.updateRuntimeShadowNodeReferencesOnCommitThread()

    @DoNotStrip override fun useAlwaysAvailableJSErrorHandling(): Boolean = provider.useAlwaysAvailableJSErrorHandling()

    @DoNotStrip override fun useFabricInterop(): Boolean = provider.useFabricInterop()

    @DoNotStrip override fun useLISAlgorithmInDifferentiator(): Boolean = provider.useLISAlgorithmInDifferentiator()

    @DoNotStrip override fun useNativeViewConfigsInBridgelessMode(): Boolean = provider.useNativeViewConfigsInBridgelessMode()

    @DoNotStrip override fun useNestedScrollViewAndroid(): Boolean = provider.useNestedScrollViewAndroid()

    @DoNotStrip override fun useOptimizedViewRegistryOnAndroid(): Boolean = provider.useOptimizedViewRegistryOnAndroid()

    @DoNotStrip override fun useSharedAnimatedBackend(): Boolean = provider.useSharedAnimatedBackend()

    @DoNotStrip override fun useTraitHiddenOnAndroid(): Boolean = provider.useTraitHiddenOnAndroid()

    @DoNotStrip override fun useTurboModuleInterop(): Boolean = provider.useTurboModuleInterop()

    @DoNotStrip override fun useTurboModules(): Boolean = provider.useTurboModules()

    @DoNotStrip override fun useUnorderedMapInDifferentiator(): Boolean = provider.useUnorderedMapInDifferentiator()

    @DoNotStrip override fun viewCullingOutsetRatio(): Double = provider.viewCullingOutsetRatio()

    @DoNotStrip override fun viewTransitionEnabled(): Boolean = provider.viewTransitionEnabled()

    /**
     * Like the other Double flags, this ratio is passed on exactly as the provider returns it; the
     * delegate applies no bounds, rounding or default of its own.
     */
    @DoNotStrip override fun virtualViewPrerenderRatio(): Double = provider.virtualViewPrerenderRatio()
  }
}
