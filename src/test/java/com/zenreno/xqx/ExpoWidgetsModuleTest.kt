/*
 * Calls the legacy widget functions of the Expo widgets module through LegacyWidgetRig, which
 * places widgets, stores tables, calls module functions by name and reads what a widget shows.
 * placeAll puts one widget of each provider, in the order of providers. sent() turns the recorded
 * broadcasts into "action provider ids" strings and clears them, so each check sees only the
 * broadcasts of the calls since. The "<package>.widgetdata" preferences hold the payload, the
 * table list and the language, and WidgetConfig holds each widget's table id.
 */
package com.zenreno.xqx

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import app.timetable.LayoutIds
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import widget.WidgetIds
import widget.WidgetLayouts

@RunWith(RobolectricTestRunner::class)
class ExpoWidgetsModuleTest {
  private val rig = LegacyWidgetRig()
  private val pkg = rig.pkg
  private val prefs = rig.app.getSharedPreferences("$pkg.widgetdata", 0)
  private val config = rig.app.getSharedPreferences("WidgetConfig", 0)
  private val providers = listOf(
    "NativeTimetable2x2WidgetProvider", "NativeTimetable2x4WidgetProvider", "NativeTimetableWeekWidgetProvider",
    "TimetableWidgetProvider", "WeekViewWidgetProvider",
  )
  /**
   * Ids of the small timetable widget and the week-view widget, set by placeAll.
   */
  private var today = 0
  private var week = 0
  private lateinit var placed: List<Int>

  @After fun restore() = rig.restore()

  /** One widget of each kind, as a launcher places them, in the order of [providers]. */
  private fun placeAll() {
    placed = listOf(
      rig.place(NativeTimetable2x2WidgetProvider::class.java, R.layout.widget_timetable_2x2),
      rig.place(NativeTimetable2x4WidgetProvider::class.java, R.layout.widget_timetable_2x4),
      rig.place(NativeTimetableWeekWidgetProvider::class.java, LayoutIds.weekWidget),
      rig.place(TimetableWidgetProvider::class.java, WidgetLayouts.SMALL),
      rig.place(WeekViewWidgetProvider::class.java, WidgetLayouts.weekView),
    )
    today = placed[3]
    week = placed[4]
    // Drops broadcasts from setup so the first sent() holds only those of the call under test.
    shadowOf(rig.app).clearBroadcastIntents()
  }

  /** The broadcasts sent since the last call, as "action provider ids". */
  private fun sent(): List<String> = shadowOf(rig.app).broadcastIntents.map {
    "${it.action!!.substringAfterLast('.')} ${it.component!!.shortClassName} ${it.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)!!.toList()}"
  }.also { shadowOf(rig.app).clearBroadcastIntents() }

  /**
   * Each placed widget is expected to get two broadcasts, a standard update and then a refresh,
   * aimed at its own provider with its single id, in the order of providers.
   */
  private fun redrawOfAll() = providers.indices.flatMap { i ->
    listOf("APPWIDGET_UPDATE .${providers[i]} [${placed[i]}]", "REFRESH_TIMETABLE_WIDGET .${providers[i]} [${placed[i]}]")
  }

  /**
   * Null for a widget with no table chosen.
   */
  private fun tables() = placed.map { config.getString("widget_${it}_tableId", null) }

  @Test fun setWidgetDataStoresEachTableOnceAndRedrawsEveryPlacedWidget() {
    placeAll()
    rig.store("t1", rig.course("Old", rig.today, "20:00", "21:00"))
    rig.store("t2", rig.course("Beta", rig.today, "20:00", "21:00"))
    // Discards the broadcasts of the first two stores so only the third is compared.
    sent()
    rig.store("t1", rig.course("Alpha", rig.today, "20:00", "21:00"))

    // Storing t1 again keeps one entry for it and leaves the order t2, t1: a new table goes in
    // front and a stored-again one keeps its place.
    assertEquals("""[{"id":"t2","name":"Table t2"},{"id":"t1","name":"Table t1"}]""", prefs.getString("tableList", null))
    // The general widgetdata entry mirrors the last stored table, which also becomes current for
    // every placed widget.
    assertEquals(prefs.getString("TimetableData_t1", null), prefs.getString("widgetdata", null))
    assertEquals("t1", prefs.getString("currentTimetableWidgetTableId", null))
    assertEquals(List(5) { "t1" }, tables())
    assertEquals(redrawOfAll(), sent())
    // Four widgets (both native sizes, the small widget and today's column of the week view) now
    // show Alpha, not Old.
    assertEquals(
      List(4) { "Alpha" },
      rig.shown(placed[0], R.id.widgetCourse1Name) + rig.shown(placed[1], R.id.widgetMediumToday1Name) +
        rig.shown(today, WidgetIds.COURSE_NAME) + rig.shown(week, rig.app.resources.getIdentifier("day${rig.today}_course1", "id", pkg)),
    )
  }

  @Test fun payloadWithoutTableDataIsKeptRawAndAnswered() {
    placeAll()
    rig.store("t1", rig.course("Alpha", rig.today, "20:00", "21:00"))
    val tableList = prefs.getString("tableList", null)
    // Both a payload with only a table id and a non-JSON payload are stored as-is under widgetdata
    // and still redraw every widget.
    for (raw in listOf("""{"tableId":"t9"}""", "not json")) {
      sent()
      rig.call("setWidgetData", raw, pkg)
      assertEquals(raw, prefs.getString("widgetdata", null))
      assertEquals(redrawOfAll(), sent())
    }
    // The table list and every widget's table stay; the placed widgets still draw their table.
    assertEquals(tableList, prefs.getString("tableList", null))
    assertEquals(List(5) { "t1" }, tables())
    assertEquals(listOf("Alpha"), rig.shown(today, WidgetIds.COURSE_NAME))
    // A widget with no table of its own reads the raw entry, which shows as no data.
    val fresh = rig.place(TimetableWidgetProvider::class.java, WidgetLayouts.SMALL)
    assertEquals(listOf("No data"), rig.shown(fresh, WidgetIds.EMPTY_TEXT))
  }

  @Test fun languageTableChoiceAndClearingRedrawTheWidgets() {
    placeAll()
    rig.store("t1", rig.course("Alpha", rig.today, "20:00", "21:00"))
    rig.store("t2", rig.course("Beta", rig.today, "20:00", "21:00"))
    sent()
    // Switching the language to de redraws every widget, and the week title comes out in German.
    assertEquals(true, rig.call("setWidgetLanguageCode", "de", pkg))
    assertEquals("de", prefs.getString("appLanguageCode", null))
    assertEquals(redrawOfAll(), sent())
    assertEquals(listOf("Wochenansicht"), rig.shown(week, WidgetIds.title))

    assertEquals(true, rig.call("setCurrentTimetableWidgetTable", "t1", pkg))
    assertEquals(List(5) { "t1" }, tables())
    assertEquals(redrawOfAll(), sent())
    assertEquals(listOf("Alpha"), rig.shown(today, WidgetIds.COURSE_NAME))
    // Choosing the current table again changes and redraws nothing.
    assertEquals(true, rig.call("setCurrentTimetableWidgetTable", "t1", pkg))
    assertEquals(emptyList<String>(), sent())

    assertEquals(true, rig.call("clearTimetableWidgetData", pkg))
    // Clearing removes every widget-data entry except the language code, along with each widget's
    // table choice.
    assertEquals(setOf("appLanguageCode"), prefs.all.keys)
    assertEquals(List(5) { null }, tables())
    assertEquals(redrawOfAll(), sent())
    // With no data the week title adds the no-data text in the chosen language.
    assertEquals(listOf("Wochenansicht · Keine Daten"), rig.shown(week, WidgetIds.title))
  }

  @Test fun widgetPresenceAndPinRequests() {
    // With nothing placed the presence check is false; a single week-view widget makes it true.
    assertEquals(false, rig.call("hasTimetableWidgets", pkg))
    rig.place(WeekViewWidgetProvider::class.java, WidgetLayouts.weekView)
    assertEquals(true, rig.call("hasTimetableWidgets", pkg))

    // Both calls answer false until the shadow manager allows pinning.
    assertEquals(false, rig.call("isRequestPinTimetableWidgetSupported", pkg, ".TimetableWidgetProvider"))
    assertEquals(false, rig.call("requestPinTimetableWidget", pkg, ".TimetableWidgetProvider"))
    shadowOf(rig.awm).setRequestPinAppWidgetSupported(true)
    // A provider may be named with a leading dot, as a bare class name or fully qualified, all
    // looked up in the package; an unknown class is unsupported.
    assertEquals(
      listOf(true, true, true, false),
      listOf(".TimetableWidgetProvider", "NativeTimetable2x2WidgetProvider", "$pkg.WeekViewWidgetProvider", "MissingProvider")
        .map { rig.call("isRequestPinTimetableWidgetSupported", pkg, it) },
    )
    val component = ComponentName(pkg, "$pkg.TimetableWidgetProvider")
    assertEquals(true, rig.call("requestPinTimetableWidget", pkg, ".TimetableWidgetProvider"))
    // The shadow manager binds exactly one widget id for the pinned provider.
    assertEquals(1, rig.awm.getAppWidgetIds(component).size)
    assertEquals(false, rig.call("requestPinTimetableWidget", pkg, ".MissingProvider"))
  }

  @Test fun legacyLiveActivityCleanup() {
    val notifications = rig.app.getSystemService(NotificationManager::class.java)
    // Creates a notification and channel under the legacy live-activity names plus the active
    // flag, so the cleanup can be checked to remove all three.
    notifications.createNotificationChannel(NotificationChannel("xqx_live_activity_silent", "Live", NotificationManager.IMPORTANCE_LOW))
    notifications.notify(20260216, Notification.Builder(rig.app, "xqx_live_activity_silent").setSmallIcon(android.R.drawable.ic_dialog_info).build())
    prefs.edit().putBoolean("androidLiveActivityActive", true).commit()
    assertEquals(true, rig.call("clearLegacyLiveActivity"))
    assertEquals(0, shadowOf(notifications).size())
    assertNull(notifications.getNotificationChannel("xqx_live_activity_silent"))
    // Reading with default true shows the flag was written as false rather than removed.
    assertEquals(false, prefs.getBoolean("androidLiveActivityActive", true))
  }
}
