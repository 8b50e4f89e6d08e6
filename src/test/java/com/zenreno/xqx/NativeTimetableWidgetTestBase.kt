/*
 * Subclasses name a provider, its layout and two of its view ids, and inherit the tests below, so
 * each test runs once per widget size. Data goes from item() and table() as JSON into
 * setWidgetData, which writes preferences and passes an update straight to onReceive through
 * deliver. No looper is involved, so shown() can read the result at once. The @Before hook must
 * run before anything reads the clock, because today, day() and the semester week all depend on
 * its zone.
 */
package com.zenreno.xqx

import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/**
 * What the 2x2 and 2x4 widgets share, run against each: the open-app prompt without data, the
 * scheduled next update, restore and delete. Data is written the way ExpoWidgets.setWidgetData
 * stores it; broadcasts reach a new provider instance, as the system delivers them. The default
 * time zone is set so that it is about noon now, which fixes which courses have finished.
 */
abstract class NativeTimetableWidgetTestBase {
    protected abstract val provider: Class<out AppWidgetProvider>
    protected abstract val layoutId: Int
    /**
     * The view that carries the open-app prompt when there is no data.
     */
    protected abstract val footerId: Int
    /**
     * The first course row's name view; reading it after a redraw tells which table was drawn.
     */
    protected abstract val firstRowNameId: Int

    protected val context: Context = RuntimeEnvironment.getApplication()
    protected val manager: AppWidgetManager get() = AppWidgetManager.getInstance(context)
    private val alarms get() = shadowOf(context.getSystemService(AlarmManager::class.java))
    private val savedZone = TimeZone.getDefault()
    /**
     * Set after the zone change, so it falls at local noon.
     */
    protected lateinit var today: Date

    @Before
    fun noonTimeZone() {
        // Minutes since UTC midnight are folded into an offset between -720 and 719 that makes
        // local time 12:00. For example, at 09:30 UTC, 570 gives floorMod(870, 1440) - 720 = 150,
        // which is GMT+02:30. At 23:00 UTC, 1380 gives -660, which is GMT-11:00.
        val minutes = (System.currentTimeMillis() / 60000 % 1440).toInt()
        val offset = Math.floorMod(720 - minutes + 720, 1440) - 720
        val zone = String.format(Locale.ROOT, "GMT%s%02d:%02d", if (offset < 0) "-" else "+", Math.abs(offset) / 60, Math.abs(offset) % 60)
        TimeZone.setDefault(TimeZone.getTimeZone(zone))
        today = Date()
    }

    @After
    fun restoreTimeZone() = TimeZone.setDefault(savedZone)

    protected fun day(offset: Int): Date = Calendar.getInstance().apply { add(Calendar.DATE, offset) }.time

    protected fun ymd(date: Date): String = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(date)

    /** 1 = Monday ... 7 = Sunday, as items count days. */
    protected fun weekday(date: Date): Int = (Calendar.getInstance().apply { time = date }.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1

    /**
     * extra is pasted in before the closing brace, so it must start with a comma. day uses
     * weekday(): Sunday, with DAY_OF_WEEK 1, gives (1 + 5) % 7 + 1 = 7.
     */
    protected fun item(name: String, date: Date, start: String, end: String, extra: String = ""): String =
        """{"name":"$name","room":"A101","start":"$start","end":"$end","color":"#34C759","day":${weekday(date)},"startWeek":1,"endWeek":16$extra}"""

    /** Week 4 of a 16-week semester (an even week) holding these items. */
    protected fun table(vararg items: String, start: Date = day(-21), maxWeek: Int = 16): JSONObject =
        JSONObject().put("semesterStartDate", ymd(start)).put("maxWeek", maxWeek)
            .put("timeSlots", JSONArray()).put("items", JSONArray(items.map { JSONObject(it) }))

    /** Stores the table as setWidgetData does, points the placed widgets at it and updates them. */
    protected fun setWidgetData(tableId: String, data: JSONObject, vararg widgetIds: Int) {
        context.getSharedPreferences("${context.packageName}.widgetdata", Context.MODE_PRIVATE).edit()
            .putString("TimetableData_$tableId", data.toString()).putString("widgetdata", data.toString())
            .putString("currentTimetableWidgetTableId", tableId).commit()
        val config = context.getSharedPreferences("WidgetConfig", Context.MODE_PRIVATE).edit()
        // With no ids, no choice is written and the update carries an empty id array.
        widgetIds.forEach { config.putString("widget_${it}_tableId", tableId) }
        config.commit()
        deliver(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds))
    }

    /**
     * Each call builds a new instance and runs it on this thread, so instance fields never carry
     * over between deliveries, and the work is finished when the call returns.
     */
    protected fun deliver(intent: Intent) = provider.getDeclaredConstructor().newInstance().onReceive(context, intent)

    protected fun place(): Int = shadowOf(manager).createWidget(provider, layoutId)

    protected fun resize(widgetId: Int, heightDp: Int) {
        val options = Bundle().apply {
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, heightDp)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, heightDp)
        }
        manager.updateAppWidgetOptions(widgetId, options)
        deliver(Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options))
    }

    protected fun view(widgetId: Int, id: Int): TextView = shadowOf(manager).getViewFor(widgetId).findViewById(id)

    /**
     * Null when the view or any of its ancestors is not VISIBLE, so a row hidden through its
     * container counts as hidden.
     */
    protected fun shown(widgetId: Int, id: Int): String? = view(widgetId, id).takeIf { v ->
        generateSequence<View>(v) { it.parent as? View }.all { it.visibility == View.VISIBLE }
    }?.text?.toString()

    private fun tableChoice(widgetId: Int) =
        context.getSharedPreferences("WidgetConfig", Context.MODE_PRIVATE).getString("widget_${widgetId}_tableId", null)

    @Test
    fun withoutDataPromptsToOpenTheAppAndTheTapOpensIt() {
        val id = place()
        assertEquals("Open app to sync", shown(id, footerId))
        shadowOf(manager).getViewFor(id).findViewById<View>(android.R.id.background).performClick()
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals("xqx:///(tabs)/schedule", started.dataString)
    }

    @Test
    fun theScheduledUpdateComesAtTheNextCourseBoundaryAndRedraws() {
        val id = place()
        setWidgetData("t1", table(item("Physics", today, "14:00", "15:00")), id)
        val alarm = alarms.scheduledAlarms.single()
        // The only course starts at 14:00 local, two hours ahead, so the single alarm is due at
        // 14:00:00.000 today.
        assertEquals(Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 14); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }.timeInMillis, alarm.triggerAtTime)
        // New data without an update broadcast: only the alarm's refresh (sent to this provider) redraws.
        context.getSharedPreferences("${context.packageName}.widgetdata", Context.MODE_PRIVATE).edit()
            .putString("TimetableData_t1", table(item("Biology", today, "14:00", "15:00")).toString()).commit()
        // Only TimetableData_t1 changed, not widgetdata; the alarm's saved intent redraws from the
        // widget's chosen table.
        deliver(shadowOf(alarm.operation).savedIntent)
        assertEquals("Biology", shown(id, firstRowNameId))
    }

    @Test
    fun aRestoredWidgetKeepsItsTableAndDeletingDropsChoiceAndAlarm() {
        val id = place()
        // No widget ids are passed, so "other" ends up as the current table and the placed widget
        // gets no choice here.
        setWidgetData("mine", table(item("Mine", today, "14:00", "15:00")))
        setWidgetData("other", table(item("Other", today, "14:00", "15:00")))
        // Before the backup the widget had id 990 and showed table "mine".
        context.getSharedPreferences("WidgetConfig", Context.MODE_PRIVATE).edit().putString("widget_990_tableId", "mine").commit()
        deliver(Intent(AppWidgetManager.ACTION_APPWIDGET_RESTORED)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OLD_IDS, intArrayOf(990))
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
        // The restored widget takes "mine" from old id 990 although "other" is current, and 990's
        // entry is removed.
        assertEquals("Mine", shown(id, firstRowNameId))
        assertNull(tableChoice(990))

        deliver(Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
        assertNull(tableChoice(id))
        // Deleting the only widget leaves no alarm scheduled.
        assertEquals(0, alarms.scheduledAlarms.size)
    }
}
