/*
 * Exposes an Expo native module named "XiaomiPush" that lets JavaScript check MiPush availability,
 * obtain a push registration ID, and post or cancel a schedule notification carrying focus ("super
 * island") extras. Every exported function first resolves an application context and returns a
 * fixed fallback (false, null or 0) when there is none. Support checks combine manifest meta-data,
 * a system property read by reflection, a system setting and a content-provider query. Posting
 * creates a channel and a notification, then attaches an icon bundle and a JSON parameter string
 * from buildFocusParams under "miui.focus.*" extras keys.
 */
package app.island

import expo.modules.kotlin.functions.UntypedAsyncFunctionComponent

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionBuilder
import expo.modules.kotlin.modules.ModuleDefinitionData

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings

import androidx.tracing.Trace

import expo.modules.kotlin.types.AnyType
import expo.modules.kotlin.types.toAnyType

import com.xiaomi.mipush.sdk.MiPushClient

import org.json.JSONObject

/**
 * 课表超级岛 Native Module
 *
 * 集成了小米推送初始化和超级岛通知发送的完整实现
 */
class SuperIslandModule : Module() {
  /**
   * Builds the module definition by hand: each exported async function is registered on the
   * builder under its JavaScript name with its argument types, and the whole build runs inside a
   * trace section.
   */
  override fun definition(): ModuleDefinitionData {
    val sectionName = "${javaClass}.ModuleDefinition"
    // The section is ended in the finally block, so an exception while registering functions still
    // closes it.
    Trace.beginSection("[ExpoModulesCore] $sectionName")
    try {
      val builder = ModuleDefinitionBuilder(this)
      // Name seen from JavaScript; it differs from the class name.
      builder.Name("XiaomiPush")

      /**
       * 小米推送模块
       */
      builder.asyncFunctions.put("isSupportedAsync", UntypedAsyncFunctionComponent("isSupportedAsync", arrayOf<AnyType>()) {
        val ctx = applicationContext ?: return@UntypedAsyncFunctionComponent false
        // True only when both push keys are present in the manifest and the SDK reports that
        // MiPush should be used on this device.
        checkPushConfig(ctx) && MiPushClient.shouldUseMIUIPush(ctx)
      })

      // Returns the SDK's ID or the stored one, without triggering registration.
      builder.asyncFunctions.put("getCachedRegIdAsync", UntypedAsyncFunctionComponent("getCachedRegIdAsync", arrayOf<AnyType>()) {
        val ctx = applicationContext ?: return@UntypedAsyncFunctionComponent null
        getCachedRegistrationId(ctx)
      })

      builder.asyncFunctions.put("getRegIdAsync", UntypedAsyncFunctionComponent("getRegIdAsync", arrayOf<AnyType>()) {
        val ctx = applicationContext ?: return@UntypedAsyncFunctionComponent null
        // Without both manifest keys, no registration is attempted and null is returned, even if
        // an ID was cached earlier.
        val config = readXiaomiConfig(ctx) ?: return@UntypedAsyncFunctionComponent null
        // When MiPushClient.shouldUseMIUIPush is false, no registration is tried and the cached value, possibly null, is
        // returned.
        if (!MiPushClient.shouldUseMIUIPush(ctx)) {
          return@UntypedAsyncFunctionComponent getCachedRegistrationId(ctx)
        }

        // A non-blank cached ID is returned without calling MiPushClient.registerPush again.
        getCachedRegistrationId(ctx)?.takeIf { it.isNotBlank() }?.let {
          return@UntypedAsyncFunctionComponent it
        }

        // Registration completes asynchronously, so the ID is polled from the cache afterwards
        // rather than taken from this call.
        MiPushClient.registerPush(ctx, config.appId, config.appKey)
        // Polls up to six times, waiting 800 ms first and 500 ms after that, so the calling thread
        // blocks for at most about 3.3 seconds (800 + 5 × 500) before the final read.
        repeat(6) { attempt ->
          Thread.sleep(if (attempt == 0) 800L else 500L)
          getCachedRegistrationId(ctx)?.takeIf { it.isNotBlank() }?.let {
            return@UntypedAsyncFunctionComponent it
          }
        }
        // A last read after polling; it may still be null if registration has not finished.
        getCachedRegistrationId(ctx)
      })

      /**
       * 超级岛模块
       */
      builder.asyncFunctions.put("isSuperIslandSupportedAsync", UntypedAsyncFunctionComponent("isSuperIslandSupportedAsync", arrayOf<AnyType>()) {
        val ctx = applicationContext ?: return@UntypedAsyncFunctionComponent false
        checkSuperIslandSupport(ctx)
      })

      builder.asyncFunctions.put("getFocusProtocolVersionAsync", UntypedAsyncFunctionComponent("getFocusProtocolVersionAsync", arrayOf<AnyType>()) {
        // 0 means no version, which the support checks treat as unsupported.
        val ctx = applicationContext ?: return@UntypedAsyncFunctionComponent 0
        getFocusProtocolVersion(ctx)
      })

      builder.asyncFunctions.put("hasFocusPermissionAsync", UntypedAsyncFunctionComponent("hasFocusPermissionAsync", arrayOf<AnyType>()) {
        val ctx = applicationContext ?: return@UntypedAsyncFunctionComponent false
        queryFocusPermission(ctx)
      })

      builder.asyncFunctions.put("getSuperIslandDiagnosticsAsync", UntypedAsyncFunctionComponent("getSuperIslandDiagnosticsAsync", arrayOf<AnyType>()) {
        // Without a context the same keys are returned with every check false, so JavaScript
        // always reads the same shape.
        val ctx = applicationContext
          ?: return@UntypedAsyncFunctionComponent mapOf(
            "nativeModuleAvailable" to true,
            "contextAvailable" to false,
            "superIslandConfigPresent" to false,
            "islandFeatureEnabled" to false,
            "focusProtocolVersion" to 0,
            "focusPermissionGranted" to false,
            "notificationsEnabled" to false,
            "supported" to false
          )
        // Each check is computed once and reused both in the map and in "supported", which repeats
        // checkSuperIslandSupport's rule; focus and notification permission are reported but do
        // not affect "supported".
        val superIslandConfigPresent = hasSuperIslandPushConfig(ctx)
        val islandFeatureEnabled = getSystemBoolean("persist.sys.feature.island", false)
        val focusProtocolVersion = getFocusProtocolVersion(ctx)
        mapOf(
          "nativeModuleAvailable" to true,
          "contextAvailable" to true,
          "superIslandConfigPresent" to superIslandConfigPresent,
          "islandFeatureEnabled" to islandFeatureEnabled,
          "focusProtocolVersion" to focusProtocolVersion,
          "focusPermissionGranted" to queryFocusPermission(ctx),
          "notificationsEnabled" to checkNotificationsEnabled(ctx),
          "supported" to (superIslandConfigPresent && islandFeatureEnabled && focusProtocolVersion >= 3)
        )
      })

      // Argument type of the JSON payload: a registered String type, else one built for it
      val payloadType = toAnyType<String>(builder.converters)

      // Returns false without posting when the support or notification checks fail; a malformed
      // payload makes the JSONObject constructor throw JSONException, which propagates to the
      // caller.
      builder.asyncFunctions.put("showSuperIslandAsync", UntypedAsyncFunctionComponent("showSuperIslandAsync", arrayOf(payloadType)) { args ->
        val jsonPayload = args[0] as String
        val ctx = applicationContext ?: return@UntypedAsyncFunctionComponent false
        if (!checkSuperIslandSupport(ctx)) return@UntypedAsyncFunctionComponent false
        if (!checkNotificationsEnabled(ctx)) return@UntypedAsyncFunctionComponent false

        postSuperIslandNotification(ctx, JSONObject(jsonPayload))
        true
      })

      builder.asyncFunctions.put("cancelSuperIslandAsync", UntypedAsyncFunctionComponent("cancelSuperIslandAsync", arrayOf<AnyType>()) {
        val ctx = applicationContext ?: return@UntypedAsyncFunctionComponent false
        val notificationManager =
          ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Only the default ID is cancelled; a notification posted with a payload-supplied
        // notificationId stays shown.
        notificationManager.cancel(SUPER_ISLAND_NOTIFICATION_ID)
        true
      })

      return builder.buildModule()
    } finally {
      Trace.endSection()
    }
  }

  /**
   * Prefers the React context's application context, then the current activity's; null when
   * neither exists.
   */
  private val applicationContext: Context?
    get() = appContext.reactContext?.applicationContext ?: appContext.currentActivity?.applicationContext

  /**
   * Returns a manifest meta-data value as trimmed text; absent or whitespace-only values become
   * null, and non-string values go through toString, so an integer 123 becomes "123".
   */
  private fun getManifestMetaData(context: Context, key: String): String? {
    val appInfo = context.packageManager.getApplicationInfo(
      context.packageName,
      PackageManager.GET_META_DATA
    )
    val value = appInfo.metaData?.get(key)
    return value?.toString()?.trim()?.takeIf { it.isNotEmpty() }
  }

  /**
   * Reads the same two keys as readXiaomiConfig; both must be non-blank.
   */
  private fun checkPushConfig(context: Context): Boolean {
    val appId = getManifestMetaData(context, "com.xiaomi.push.app_id")
    val appKey = getManifestMetaData(context, "com.xiaomi.push.app_key")
    return !appId.isNullOrBlank() && !appKey.isNullOrBlank()
  }

  /**
   * The manifest check runs first, so the property and setting are not read when the config key is
   * missing.
   */
  private fun checkSuperIslandSupport(context: Context): Boolean {
    if (!hasSuperIslandPushConfig(context)) {
      return false
    }
    val islandSupported = getSystemBoolean("persist.sys.feature.island", false)
    val focusVersion = getFocusProtocolVersion(context)
    return islandSupported && focusVersion >= 3
  }

  /**
   * SystemProperties is reached by reflection; any lookup or invocation failure, or a non-Boolean
   * result, yields defaultValue.
   */
  private fun getSystemBoolean(key: String, defaultValue: Boolean): Boolean {
    return try {
      val clazz = Class.forName("android.os.SystemProperties")
      val method = clazz.getDeclaredMethod("getBoolean", String::class.java, Boolean::class.java)
      method.invoke(null, key, defaultValue) as? Boolean ?: defaultValue
    } catch (_: Exception) {
      defaultValue
    }
  }

  /**
   * Only the presence of a non-blank value matters here.
   */
  private fun hasSuperIslandPushConfig(context: Context): Boolean {
    return getManifestMetaData(context, "com.xiaomi.xms.APP_ID")?.isNotBlank() == true
  }

  /**
   * Reads an integer system setting; a missing or unreadable value gives 0.
   */
  private fun getFocusProtocolVersion(context: Context): Int {
    return try {
      Settings.System.getInt(context.contentResolver, "notification_focus_protocol", 0)
    } catch (_: Exception) {
      0
    }
  }

  /**
   * Asks a system content provider whether this package may show focus notifications; a missing
   * provider, a null result bundle or any exception all count as not granted.
   */
  private fun queryFocusPermission(context: Context): Boolean {
    return try {
      val uri = Uri.parse("content://miui.statusbar.notification.public")
      val extras = Bundle().apply {
        putString("package", context.packageName)
      }
      val result = context.contentResolver.call(uri, "canShowFocus", null, extras)
      result?.getBoolean("canShowFocus", false) == true
    } catch (_: Exception) {
      false
    }
  }

  /**
   * 检查通知权限
   */
  private fun checkNotificationsEnabled(context: Context): Boolean {
    return try {
      val notificationManager =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      notificationManager.areNotificationsEnabled()
    } catch (_: Exception) {
      // On failure this reports notifications as enabled, so an unreadable state does not block
      // showSuperIslandAsync.
      true
    }
  }

  /**
   * 从缓存获取小米推送 RegID
   */
  private fun getCachedRegistrationId(context: Context): String? {
    // A non-empty trimmed value from MiPushClient.getRegId wins and is saved to RegIdCache. Otherwise the value
    // stored in RegIdCache is returned.
    val fromSDK = MiPushClient.getRegId(context)?.trim()?.takeIf { it.isNotEmpty() }
    if (fromSDK != null) {
      RegIdCache.save(context, fromSDK)
      return fromSDK
    }
    return RegIdCache.get(context)
  }

  /**
   * 发送超级岛通知 - 完整实现
   */
  private fun postSuperIslandNotification(context: Context, payload: JSONObject) {
    // Each field falls back to a default when absent; the title defaults to the app label.
    val title = payload.optString("title", getAppLabel(context))
    val text = payload.optString("text", "")
    val channelId = payload.optString("channelId", SUPER_ISLAND_CHANNEL_ID)
    val channelName = payload.optString("channelName", SUPER_ISLAND_CHANNEL_NAME)
    // The default ID is the one cancelSuperIslandAsync clears.
    val notificationId = payload.optInt("notificationId", SUPER_ISLAND_NOTIFICATION_ID)
    val paramJson = buildFocusParams(payload)

    val nm = context.getSystemService(
      Context.NOTIFICATION_SERVICE
    ) as NotificationManager

    // Ensure a meaningful channel exists before notifying.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Calling this with an existing channel ID is allowed; Android then keeps that channel's
      // importance rather than resetting it.
      nm.createNotificationChannel(
        NotificationChannel(
          channelId,
          channelName,
          NotificationManager.IMPORTANCE_DEFAULT
        )
      )
    }

    // Versions before O use the constructor that takes no channel.
    val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      Notification.Builder(context, channelId)
    } else {
      Notification.Builder(context)
    }

    // Ongoing unless the payload sets ongoing to false; it alerts only on the first post for this
    // ID and hides the timestamp.
    val notification = builder
      .setContentTitle(title)
      .setContentText(text)
      .setSmallIcon(getNotificationIcon(context))
      .setOngoing(payload.optBoolean("ongoing", true))
      .setOnlyAlertOnce(true)
      .setShowWhen(false)
      .build()

    // Add the picture bundle
    val picBundle = Bundle().apply {
      // This key is the same name that buildFocusParams writes into "pic" and "src", which ties
      // the JSON parameters to this icon.
      putParcelable(
        "miui.focus.pic_schedule",
        Icon.createWithResource(context, getNotificationIcon(context))
      )
    }
    // The extras are added after build(); notify then posts the notification including them.
    notification.extras.putBundle("miui.focus.pics", picBundle)
    
    // Add the params
    notification.extras.putString("miui.focus.param", paramJson)

    // Posting again with the same ID replaces the earlier notification, and setOnlyAlertOnce keeps
    // that update silent.
    nm.notify(notificationId, notification)
  }

  /**
   * Builds the string stored under "miui.focus.param": one "param_v2" object holding island,
   * icon-text, picture and progress sections, all derived from the same payload.
   */
  private fun buildFocusParams(payload: JSONObject): String {
    val status = payload.optString("status", "")
    val title = payload.optString("title", "课表实时活动")
    val text = payload.optString("text", "")
    // Progress is a fraction: 0.456 gives 45, 1.5 gives 150 clamped to 100, and a negative value
    // gives 0.
    val progress = (payload.optDouble("progress", 0.0) * 100).toInt().coerceIn(0, 100)
    val progressColor = payload.optString("highlightColor", "#1677FF")
    val ticker = payload.optString("ticker", title)
    val aodTitle = payload.optString("aodTitle", title)
    val timeoutMinutes = payload.optInt("timeoutMinutes", 720)
    val islandTimeoutSeconds = payload.optInt("islandTimeoutSeconds", 3600)
    // A totalCount below 1 becomes 1; "points" uses totalCount - 1 kept within 0 to 4, so 3 gives
    // 2, 10 gives 4, and 0 gives 0.
    val totalCount = payload.optInt("totalCount", 1).coerceAtLeast(1)

    // The big island area shows the shared icon on the left, titled with the label from
    // statusLabel.
    val bigIsland = JSONObject()
      .put(
        "imageTextInfoLeft",
        JSONObject()
          .put("type", 1)
          .put(
            "picInfo",
            JSONObject()
              .put("type", 1)
              .put("pic", "miui.focus.pic_schedule")
          )
          .put(
            "textInfo",
            JSONObject()
              .put("title", statusLabel(status))
              .put("showHighlightColor", true)
          )
      )

    // Repeats the title and text, and colours the title with the highlight colour.
    val iconTextInfo = JSONObject()
      .put(
        "animIconInfo",
        JSONObject()
          .put("type", 0)
          .put("src", "miui.focus.pic_schedule")
      )
      .put("title", title)
      .put("content", text)
      .put("colorTitle", progressColor)

    val picInfo = JSONObject()
      .put("type", 1)

    // Title comes from describeStatus; the bar value is the clamped progress.
    val multiProgressInfo = JSONObject()
      .put("title", describeStatus(status, payload))
      .put("progress", progress)
      .put("color", progressColor)
      .put("points", (totalCount - 1).coerceIn(0, 4))

    // islandTimeout comes from islandTimeoutSeconds (default 3600) and is separate from param_v2's
    // timeout, which comes from timeoutMinutes (default 720).
    val paramIsland = JSONObject()
      .put("islandProperty", 1)
      .put("islandTimeout", islandTimeoutSeconds)
      .put("highlightColor", progressColor)
      .put("bigIslandArea", bigIsland)
      .put("smallIslandArea", JSONObject())

    // Only the two float flags, ticker, aodTitle and timeout come from the payload;
    // islandFirstFloat defaults to true and enableFloat to false.
    val paramV2 = JSONObject()
      .put("protocol", 1)
      .put("business", "class_schedule")
      .put("islandFirstFloat", payload.optBoolean("islandFirstFloat", true))
      .put("enableFloat", payload.optBoolean("enableFloat", false))
      .put("updatable", true)
      .put("reopen", "reopen")
      .put("timeout", timeoutMinutes)
      .put("filterWhenNoPermission", true)
      .put("ticker", ticker)
      .put("aodTitle", aodTitle)
      .put("param_island", paramIsland)
      .put("iconTextInfo", iconTextInfo)
      .put("picInfo", picInfo)
      .put("multiProgressInfo", multiProgressInfo)

    // Returned as a string rather than a JSON object because it is stored with putString.
    return JSONObject().put("param_v2", paramV2).toString()
  }

  /**
   * Maps the status code to a display label; an unknown or empty status gets the generic label.
   */
  private fun statusLabel(status: String): String {
    return when (status) {
      "in_class" -> "上课中"
      "break" -> "课间"
      "before_class" -> "即将上课"
      "between_sessions" -> "等待下午课程"
      "after_class" -> "今日课程已结束"
      else -> "课表"
    }
  }

  /**
   * For in_class, periodStart "08:00" and periodEnd "08:45" give "08:00-08:45", and both must be
   * non-blank; for before_class or break, a nextCourseStart of "10:00" gives "10:00 开始".
   */
  private fun describeStatus(status: String, payload: JSONObject): String {
    val periodStart = payload.optString("periodStart", "")
    val periodEnd = payload.optString("periodEnd", "")
    val nextCourseStart = payload.optString("nextCourseStart", "")
    return when (status) {
      "in_class" -> if (periodStart.isNotBlank() && periodEnd.isNotBlank()) {
        "$periodStart-$periodEnd"
      } else {
        "课程进度"
      }
      "before_class", "break" -> if (nextCourseStart.isNotBlank()) {
        "$nextCourseStart 开始"
      } else {
        statusLabel(status)
      }
      else -> statusLabel(status)
    }
  }

  /**
   * Falls back to a fixed label if the label lookup throws.
   */
  private fun getAppLabel(context: Context): String {
    return try {
      context.packageManager.getApplicationLabel(context.applicationInfo).toString()
    } catch (_: Exception) {
      "课表"
    }
  }

  private fun getNotificationIcon(context: Context): Int {
    val iconId = context.applicationInfo.icon
    // An app without an icon resource (ID 0) uses a platform icon, so setSmallIcon and
    // Icon.createWithResource always get a nonzero resource ID.
    return if (iconId != 0) iconId else android.R.drawable.ic_dialog_info
  }

  /**
   * Returns both push keys only when each is non-blank; getRegIdAsync uses a null result to skip
   * registration.
   */
  private fun readXiaomiConfig(context: Context): XiaomiConfig? {
    val appId = getManifestMetaData(context, "com.xiaomi.push.app_id")
    val appKey = getManifestMetaData(context, "com.xiaomi.push.app_key")
    if (appId.isNullOrBlank() || appKey.isNullOrBlank()) {
      return null
    }
    return XiaomiConfig(appId = appId, appKey = appKey)
  }

  /**
   * Defaults used when the payload leaves these fields out; the ID is also the one that
   * cancelSuperIslandAsync targets.
   */
  companion object {
    private const val SUPER_ISLAND_CHANNEL_ID = "schedule_super_island"
    private const val SUPER_ISLAND_CHANNEL_NAME = "课表实时活动"
    private const val SUPER_ISLAND_NOTIFICATION_ID = 21012025
  }

  /**
   * Holds the manifest push keys passed to MiPushClient.registerPush.
   */
  private data class XiaomiConfig(
    val appId: String,
    val appKey: String
  )
}
