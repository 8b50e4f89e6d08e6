package app.widgets

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import org.json.JSONArray
import org.json.JSONObject

/**
 * Expo native module whose two JS functions write widget data to a per-widget SharedPreferences
 * file and then ask that widget's providers to redraw.
 */
class ExpoWidgetsModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("ExpoWidgets")

    // commit() writes synchronously, so the new code is stored before the update broadcast below.
    // The lambda returns true to JS.
    Function("setWidgetLanguageCode") { languageCode: String, widgetName: String ->
      widgetPreferencesOf(widgetName).edit().putString("appLanguageCode", languageCode).commit()
      notifyWidgetsUpdated(widgetName)
      true
    }

    // notifyWidgetsUpdated is the last expression, so this function returns Unit to JS, unlike
    // setWidgetLanguageCode.
    Function("setWidgetData") { widgetData: String, widgetName: String ->
      saveTimetable(widgetData, widgetName)
      notifyWidgetsUpdated(widgetName)
    }
  }

  // The React context is required; fails with IllegalArgumentException when it is not available.
  private val context: Context
    get() = requireNotNull(appContext.reactContext)

  /**
   * Each widgetName gets its own private preferences file named "<widgetName>.widgetdata", shared
   * by both JS functions.
   */
  private fun widgetPreferencesOf(widgetName: String): SharedPreferences =
      context.getSharedPreferences(
          "${widgetName}.widgetdata",
          Context.MODE_PRIVATE
      )

  /**
   * A missing key or malformed JSON gives an empty list. Non-object entries and blank ids are
   * skipped, and a missing name gets a fallback label.
   */
  private fun readTableList(prefs: SharedPreferences): List<Pair<String, String>> {
    val stored = prefs.getString("tableList", null) ?: return emptyList()
    return try {
      val arr = JSONArray(stored)
      val list = mutableListOf<Pair<String, String>>()
      for (i in 0 until arr.length()) {
        val item = arr.optJSONObject(i) ?: continue
        val id = item.optString("id", "")
        if (!id.isBlank()) {
          val name = item.optString("name", "未命名")
          list.add(id to name)
        }
      }
      list
    } catch (e: Exception) {
      emptyList()
    }
  }

  /**
   * Inverse of readTableList: writes each pair as {"id", "name"}, keeping list order.
   */
  private fun serializeTableList(list: List<Pair<String, String>>): String {
    val arr = JSONArray()
    list.forEach { (id, name) ->
      arr.put(JSONObject().put("id", id).put("name", name))
    }
    return arr.toString()
  }

  /**
   * An object with a "data" object is stored under "TimetableData_<tableId>" and as "widgetdata",
   * and its table is recorded in "tableList". Any other input is stored raw as "widgetdata".
   */
  private fun saveTimetable(jsonString: String, widgetName: String) {
    val prefs = widgetPreferencesOf(widgetName)
    try {
      val root = JSONObject(jsonString)
      val tableId = root.optString("tableId", "default")
      val tableName = root.optString("tableName", "默认课表")
      val dataString = root.optJSONObject("data")?.toString()
      if (dataString != null) {
        val dataKey = "TimetableData_$tableId"
        val existing = readTableList(prefs)
        // Dropping the old entry before appending keeps ids unique and moves the saved table to
        // the end. For example, [(a,A),(b,B)] saved as (a,A2) becomes [(b,B),(a,A2)].
        val filtered = existing.filter { it.first != tableId }.toMutableList()
        filtered.add(tableId to tableName)
        prefs.edit()
            .putString(dataKey, dataString)
            .putString("widgetdata", dataString)
            .putString("tableList", serializeTableList(filtered))
            .commit()
        // Skips the raw fallback write below.
        return
      }
    } catch (_: Exception) {}
    // Reached when parsing throws or "data" is absent.
    prefs.edit().putString("widgetdata", jsonString).commit()
  }

  /**
   * Uses widgetName as the package name for both provider classes.
   */
  private fun notifyWidgetsUpdated(widgetName: String) {
    val appWidgetManager = AppWidgetManager.getInstance(context)

    val providerNames = listOf(
        "$widgetName.TimetableWidgetProvider",
        "$widgetName.WeekViewWidgetProvider"
    )

    for (providerName in providerNames) {
      val componentName = ComponentName(widgetName, providerName)
      val widgetIds = appWidgetManager.getAppWidgetIds(componentName)

      // Providers with no placed widgets receive no broadcast.
      if (widgetIds.isNotEmpty()) {
        val updateIntent = Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
        updateIntent.component = componentName
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds)
        context.sendBroadcast(updateIntent)
      }
    }
  }
}
