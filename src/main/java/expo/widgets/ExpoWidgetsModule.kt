/*
 * Exposes an Expo module named ExpoWidgets that lets JavaScript write timetable data and settings
 * into a per-package SharedPreferences file, then prompts the package's home-screen widget
 * providers to redraw. Data from setWidgetData goes through saveTimetableData, which stores a
 * per-table JSON copy, a current "widgetdata" copy, the selected table id and an ordered id/name
 * table list. setWidgetTableId then copies the selected id into each placed widget's entry in the
 * "WidgetConfig" preferences. The data-changing functions commit synchronously before calling
 * sendWidgetUpdates, so the broadcasts go out after the writes are stored. The module also checks
 * and requests launcher pinning, removes a notification and its channel, and plays a click sound.
 */
package expo.widgets

import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.media.AudioManager
import android.os.Build
import android.util.Log
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import org.json.JSONArray
import org.json.JSONObject

class ExpoWidgetsModule : Module() {
  private val logTag = "ExpoWidgetsModule"
  private val liveActivityNotificationId = 20260216
  /**
   * Appended to the package name in sendWidgetUpdates to form the refresh broadcast action.
   */
  private val refreshAction = "xqx.widgets.action.REFRESH_TIMETABLE_WIDGET"
  private val liveActivityChannelId = "xqx_live_activity_silent"

  /**
   * requireNotNull throws IllegalArgumentException when no React context is attached, so every
   * helper that touches preferences or system services fails the same way.
   */
  private val context: Context
    get() = requireNotNull(appContext.reactContext)

  /**
   * Every read and write for a given package name goes to this one "<package>.widgetdata" file.
   */
  private fun widgetPrefs(packageName: String): SharedPreferences {
    return context.getSharedPreferences("$packageName.widgetdata", Context.MODE_MULTI_PROCESS)
  }

  /**
   * Keeps list order and writes entries as objects, e.g. [("a","A")] becomes
   * [{"id":"a","name":"A"}].
   */
  private fun serializeTableList(tableList: List<Pair<String, String>>): String {
    val array = JSONArray()
    tableList.forEach { (id, name) ->
      array.put(JSONObject().put("id", id).put("name", name))
    }
    return array.toString()
  }

  /**
   * Returns an empty list when the key is absent or the JSON cannot be parsed; skips non-object
   * entries and blank ids and gives a missing name the fallback, so [{"id":"a"},{"id":""},5]
   * yields [("a","未命名")].
   */
  private fun readTableList(prefs: SharedPreferences): List<Pair<String, String>> {
    val json = prefs.getString("tableList", null) ?: return emptyList()

    return try {
      val array = JSONArray(json)
      buildList {
        for (index in 0 until array.length()) {
          val item = array.optJSONObject(index) ?: continue
          val id = item.optString("id", "")
          if (id.isNotBlank()) {
            add(Pair(id, item.optString("name", "未命名")))
          }
        }
      }
    } catch (_: Exception) {
      emptyList()
    }
  }

  /**
   * Returns the table id only when the input holds a "data" object; a null return tells
   * setWidgetData not to retarget the widgets.
   */
  private fun saveTimetableData(jsonString: String, packageName: String): String? {
    val prefs = widgetPrefs(packageName)
    return try {
      val json = JSONObject(jsonString)
      // Missing fields fall back to "default" and "默认课表", so payloads without ids all share one
      // table slot.
      val tableId = json.optString("tableId", "default")
      val tableName = json.optString("tableName", "默认课表")
      val dataJson = json.optJSONObject("data")

      if (dataJson != null) {
        val tableDataJson = dataJson.toString()
        val key = "TimetableData_$tableId"

        // Removing any existing entry and then appending moves a re-saved table to the end with
        // its new name, e.g. [a,b] saved with a becomes [b,a].
        val tableList = readTableList(prefs)
          .filterNot { it.first == tableId }
          .toMutableList()
        tableList.add(Pair(tableId, tableName))

        // commit writes synchronously, so the broadcasts sent afterwards see the new values.
        prefs
          .edit()
          .putString(key, tableDataJson)
          .putString("widgetdata", tableDataJson)
          .putString("currentTimetableWidgetTableId", tableId)
          .putString("tableList", serializeTableList(tableList))
          .commit()
        tableId
      } else {
        // Without a "data" object, the raw string becomes the current data and the table list and
        // selection stay as they were.
        prefs
          .edit()
          .putString("widgetdata", jsonString)
          .commit()
        null
      }
    } catch (_: Exception) {
      // Text that is not valid JSON is stored raw in the same way.
      prefs
        .edit()
        .putString("widgetdata", jsonString)
        .commit()
      null
    }
  }

  private fun clearAllWidgetData(packageName: String) {
    val prefs = widgetPrefs(packageName)
    val editor = prefs
      .edit()
      .remove("widgetdata")
      .remove("currentTimetableWidgetTableId")
      .remove("tableList")

    // Per-table keys are found by scanning a snapshot of all keys, since table ids cannot be known
    // otherwise.
    prefs.all.keys
      .filter { it.startsWith("TimetableData_") }
      .forEach { editor.remove(it) }

    editor.commit()

    // Only the ids getAppWidgetIds returns now have their per-widget table entry removed.
    val appWidgetManager = AppWidgetManager.getInstance(context)
    val widgetConfigEditor = context.getSharedPreferences("WidgetConfig", Context.MODE_MULTI_PROCESS).edit()
    getWidgetComponents(packageName).forEach { component ->
      appWidgetManager.getAppWidgetIds(component).forEach { widgetId ->
        widgetConfigEditor.remove("widget_${widgetId}_tableId")
      }
    }
    widgetConfigEditor.commit()
  }

  /**
   * Provider classes are looked up by these fixed names under the given package.
   */
  private fun getWidgetComponents(packageName: String) = listOf(
    "$packageName.NativeTimetable2x2WidgetProvider",
    "$packageName.NativeTimetable2x4WidgetProvider",
    "$packageName.NativeTimetableWeekWidgetProvider",
    "$packageName.TimetableWidgetProvider",
    "$packageName.WeekViewWidgetProvider",
  ).map { ComponentName(packageName, it) }

  private fun hasActiveWidgets(packageName: String): Boolean {
    val appWidgetManager = AppWidgetManager.getInstance(context)
    return getWidgetComponents(packageName).any { component ->
      appWidgetManager.getAppWidgetIds(component).isNotEmpty()
    }
  }

  // Short names (".Foo" or "Foo") are resolved against the package; qualified names are kept.
  private fun resolveProviderName(packageName: String, shortOrFullClassName: String): String {
    // With package "com.x": "com.x.Foo" and "org.y.Bar" stay as given, while ".Foo" and "Foo" both
    // become "com.x.Foo".
    return when {
      shortOrFullClassName.startsWith("$packageName.") -> shortOrFullClassName
      shortOrFullClassName.startsWith(".") -> "$packageName$shortOrFullClassName"
      shortOrFullClassName.contains(".") -> shortOrFullClassName
      else -> "$packageName.$shortOrFullClassName"
    }
  }

  /**
   * Needs Android O or later, a launcher that accepts pin requests, and a receiver declared under
   * the resolved name.
   */
  private fun isRequestPinSupported(packageName: String, providerName: String): Boolean {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      Log.d(logTag, "requestPin unsupported: sdk=${Build.VERSION.SDK_INT}")
      return false
    }

    val appWidgetManager = AppWidgetManager.getInstance(context)
    if (!appWidgetManager.isRequestPinAppWidgetSupported) {
      Log.d(logTag, "requestPin unsupported by launcher")
      return false
    }

    val provider = ComponentName(packageName, resolveProviderName(packageName, providerName))
    return try {
      // getReceiverInfo throws when no such receiver is declared, which is turned into false.
      context.packageManager.getReceiverInfo(provider, 0)
      Log.d(logTag, "requestPin supported: provider=${provider.className}")
      true
    } catch (error: Exception) {
      Log.w(logTag, "requestPin receiver missing: provider=${provider.className}", error)
      false
    }
  }

  /**
   * Runs the full support check again before asking, so callers need not check first.
   */
  private fun requestPinWidget(packageName: String, providerName: String): Boolean {
    if (!isRequestPinSupported(packageName, providerName)) {
      Log.w(
        logTag,
        "requestPinTimetableWidget unsupported: package=$packageName provider=$providerName",
      )
      return false
    }

    val appWidgetManager = AppWidgetManager.getInstance(context)
    val provider = ComponentName(packageName, resolveProviderName(packageName, providerName))
    return try {
      // No extras or success callback are given; the result says only whether the launcher
      // accepted the request, not whether the user placed the widget.
      val accepted = appWidgetManager.requestPinAppWidget(provider, null, null)
      Log.i(logTag, "requestPinAppWidget accepted=$accepted provider=${provider.className}")
      accepted
    } catch (error: Exception) {
      Log.e(logTag, "requestPinAppWidget failed: provider=${provider.className}", error)
      false
    }
  }

  /**
   * Sets both the global selection and every currently placed widget's own table id, so placed
   * widgets switch together.
   */
  private fun setWidgetTableId(tableId: String, packageName: String) {
    val appWidgetManager = AppWidgetManager.getInstance(context)
    val prefs = widgetPrefs(packageName)

    prefs
      .edit()
      .putString("currentTimetableWidgetTableId", tableId)
      .commit()

    val widgetConfigEditor = context.getSharedPreferences("WidgetConfig", Context.MODE_MULTI_PROCESS).edit()
    getWidgetComponents(packageName).forEach { component ->
      appWidgetManager.getAppWidgetIds(component).forEach { widgetId ->
        widgetConfigEditor.putString("widget_${widgetId}_tableId", tableId)
      }
    }
    widgetConfigEditor.commit()
  }

  /**
   * Providers with no placed widgets are skipped; the others get an explicit standard update and
   * then the package-specific refresh broadcast.
   */
  private fun sendWidgetUpdates(packageName: String) {
    val appWidgetManager = AppWidgetManager.getInstance(context)

    getWidgetComponents(packageName).forEach { component ->
      val widgetIds = appWidgetManager.getAppWidgetIds(component)
      if (widgetIds.isNotEmpty()) {
        val updateIntent = Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).apply {
          this.component = component
          putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds)
        }
        context.sendBroadcast(updateIntent)

        // For package "com.x" the action is "com.x.xqx.widgets.action.REFRESH_TIMETABLE_WIDGET".
        val refreshIntent = Intent("$packageName.$refreshAction").apply {
          this.component = component
          putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds)
        }
        context.sendBroadcast(refreshIntent)
      }
    }
  }

  override fun definition() = ModuleDefinition {
    Name("ExpoWidgets")

    Function("setWidgetLanguageCode") { languageCode: String, packageName: String ->
      widgetPrefs(packageName)
        .edit()
        .putString("appLanguageCode", languageCode)
        .commit()
      sendWidgetUpdates(packageName)
      true
    }

    // Returns nothing to JavaScript, unlike the other setters, which return true.
    Function("setWidgetData") { jsonString: String, packageName: String ->
      saveTimetableData(jsonString, packageName)?.let { tableId ->
        setWidgetTableId(tableId, packageName)
      }
      sendWidgetUpdates(packageName)
    }

    Function("setCurrentTimetableWidgetTable") { tableId: String, packageName: String ->
      val current = widgetPrefs(packageName)
        .getString("currentTimetableWidgetTableId", null)

      // When the id is unchanged, nothing is written or broadcast, so per-widget entries keep
      // whatever they held.
      if (current != tableId) {
        setWidgetTableId(tableId, packageName)
        sendWidgetUpdates(packageName)
      }
      true
    }

    Function("clearTimetableWidgetData") { packageName: String ->
      clearAllWidgetData(packageName)
      sendWidgetUpdates(packageName)
      true
    }

    Function("hasTimetableWidgets") { packageName: String ->
      hasActiveWidgets(packageName)
    }

    Function("requestPinTimetableWidget") { packageName: String, providerName: String ->
      requestPinWidget(packageName, providerName)
    }

    Function("isRequestPinTimetableWidgetSupported") { packageName: String, providerName: String ->
      isRequestPinSupported(packageName, providerName)
    }

    // Capability flags the JavaScript side can query; both are constant here.
    Function("isTimetableWidgetTextScaleSupported") {
      true
    }

    Function("isTimetableWidgetCornerRadiusSupported") {
      true
    }

    Function("clearLegacyLiveActivity") {
      val notificationManager =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      notificationManager.cancel(liveActivityNotificationId)
      // Notification channels exist only from Android O, so deletion is limited to those versions.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        notificationManager.deleteNotificationChannel(liveActivityChannelId)
      }

      // Uses the app's own package name rather than one passed in by the caller.
      val packageName = context.packageName
      widgetPrefs(packageName)
        .edit()
        .putBoolean("androidLiveActivityActive", false)
        .commit()
      true
    }

    Function("playPickerSelectionSound") {
      // The safe cast yields null if the service is missing, and then no sound is played.
      val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
      audioManager?.playSoundEffect(AudioManager.FX_KEY_CLICK)
    }
  }
}
