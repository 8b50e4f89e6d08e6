/*
 * Bridges React Native to Android package tasks: installing an APK, checking and opening the
 * unknown-sources permission, jumping to OPPO/HeyTap, Honor, vivo or any generic app-market detail
 * page for a self-update, and starting a background download. Each bridge method does its work
 * inside try/catch and settles the promise with a boolean or a named reject code. The
 * "is…Available" checks and the matching "open…" methods share private helpers, and each open
 * method re-runs its check so a missing store resolves false. The constructor stores its context
 * in a companion field, which lets the static emitProgress push download events to JS without
 * holding a module instance.
 */
package com.zenreno.xqx

import androidx.core.content.pm.PackageInfoCompat
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.io.File

class PackageInstallerModule(
  private val reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext) {

  init {
    // Each new module instance overwrites this shared field, so emitProgress always targets the
    // most recently constructed context.
    packageInstallerReactContext = reactContext
  }

  override fun getName(): String = "PackageInstallerModule"

  @ReactMethod
  fun installPackage(packageUri: String, mimeType: String?, promise: Promise) {
    try {
      // 允许 JS 传入 file://，统一在原生侧完成 FileProvider 转换，避免在 RN 侧做平台判断。
      val resolvedUri = if (packageUri.startsWith("file://")) {
        // FileProvider requires a provider declared with the "<packageName>.fileprovider"
        // authority whose paths cover this file; otherwise getUriForFile throws and the promise
        // rejects with INSTALL_PACKAGE_FAILED.
        val file = File(Uri.parse(packageUri).path.orEmpty())
        FileProvider.getUriForFile(
          reactContext,
          "${reactContext.packageName}.fileprovider",
          file
        )
      } else {
        // 兼容 content:// 等直接可分享 URI，避免额外约束调用方。
        Uri.parse(packageUri)
      }

      val installIntent = Intent(Intent.ACTION_VIEW).apply {
        // 使用 setDataAndType 保留 MIME 信息。
        setDataAndType(resolvedUri, mimeType ?: APK_MIME_TYPE)
        // NEW_TASK is needed because the activity is started from the application context rather
        // than from an Activity.
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // 赋予系统安装器对该 URI 的临时读权限。
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
      }

      reactContext.startActivity(installIntent)
      // Resolving true only means the installer screen was launched, not that the install
      // finished.
      promise.resolve(true)
    } catch (error: Exception) {
      promise.reject("INSTALL_PACKAGE_FAILED", error)
    }
  }

  // Android 8.0(API 26)+ 需要引导用户为本应用开启“安装未知应用”权限。
  @ReactMethod
  fun canRequestPackageInstalls(promise: Promise) {
    try {
      // Before API 26 there is no per-app install permission, so the check reports true.
      val canInstall = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        reactContext.packageManager.canRequestPackageInstalls()
      } else {
        true
      }
      promise.resolve(canInstall)
    } catch (error: Exception) {
      promise.reject("INSTALL_PERMISSION_CHECK_FAILED", error)
    }
  }

  // 用户拒绝权限后，跳转到系统设置页。
  @ReactMethod
  fun openUnknownAppSourcesSettings(promise: Promise) {
    try {
      val settingsIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
          // The package: URI scopes the settings screen to this app's own toggle.
          data = Uri.parse("package:${reactContext.packageName}")
        }
      } else {
        // Older versions fall back to the global security settings screen.
        Intent(Settings.ACTION_SECURITY_SETTINGS)
      }
      settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      reactContext.startActivity(settingsIntent)
      promise.resolve(true)
    } catch (error: Exception) {
      promise.reject("OPEN_INSTALL_SETTINGS_FAILED", error)
    }
  }

  @ReactMethod
  fun isOppoAppStoreSelfUpdateAvailable(promise: Promise) {
    try {
      // True when either listed OPPO/HeyTap store package is installed and enabled.
      promise.resolve(getEnabledOppoAppStorePackage() != null)
    } catch (error: Exception) {
      promise.reject("OPPO_SELF_UPDATE_CHECK_FAILED", error)
    }
  }

  @ReactMethod
  fun openOppoAppStoreSelfUpdate(versionCode: String?, promise: Promise) {
    try {
      val packageName = getEnabledOppoAppStorePackage()
      val currentActivity = reactContext.currentActivity
      // startActivityForResult needs a foreground Activity, so with no store or no current
      // activity the promise resolves false instead of rejecting.
      if (packageName == null || currentActivity == null) {
        promise.resolve(false)
        return
      }

      // OPPO / HeyTap 应用市场自更新使用 market scheme 的 details action，通过页面自带按钮继续下载安装。
      currentActivity.startActivityForResult(
        createOppoSelfUpdateIntent(packageName, versionCode),
        OPPO_SELF_UPDATE_REQUEST_CODE,
      )
      // Here true means the store page was requested under request code 2404, not that an update
      // happened.
      promise.resolve(true)
    } catch (error: Exception) {
      promise.reject("OPEN_OPPO_SELF_UPDATE_FAILED", error)
    }
  }

  @ReactMethod
  fun isHonorAppStoreSelfUpdateAvailable(promise: Promise) {
    try {
      promise.resolve(canUseHonorAppStoreSelfUpdate())
    } catch (error: Exception) {
      promise.reject("HONOR_SELF_UPDATE_CHECK_FAILED", error)
    }
  }

  @ReactMethod
  fun isGenericAppMarketDetailAvailable(promise: Promise) {
    try {
      promise.resolve(canOpenGenericAppMarketDetail())
    } catch (error: Exception) {
      promise.reject("GENERIC_MARKET_DETAIL_CHECK_FAILED", error)
    }
  }

  @ReactMethod
  fun openGenericAppMarketDetail(promise: Promise) {
    try {
      // The availability check is repeated so that a device with no market app resolves false
      // instead of rejecting with ActivityNotFoundException.
      if (!canOpenGenericAppMarketDetail()) {
        promise.resolve(false)
        return
      }

      reactContext.startActivity(createGenericMarketDetailIntent())
      promise.resolve(true)
    } catch (error: Exception) {
      promise.reject("OPEN_GENERIC_MARKET_DETAIL_FAILED", error)
    }
  }

  @ReactMethod
  fun openHonorAppStoreSelfUpdate(promise: Promise) {
    try {
      if (!canUseHonorAppStoreSelfUpdate()) {
        promise.resolve(false)
        return
      }

      reactContext.startActivity(createHonorSelfUpdateIntent())
      promise.resolve(true)
    } catch (error: Exception) {
      promise.reject("OPEN_HONOR_SELF_UPDATE_FAILED", error)
    }
  }

  @ReactMethod
  fun isVivoAppStoreSelfUpdateAvailable(promise: Promise) {
    try {
      promise.resolve(canUseVivoAppStoreSelfUpdate())
    } catch (error: Exception) {
      promise.reject("VIVO_SELF_UPDATE_CHECK_FAILED", error)
    }
  }

  @ReactMethod
  fun openVivoAppStoreSelfUpdate(promise: Promise) {
    try {
      if (!canUseVivoAppStoreSelfUpdate()) {
        promise.resolve(false)
        return
      }

      reactContext.startActivity(createVivoSelfUpdateIntent())
      promise.resolve(true)
    } catch (error: Exception) {
      promise.reject("OPEN_VIVO_SELF_UPDATE_FAILED", error)
    }
  }

  @ReactMethod
  fun startPackageDownload(
      downloadUrl: String,
      fileName: String?,
      requestId: String?,
      promise: Promise,
  ) {
      try {
      // fileName and requestId may be null and are passed on as null extras; requestId is what
      // ties later progress events back to the caller.
      val intent = Intent(reactContext, AppUpdateDownloadService::class.java).apply {
          putExtra("downloadUrl", downloadUrl)
          putExtra("fileName", fileName)
          putExtra("requestId", requestId)
      }

      // From API 26, a service started this way must call startForeground soon after starting, or
      // the system stops it.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        reactContext.startForegroundService(intent)
      } else {
        reactContext.startService(intent)
      }

      // Resolving true only confirms the service was started; download progress arrives later as
      // events.
      promise.resolve(true)
    } catch (error: Exception) {
      promise.reject("START_UPDATE_DOWNLOAD_FAILED", error)
    }
  }

  // NativeEventEmitter 要求原生模块提供基础事件订阅方法。
  @ReactMethod
  fun addListener(eventName: String) {}

  // 与 addListener 配套。
  @ReactMethod
  fun removeListeners(count: Int) {}

  private fun getEnabledOppoAppStorePackage(): String? {
    // Order matters: com.oppo.market is tried before com.heytap.market, and the first enabled one
    // is used.
    return OPPO_APP_STORE_PACKAGES.firstOrNull { packageName ->
      isPackageEnabled(packageName)
    }
  }

  private fun isPackageEnabled(packageName: String): Boolean {
    return try {
      // API 33 and later use the PackageInfoFlags overload; older versions use the deprecated int
      // overload, with no flags in both cases.
      val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        reactContext.packageManager.getPackageInfo(
          packageName,
          PackageManager.PackageInfoFlags.of(0),
        )
      } else {
        @Suppress("DEPRECATION")
        reactContext.packageManager.getPackageInfo(packageName, 0)
      }
      // A missing applicationInfo, a disabled app, or a not-found package all yield false.
      packageInfo.applicationInfo?.enabled == true
    } catch (_: Exception) {
      false
    }
  }

  private fun getPackageVersionCode(packageName: String): Long? {
    return try {
      val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        reactContext.packageManager.getPackageInfo(
          packageName,
          PackageManager.PackageInfoFlags.of(0),
        )
      } else {
        @Suppress("DEPRECATION")
        reactContext.packageManager.getPackageInfo(packageName, 0)
      }
      // getLongVersionCode folds in the major version code on API 28 and later, so comparisons use
      // the full 64-bit value.
      PackageInfoCompat.getLongVersionCode(packageInfo)
    } catch (_: Exception) {
      null
    }
  }

  private fun createOppoSelfUpdateIntent(
    packageName: String,
    versionCode: String?,
  ): Intent {
    // OPPO / HeyTap 应用市场自更新不是静默安装，而是直接跳到应用市场 APP 详情页，
    // 最终仍需要用户在应用市场页面内点击下载按钮。
    // `id` 必须是当前应用包名，`atd=true` 用于打开可直接操作的 APP 详情页。
    val marketUri = Uri.Builder()
      .scheme("market")
      .authority("details")
      .appendQueryParameter("id", reactContext.packageName)
      .appendQueryParameter("caller", reactContext.packageName)
      .appendQueryParameter("atd", "true")
      .appendQueryParameter("m", OPPO_SELF_UPDATE_MODULE)
      .apply {
        // v_code is added only when the caller sends a non-blank value; null, "" or "  " leave it
        // out.
        if (!versionCode.isNullOrBlank()) {
          appendQueryParameter("v_code", versionCode)
        }
      }
      .build()

    // setPackage limits resolution to the chosen store so no other market app can handle the
    // intent.
    return Intent(Intent.ACTION_VIEW, marketUri)
      .setPackage(packageName)
  }

  private fun canUseHonorAppStoreSelfUpdate(): Boolean {
    // The comparison ignores case, so a manufacturer string of "Honor" or "honor" also passes.
    if (!Build.MANUFACTURER.equals(HONOR_MANUFACTURER, ignoreCase = true)) {
      return false
    }

    val versionCode = getPackageVersionCode(HONOR_APP_STORE_PACKAGE) ?: return false
    // An installed store at 160029300 is rejected, while 160029301 or higher passes.
    if (versionCode < HONOR_APP_STORE_MIN_VERSION_CODE) {
      return false
    }

    // Even a new-enough store must still declare an activity for this intent.
    return createHonorSelfUpdateIntent().resolveActivity(reactContext.packageManager) != null
  }

  private fun createHonorSelfUpdateIntent(): Intent {
    // 显式指定包名为 com.hihonor.appmarket。
    return Intent(
      Intent.ACTION_VIEW,
      Uri.parse("market://details?id=${reactContext.packageName}"),
    ).apply {
      setPackage(HONOR_APP_STORE_PACKAGE)
      addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
  }

  private fun canUseVivoAppStoreSelfUpdate(): Boolean {
    // Unlike Honor, vivo is not gated by manufacturer; it only needs com.bbk.appstore at version
    // 3100 or higher and a resolving activity.
    val versionCode = getVivoAppStoreVersionCode() ?: return false
    if (versionCode < VIVO_APP_STORE_MIN_VERSION_CODE) {
      return false
    }

    return createVivoSelfUpdateIntent().resolveActivity(reactContext.packageManager) != null
  }

  private fun canOpenGenericAppMarketDetail(): Boolean {
    return createGenericMarketDetailIntent().resolveActivity(reactContext.packageManager) != null
  }

  private fun createGenericMarketDetailIntent(): Intent {
    return Intent(
      Intent.ACTION_VIEW,
      Uri.parse("market://details?id=${reactContext.packageName}"),
    ).apply {
      addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
      addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
  }

  private fun getVivoAppStoreVersionCode(): Long? {
    return getPackageVersionCode(VIVO_APP_STORE_PACKAGE)
  }

  private fun createVivoSelfUpdateIntent(): Intent {
    // 通过显式 intent 直跳 vivo 应用商店的自更新页面，包名为 com.bbk.appstore。
    // th_update_delay 用于指定页面显示后等待多少秒自动开始下载。
    return Intent(
      Intent.ACTION_VIEW,
      Uri.parse(
        "market://details?id=${reactContext.packageName}" +
          "&th_name=self_update&th_update_delay=1",
      ),
    ).apply {
      setPackage(VIVO_APP_STORE_PACKAGE)
      addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
    }
  }

  companion object {
    private const val APK_MIME_TYPE = "application/vnd.android.package-archive"
    private const val OPPO_SELF_UPDATE_MODULE = "update"
    /**
     * Request code passed to startActivityForResult for the OPPO store page.
     */
    private const val OPPO_SELF_UPDATE_REQUEST_CODE = 2404
    private const val HONOR_APP_STORE_PACKAGE = "com.hihonor.appmarket"
    private const val HONOR_MANUFACTURER = "HONOR"
    private const val HONOR_APP_STORE_MIN_VERSION_CODE = 160029301L
    private const val VIVO_APP_STORE_PACKAGE = "com.bbk.appstore"
    private const val VIVO_APP_STORE_MIN_VERSION_CODE = 3100L
    /**
     * Public so other code can subscribe to or emit under the same event name.
     */
    const val EVENT_DOWNLOAD_PROGRESS = "PackageInstallerDownloadProgress"

    /**
     * Volatile so a context written during module construction is visible to other threads that
     * call emitProgress.
     */
    @Volatile
    private var packageInstallerReactContext: ReactApplicationContext? = null

    fun emitProgress(
      requestId: String?,
      status: String,
      totalBytesWritten: Long,
      totalBytesExpectedToWrite: Long,
      progress: Double,
    ) {
      // Events are dropped silently until a module has been constructed or while the React
      // instance is inactive.
      val context = packageInstallerReactContext ?: return
      if (!context.hasActiveReactInstance()) {
        return
      }

      val payload = Arguments.createMap().apply {
        putString("requestId", requestId)
        putString("status", status)
        // Bridge maps have no long type, so byte counts go over as doubles, which stay exact only
        // up to 2^53.
        putDouble("totalBytesWritten", totalBytesWritten.toDouble())
        putDouble("totalBytesExpectedToWrite", totalBytesExpectedToWrite.toDouble())
        // Progress is clamped before sending, e.g. 1.2 becomes 1.0 and -0.1 becomes 0.0.
        putDouble("progress", progress.coerceIn(0.0, 1.0))
      }

      // Events go through RCTDeviceEventEmitter, which is why the no-op addListener and
      // removeListeners methods exist.
      context
        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        .emit(EVENT_DOWNLOAD_PROGRESS, payload)
    }

    private val OPPO_APP_STORE_PACKAGES = listOf(
      "com.oppo.market",
      "com.heytap.market",
    )
  }
}
