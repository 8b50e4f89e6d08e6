package com.zenreno.xqx

import android.app.Application
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.TextView
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.callSync
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Widgets as a launcher places them, data stored through ExpoWidgets as the app stores it, and a
 * local clock put at 12:xx (through the default time zone) so that courses have a fixed past and
 * future. Call [restore] after each test.
 */
class LegacyWidgetRig {
  val app: Application = RuntimeEnvironment.getApplication()
  val pkg: String = app.packageName
  val awm: AppWidgetManager = AppWidgetManager.getInstance(app)
  val host = AppContext(app)
  private val savedZone = TimeZone.getDefault()

  init {
    val utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY)
    TimeZone.setDefault(TimeZone.getTimeZone("GMT%+03d:00".format(Locale.ROOT, 12 - utcHour)))
    // Robolectric also hands an explicit broadcast to every receiver whose filter takes its action;
    // the system hands it to the named component only. Widget providers here take only the latter.
    shadowOf(app).registeredReceivers.filter { it.broadcastReceiver is AppWidgetProvider }
      .forEach { it.intentFilter = IntentFilter() }
  }

  fun restore() = TimeZone.setDefault(savedZone)

  /** Today as the widgets number days: Monday = 1 ... Sunday = 7. */
  val today: Int = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1

  fun date(offsetDays: Int): String = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    .format(Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, offsetDays) }.time)

  /** The semester start (a Monday) that makes this week the given week number. */
  fun startForWeek(week: Int) = date(1 - today - 7 * (week - 1))

  fun course(name: String, day: Int, start: String, end: String, type: Int = 0, weeks: IntRange = 1..20): JSONObject =
    JSONObject().put("name", name).put("room", "R-$name").put("day", day).put("start", start).put("end", end)
      .put("type", type).put("startWeek", weeks.first).put("endWeek", weeks.last)

  fun payload(table: String, vararg courses: JSONObject, start: String = startForWeek(2), maxWeek: Int = 20): String =
    JSONObject().put("tableId", table).put("tableName", "Table $table").put(
      "data",
      JSONObject().put("semesterStartDate", start).put("maxWeek", maxWeek).put("items", JSONArray(courses.toList())),
    ).toString()

  fun call(function: String, vararg args: Any?): Any? = host.callSync("ExpoWidgets", function, *args).also { idle() }

  fun store(table: String, vararg courses: JSONObject, start: String = startForWeek(2), maxWeek: Int = 20) =
    call("setWidgetData", payload(table, *courses, start = start, maxWeek = maxWeek), pkg)

  fun place(provider: Class<out AppWidgetProvider>, layout: Int): Int = shadowOf(awm).createWidget(provider, layout)

  /** Resizes a widget and sends the update the system sends, as a launcher does. */
  fun resize(provider: Class<out AppWidgetProvider>, id: Int, minWidth: Int) {
    awm.updateAppWidgetOptions(id, Bundle().apply { putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, minWidth) })
    app.sendBroadcast(
      Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app, provider)
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)),
    )
    idle()
  }

  fun idle() = shadowOf(Looper.getMainLooper()).idle()

  /** The texts of the views shown on a placed widget ("" for a container); null for a hidden view. */
  fun shown(widget: Int, vararg ids: Int): List<String?> = ids.map { id ->
    val view = shadowOf(awm).getViewFor(widget).findViewById<View>(id)
    if (generateSequence(view) { it.parent as? View }.all { it.visibility == View.VISIBLE }) (view as? TextView)?.text?.toString() ?: "" else null
  }
}
