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
import g8.a_2
import i8.d_2

class MainApplication : Application(), ReactApplication {

  /**
   * Built on first access rather than in onCreate. Everything onCreate sets up is in place before
   * any later caller reads reactHost.
   */
  override val reactHost: ReactHost by lazy {
    Yc.h_2.b(
      applicationContext,
      PackageList(this).packages.apply {
        // Packages that cannot be autolinked yet are added manually here
        add(PackageInstallerReactPackage())
      },
    )
  }

  /**
   * The superclass handles the change first; only then is the new configuration passed on with
   * this application.
   */
  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    Yc.a_2.c(this, newConfig)
  }

  override fun onCreate() {
    super.onCreate()
    // "stable" uppercases to "STABLE", which valueOf maps to the constant of that exact name. A
    // string with no matching constant throws IllegalArgumentException and lands on the same
    // STABLE fallback.
    DefaultNewArchitectureEntryPoint.releaseLevel = try {
          d_2.valueOf("stable".uppercase())
        } catch (e: IllegalArgumentException) {
          d_2.STABLE
        }
    // Runs after the release level is assigned and before the flag provider is built, so that
    // ordering is kept when steps are moved.
    com.facebook.react.I_2.a(this)

    // The literal always lowercases to "stable", so the else branch is the one taken. Changing the
    // literal to "canary" or "experimental" selects the other tiers; any other text also falls to
    // else.
    val provider: ReactNativeFeatureFlagsProvider =
        when ("stable".lowercase()) {
          "canary" -> v8.f_2()
          "experimental" -> v8.g_2()
          else -> v8.h_2()
        }

    // Wraps the tier's defaults and forces fixFindShadowNodeByTagRaceCondition on.
    val delegate = ProviderDelegate(provider)
    // Warn when flags were already accessed before the override could apply.
    val staleFlag = v8.b_2.d(delegate)
    // A non-null result is only logged. Startup continues, and flags already read before the
    // override keep the values they were read with.
    if (staleFlag != null) {
      Log.w("ReactNativeFeatureFlags",
            "Flags accessed before ShadowNode override: $staleFlag")
    }

    // Runs last in onCreate, after the release level and the flag override have both been applied.
    Yc.a_2.b(this)
  }

  /**
   * Forwards every flag to the wrapped provider unchanged except
   * fixFindShadowNodeByTagRaceCondition. A flag added to ReactNativeFeatureFlagsProvider needs its
   * own forwarding method here, or this class no longer matches the interface.
   */
  class ProviderDelegate(private val provider: ReactNativeFeatureFlagsProvider) :
      ReactNativeFeatureFlagsProvider {
    @a_2 override fun cdpInteractionMetricsEnabled(): Boolean = provider.cdpInteractionMetricsEnabled()

    @a_2 override fun commonTestFlag(): Boolean = provider.commonTestFlag()

    @a_2 override fun cxxNativeAnimatedEnabled(): Boolean = provider.cxxNativeAnimatedEnabled()

    @a_2 override fun defaultTextToOverflowHidden(): Boolean = provider.defaultTextToOverflowHidden()

    @a_2 override fun disableEarlyViewCommandExecution(): Boolean = provider.disableEarlyViewCommandExecution()

    @a_2 override fun disableImageViewPreallocationAndroid(): Boolean = provider.disableImageViewPreallocationAndroid()

    @a_2 override fun disableMountItemReorderingAndroid(): Boolean = provider.disableMountItemReorderingAndroid()

    @a_2 override fun disableSubviewClippingAndroid(): Boolean = provider.disableSubviewClippingAndroid()

    @a_2 override fun disableTextLayoutManagerCacheAndroid(): Boolean = provider.disableTextLayoutManagerCacheAndroid()

    @a_2 override fun disableViewPreallocationAndroid(): Boolean = provider.disableViewPreallocationAndroid()

    @a_2 override fun enableAccessibilityOrder(): Boolean = provider.enableAccessibilityOrder()

    @a_2 override fun enableAccumulatedUpdatesInRawPropsAndroid(): Boolean = provider.enableAccumulatedUpdatesInRawPropsAndroid()

    @a_2 override fun enableAndroidTextMeasurementOptimizations(): Boolean = provider.enableAndroidTextMeasurementOptimizations()

    @a_2 override fun enableBridgelessArchitecture(): Boolean = provider.enableBridgelessArchitecture()

    @a_2 override fun enableCppPropsIteratorSetter(): Boolean = provider.enableCppPropsIteratorSetter()

    @a_2 override fun enableCustomFocusSearchOnClippedElementsAndroid(): Boolean = provider.enableCustomFocusSearchOnClippedElementsAndroid()

    @a_2 override fun enableDestroyShadowTreeRevisionAsync(): Boolean = provider.enableDestroyShadowTreeRevisionAsync()

    @a_2 override fun enableDifferentiatorMutationVectorPreallocation(): Boolean = provider.enableDifferentiatorMutationVectorPreallocation()

    @a_2 override fun enableDoubleMeasurementFixAndroid(): Boolean = provider.enableDoubleMeasurementFixAndroid()

    @a_2 override fun enableEagerMainQueueModulesOnIOS(): Boolean = provider.enableEagerMainQueueModulesOnIOS()

    @a_2 override fun enableEagerRootViewAttachment(): Boolean = provider.enableEagerRootViewAttachment()

    @a_2 override fun enableExclusivePropsUpdateAndroid(): Boolean = provider.enableExclusivePropsUpdateAndroid()

    @a_2 override fun enableFabricCommitBranching(): Boolean = provider.enableFabricCommitBranching()

    @a_2 override fun enableFabricLogs(): Boolean = provider.enableFabricLogs()

    @a_2 override fun enableFabricRenderer(): Boolean = provider.enableFabricRenderer()

    @a_2 override fun enableFontScaleChangesUpdatingLayout(): Boolean = provider.enableFontScaleChangesUpdatingLayout()

    @a_2 override fun enableIOSTextBaselineOffsetPerLine(): Boolean = provider.enableIOSTextBaselineOffsetPerLine()

    @a_2 override fun enableIOSViewClipToPaddingBox(): Boolean = provider.enableIOSViewClipToPaddingBox()

    @a_2 override fun enableImagePrefetchingAndroid(): Boolean = provider.enableImagePrefetchingAndroid()

    @a_2 override fun enableImmediateUpdateModeForContentOffsetChanges(): Boolean = provider.enableImmediateUpdateModeForContentOffsetChanges()

    @a_2 override fun enableImperativeFocus(): Boolean = provider.enableImperativeFocus()

    @a_2 override fun enableInteropViewManagerClassLookUpOptimizationIOS(): Boolean = provider.enableInteropViewManagerClassLookUpOptimizationIOS()

    @a_2 override fun enableIntersectionObserverByDefault(): Boolean = provider.enableIntersectionObserverByDefault()

    @a_2 override fun enableKeyEvents(): Boolean = provider.enableKeyEvents()

    @a_2 override fun enableLayoutAnimationsOnAndroid(): Boolean = provider.enableLayoutAnimationsOnAndroid()

    @a_2 override fun enableLayoutAnimationsOnIOS(): Boolean = provider.enableLayoutAnimationsOnIOS()

    @a_2 override fun enableMainQueueCoordinatorOnIOS(): Boolean = provider.enableMainQueueCoordinatorOnIOS()

    @a_2 override fun enableModuleArgumentNSNullConversionIOS(): Boolean = provider.enableModuleArgumentNSNullConversionIOS()

    @a_2 override fun enableMutationObserverByDefault(): Boolean = provider.enableMutationObserverByDefault()

    @a_2 override fun enableNativeCSSParsing(): Boolean = provider.enableNativeCSSParsing()

    @a_2 override fun enableNativeViewPropTransformations(): Boolean = provider.enableNativeViewPropTransformations()

    @a_2 override fun enableNetworkEventReporting(): Boolean = provider.enableNetworkEventReporting()

    @a_2 override fun enablePreparedTextLayout(): Boolean = provider.enablePreparedTextLayout()

    @a_2 override fun enableVirtualViewDebugFeatures(): Boolean = provider.enableVirtualViewDebugFeatures()

    @a_2 override fun enablePropsUpdateReconciliationAndroid(): Boolean = provider.enablePropsUpdateReconciliationAndroid()

    @a_2 override fun enableSchedulerDelegateInvalidation(): Boolean = provider.enableSchedulerDelegateInvalidation()

    @a_2 override fun enableSwiftUIBasedFilters(): Boolean = provider.enableSwiftUIBasedFilters()

    @a_2 override fun enableViewCulling(): Boolean = provider.enableViewCulling()

    @a_2 override fun enableViewRecycling(): Boolean = provider.enableViewRecycling()

    @a_2 override fun enableViewRecyclingForImage(): Boolean = provider.enableViewRecyclingForImage()

    @a_2 override fun enableViewRecyclingForScrollView(): Boolean = provider.enableViewRecyclingForScrollView()

    @a_2 override fun enableViewRecyclingForText(): Boolean = provider.enableViewRecyclingForText()

    @a_2 override fun enableViewRecyclingForView(): Boolean = provider.enableViewRecyclingForView()

    @a_2 override fun enableVirtualViewContainerStateExperimental(): Boolean = provider.enableVirtualViewContainerStateExperimental()

    @a_2 override fun fixDifferentiatorParentTagForUnflattenCase(): Boolean = provider.fixDifferentiatorParentTagForUnflattenCase()

    /**
     * The only flag not read from the wrapped provider: it is true on every tier, and this
     * override is the sole difference between the delegate and the provider it wraps.
     */
    override fun fixFindShadowNodeByTagRaceCondition(): Boolean = true

    @a_2 override fun fixMappingOfEventPrioritiesBetweenFabricAndReact(): Boolean = provider.fixMappingOfEventPrioritiesBetweenFabricAndReact()

    @a_2 override fun fixYogaFlexBasisFitContentInMainAxis(): Boolean = provider.fixYogaFlexBasisFitContentInMainAxis()

    @a_2 override fun fuseboxAssertSingleHostState(): Boolean = provider.fuseboxAssertSingleHostState()

    @a_2 override fun fuseboxEnabledRelease(): Boolean = provider.fuseboxEnabledRelease()

    @a_2 override fun fuseboxFrameRecordingEnabled(): Boolean = provider.fuseboxFrameRecordingEnabled()

    @a_2 override fun fuseboxNetworkInspectionEnabled(): Boolean = provider.fuseboxNetworkInspectionEnabled()

    @a_2 override fun fuseboxScreenshotCaptureEnabled(): Boolean = provider.fuseboxScreenshotCaptureEnabled()

    @a_2 override fun hideOffscreenVirtualViewsOnIOS(): Boolean = provider.hideOffscreenVirtualViewsOnIOS()

    @a_2 override fun overrideBySynchronousMountPropsAtMountingAndroid(): Boolean = provider.overrideBySynchronousMountPropsAtMountingAndroid()

    @a_2 override fun perfIssuesEnabled(): Boolean = provider.perfIssuesEnabled()

    @a_2 override fun perfMonitorV2Enabled(): Boolean = provider.perfMonitorV2Enabled()

    /**
     * Numeric flags pass through unchanged as well; no range is enforced here.
     */
    @a_2 override fun preparedTextCacheSize(): Double = provider.preparedTextCacheSize()

    @a_2 override fun preventShadowTreeCommitExhaustion(): Boolean = provider.preventShadowTreeCommitExhaustion()

    @a_2 override fun redBoxV2Android(): Boolean = provider.redBoxV2Android()

    @a_2 override fun redBoxV2IOS(): Boolean = provider.redBoxV2IOS()

    @a_2 override fun shouldPressibilityUseW3CPointerEventsForHover(): Boolean = provider.shouldPressibilityUseW3CPointerEventsForHover()

    @a_2 override fun shouldTriggerResponderTransferOnScrollAndroid(): Boolean = provider.shouldTriggerResponderTransferOnScrollAndroid()

    @a_2 override fun skipActivityIdentityAssertionOnHostPause(): Boolean = provider.skipActivityIdentityAssertionOnHostPause()

    @a_2 override fun syncAndroidClipBoundsWithOverflow(): Boolean = provider.syncAndroidClipBoundsWithOverflow()

    @a_2 override fun traceTurboModulePromiseRejectionsOnAndroid(): Boolean = provider.traceTurboModulePromiseRejectionsOnAndroid()

    @a_2 override fun updateRuntimeShadowNodeReferencesOnCommit(): Boolean = provider.updateRuntimeShadowNodeReferencesOnCommit()

    @a_2 override fun updateRuntimeShadowNodeReferencesOnCommitThread(): Boolean = provider.updateRuntimeShadowNodeReferencesOnCommitThread()

    @a_2 override fun useAlwaysAvailableJSErrorHandling(): Boolean = provider.useAlwaysAvailableJSErrorHandling()

    @a_2 override fun useFabricInterop(): Boolean = provider.useFabricInterop()

    @a_2 override fun useLISAlgorithmInDifferentiator(): Boolean = provider.useLISAlgorithmInDifferentiator()

    @a_2 override fun useNativeViewConfigsInBridgelessMode(): Boolean = provider.useNativeViewConfigsInBridgelessMode()

    @a_2 override fun useNestedScrollViewAndroid(): Boolean = provider.useNestedScrollViewAndroid()

    @a_2 override fun useOptimizedViewRegistryOnAndroid(): Boolean = provider.useOptimizedViewRegistryOnAndroid()

    @a_2 override fun useSharedAnimatedBackend(): Boolean = provider.useSharedAnimatedBackend()

    @a_2 override fun useTraitHiddenOnAndroid(): Boolean = provider.useTraitHiddenOnAndroid()

    @a_2 override fun useTurboModuleInterop(): Boolean = provider.useTurboModuleInterop()

    @a_2 override fun useTurboModules(): Boolean = provider.useTurboModules()

    @a_2 override fun useUnorderedMapInDifferentiator(): Boolean = provider.useUnorderedMapInDifferentiator()

    @a_2 override fun viewCullingOutsetRatio(): Double = provider.viewCullingOutsetRatio()

    @a_2 override fun viewTransitionEnabled(): Boolean = provider.viewTransitionEnabled()

    @a_2 override fun virtualViewPrerenderRatio(): Double = provider.virtualViewPrerenderRatio()
  }
}
