/*
 * Tests the week widget provider, which draws the current week as a bitmap grid and otherwise
 * shows a status line or an open-app prompt. Tables are written straight into the widget data
 * preferences. Broadcasts go out through the application and are followed by idling the main
 * looper, so the provider is reached as the system would reach it. Native graphics mode gives the
 * bitmap real pixels, so tests read colours at grid positions. Alarms are matched to widgets by
 * their request code.
 */
package com.zenreno.xqx

import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NativeTimetableWeekWidgetProviderTest {
  private val context = RuntimeEnvironment.getApplication()
  private val manager = AppWidgetManager.getInstance(context)
  private val widgets = shadowOf(manager)
  private val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))
  private val data = context.getSharedPreferences("${context.packageName}.widgetdata", Context.MODE_PRIVATE)
  private val config = context.getSharedPreferences("WidgetConfig", Context.MODE_PRIVATE)
  /**
   * Read once when the test is built; todayColumn and day() both derive from it.
   */
  private val today = Calendar.getInstance()
  /** Monday = 0, as the grid's columns. */
  private val todayColumn = (today.get(Calendar.DAY_OF_WEEK) + 5) % 7

  private fun day(offset: Int): String = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT)
    .format((today.clone() as Calendar).apply { add(Calendar.DAY_OF_MONTH, offset) }.time)

  /** A table as the app's JS side sends it (the "data" object), one course today in periods 1-2. */
  private fun table(start: String, background: String = "#FFFFFF") = """{"semesterStartDate":"$start","maxWeek":20,
    "timeSlots":[{"start":"08:00","end":"08:45"},{"start":"08:55","end":"09:40"},{"start":"10:00","end":"10:45"},{"start":"10:55","end":"11:40"}],
    "items":[{"name":"Maths","room":"A101","day":${todayColumn + 1},"slot":0,"span":2,"color":"#D02020","startWeek":1,"endWeek":20}],
    "tableBackgroundType":"color","tableBackgroundColor":"$background"}"""

  /** As ExpoWidgets.setWidgetData stores a table. */
  private fun store(tableId: String, json: String) {
    // One commit writes the table under its own key and also as the current data and table id.
    data.edit().putString("TimetableData_$tableId", json).putString("widgetdata", json)
      .putString("currentTimetableWidgetTableId", tableId).commit()
  }

  private fun place() = widgets.createWidget(NativeTimetableWeekWidgetProvider::class.java, R.layout.widget_timetable_week)

  /** A broadcast to the provider, as the system or the app sends it. */
  private fun send(action: String, extras: Bundle) {
    // Idling afterwards ensures the provider has handled the broadcast before the test reads the
    // widget.
    context.sendBroadcast(Intent(action).setClass(context, NativeTimetableWeekWidgetProvider::class.java).putExtras(extras))
    shadowOf(Looper.getMainLooper()).idle()
  }

  private fun refresh(id: Int) = send("${context.packageName}.xqx.widgets.action.REFRESH_TIMETABLE_WIDGET",
    Bundle().apply { putIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)) })

  private fun <T : View> view(id: Int, viewId: Int): T = widgets.getViewFor(id).findViewById(viewId)
  private fun status(id: Int) = view<TextView>(id, R.id.week_status_text)
  private fun grid(id: Int): Bitmap? = (view<ImageView>(id, R.id.week_grid).drawable as? BitmapDrawable)?.bitmap
  /**
   * A widget's alarm is recognised by its PendingIntent request code, which equals the widget id.
   */
  private fun alarmFor(id: Int) = alarms.scheduledAlarms.firstOrNull { shadowOf(it.operation).requestCode == id }

  @Test
  fun placedWidgetDrawsTodaysCourseInItsDayColumn() {
    store("t1", table(day(-7)))
    val id = place()

    val bitmap = grid(id)!!
    // The grid is 720 units wide: a 50-unit date column, then seven day columns of 670 / 7 ≈ 95.7
    // units each. For example, with todayColumn 2 and a 1440-pixel bitmap (scale 2), x = (50 +
    // 191.4 + 5) × 2 ≈ 492.
    val scale = bitmap.width / 720f
    val column = (720f - 50f) / 7f
    // Inside the card's top-left corner (grid units: date column 50, header 46), then the next day's column.
    val y = ((46f + 5f) * scale).toInt()
    // Just below the 46-unit header, today's column shows the course colour, while the same point
    // in the next column is transparent; Sunday wraps to Monday.
    assertEquals(Color.parseColor("#D02020"), bitmap.getPixel(((50f + todayColumn * column + 5f) * scale).toInt(), y))
    assertEquals(0, Color.alpha(bitmap.getPixel(((50f + ((todayColumn + 1) % 7) * column + 5f) * scale).toInt(), y)))
    assertEquals(View.GONE, status(id).visibility)
    assertEquals(View.VISIBLE, view<View>(id, R.id.week_background_image).visibility)
    // Placing the widget also schedules its next update.
    assertTrue(alarmFor(id)!!.triggerAtTime > System.currentTimeMillis())
  }

  @Test
  fun showsOpenAppPromptWithoutDataAndStatusOutsideTheSemester() {
    val id = place()
    val hint = view<TextView>(id, R.id.week_sync_hint)
    assertEquals(View.VISIBLE to "Open app to sync", hint.visibility to hint.text.toString())
    // Without data the root keeps the resource background colour and the week content is gone.
    assertEquals(context.getColor(R.color.week_widget_background), (widgets.getViewFor(id).background as ColorDrawable).color)
    assertEquals(View.GONE, view<View>(id, R.id.week_content).visibility)
    widgets.getViewFor(id).performClick()
    assertEquals("xqx:///(tabs)/schedule", shadowOf(context).nextStartedActivity.dataString)

    store("t1", table(day(30)))
    // The scheduled update reaches the provider as the alarm fires.
    alarms.fireAlarm(alarmFor(id)!!)
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(View.VISIBLE to "Semester not started", status(id).visibility to status(id).text.toString())
    assertNull(grid(id))

    store("t1", table(day(-200)))
    // day(-200) is week 29 of 20; the language code stored in the same preferences switches the
    // ended status to its zh-Hans text.
    data.edit().putString("appLanguageCode", "zh-Hans").commit()
    refresh(id)
    assertEquals("学期已结束", status(id).text.toString())
  }

  @Test
  fun statusTextStaysReadableOnLightAndDarkBackgrounds() {
    store("light", table(day(30), "#FAFAFA"))
    val id = place()
    assertEquals(Color.BLACK, status(id).currentTextColor)

    // After the dark table is stored as current and the widget is refreshed, the status turns
    // white; on the light table it was black.
    store("dark", table(day(30), "#1A1A2E"))
    refresh(id)
    assertEquals(Color.WHITE, status(id).currentTextColor)
  }

  @Test
  fun resizeRedrawsOnlyWhenTheSizeChanges() {
    store("t1", table(day(-7)))
    val id = place()
    // The launcher stores the new size; the system then tells the provider.
    fun resize(width: Int) {
      val options = Bundle().apply {
        putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, width)
        putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, width)
      }
      manager.updateAppWidgetOptions(id, options)
      send(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED, Bundle().apply {
        putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
        putBundle(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options)
      })
    }
    // The first 250 draws with week-2 data. Resizing to the same 250 after storing not-started
    // data must not redraw, so the status stays hidden; 320 is a new size and redraws.
    resize(250)
    store("t1", table(day(30)))
    resize(250)
    assertEquals(View.GONE, status(id).visibility)
    resize(320)
    assertEquals("Semester not started", status(id).text.toString())
  }

  @Test
  fun deleteDropsOnlyThatWidgetsChoiceAndAlarmAndRestoreKeepsTheTable() {
    store("t2", table(day(30)))
    store("t1", table(day(-7)))
    val (deleted, kept) = intArrayOf(place(), place())
    config.edit().putString("widget_${deleted}_tableId", "t1").putString("widget_${kept}_tableId", "t1").commit()

    send(AppWidgetManager.ACTION_APPWIDGET_DELETED, Bundle().apply { putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, deleted) })
    assertNull(config.getString("widget_${deleted}_tableId", null))
    assertNull(alarmFor(deleted))
    assertEquals("t1", config.getString("widget_${kept}_tableId", null))
    assertTrue(alarmFor(kept) != null)

    // Restored from a backup: the old id chose t2; the restored widget keeps it under its new id.
    config.edit().putString("widget_900_tableId", "t2").commit()
    send(AppWidgetManager.ACTION_APPWIDGET_RESTORED, Bundle().apply {
      putIntArray(AppWidgetManager.EXTRA_APPWIDGET_OLD_IDS, intArrayOf(900))
      putIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(kept))
    })
    // The choice moves from old id 900 to the new id, and the widget redraws from t2 (not started)
    // even though t1 is current.
    assertEquals("t2" to null, config.getString("widget_${kept}_tableId", null) to config.getString("widget_900_tableId", null))
    assertEquals("Semester not started", status(kept).text.toString())
  }
}
