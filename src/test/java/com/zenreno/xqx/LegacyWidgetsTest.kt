/*
 * Drives the app's widget providers and the table-picker screen end to end through
 * LegacyWidgetRig. Each test places widgets, stores tables through the ExpoWidgets module as the
 * app would, and resizes them as a launcher would. It then reads back which texts are visible.
 * JUnit builds a new instance for every test, so each test gets its own rig, whose constructor
 * puts the local clock at 12:xx. The @After hook restores the saved zone; without it the shifted
 * zone would leak into later test classes in the same process.
 */
package com.zenreno.xqx

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import widget.WidgetIds
import widget.WidgetLayouts

@RunWith(RobolectricTestRunner::class)
class LegacyWidgetsTest {
  /**
   * Its init shifts the default time zone, so every value below that reads the clock has to be
   * computed after it.
   */
  private val rig = LegacyWidgetRig()
  /**
   * Monday = 1 to Sunday = 7; today % 7 + 1 below is tomorrow, wrapping Sunday (7) to Monday (1).
   */
  private val today = rig.today

  @After fun restore() = rig.restore()

  @Test fun todayWidgetShowsNextCourseThenCardsThenRowsByWidth() {
    val id = rig.place(TimetableWidgetProvider::class.java, WidgetLayouts.SMALL)
    // Stored out of order; besides the seven of this week (one already over), an odd-week course,
    // one from week 3 on and one on another day, none of which is today's.
    rig.store(
      "t1",
      *(6 downTo 1).map { rig.course("C$it", today, "1${it + 2}:00", "1${it + 2}:45") }.toTypedArray(),
      rig.course("Done", today, "08:00", "09:00"),
      rig.course("Odd", today, "13:10", "14:00", type = 1),
      rig.course("Later", today, "13:20", "14:00", weeks = 3..20),
      rig.course("Other", today % 7 + 1, "13:30", "14:00"),
    )
    with(WidgetIds) {
      // The default semester puts us in week 2, an even week, so the type-1 course and the week-3
      // course drop out. Of this week's seven courses today, Done (08:00) is already over, which
      // gives 1/7. C1 is next: "1${it + 2}:00" with it = 1 gives 13:00.
      assertEquals(listOf("C1", "13:00-13:45 · R-C1", "1/7"), rig.shown(id, COURSE_NAME, COURSE_TIME, PROGRESS_TEXT))

      // At width 200 the widget shows three cards with the next three courses in time order,
      // although they were stored from C6 down; card meta puts the room before the time.
      rig.resize(TimetableWidgetProvider::class.java, id, 200)
      assertEquals(
        listOf("C1", "R-C1 13:00-13:45", "C2", "C3", "1/7"),
        rig.shown(id, NEXT_CARD_A_TITLE, NEXT_CARD_A_META, NEXT_CARD_B_TITLE, NEXT_CARD_C_TITLE, PROGRESS_TEXT),
      )

      // At width 300 it shows five rows; C5 starts at "1${5 + 2}:00" = 17:00.
      rig.resize(TimetableWidgetProvider::class.java, id, 300)
      assertEquals(
        listOf("C1", "C2", "C3", "C4", "C5", "R-C5 17:00-17:45"),
        rig.shown(id, LIST_ITEM_1_TITLE, LIST_ITEM_2_TITLE, LIST_ITEM_3_TITLE, LIST_ITEM_4_TITLE, LIST_ITEM_5_TITLE, LIST_ITEM_5_META),
      )
      // Fewer upcoming courses hide the rows and cards beyond them.
      rig.store("t1", rig.course("Only", today, "20:00", "21:00"))
      // Storing redraws at the current width; with one upcoming course, row 2 is hidden through
      // its root container instead of keeping C2.
      assertEquals(listOf("Only", null), rig.shown(id, LIST_ITEM_1_TITLE, LIST_ITEM_2_ROOT))
      rig.resize(TimetableWidgetProvider::class.java, id, 200)
      assertEquals(listOf("Only", null, null), rig.shown(id, NEXT_CARD_A_TITLE, NEXT_CARD_B, NEXT_CARD_C))
    }
  }

  @Test fun todayWidgetMessagesForSemesterAndEmptyDays() {
    val id = rig.place(TimetableWidgetProvider::class.java, WidgetLayouts.SMALL)
    // EMPTY_TEXT carries the state message, and COURSE_NAME must read null (hidden) in every state
    // without a next course.
    fun message() = rig.shown(id, WidgetIds.EMPTY_TEXT, WidgetIds.COURSE_NAME)
    assertEquals(listOf("No data", null), message())
    // The tap target is the layout's android.R.id.background view, which opens the schedule tab by
    // deep link even with no data.
    shadowOf(rig.awm).getViewFor(id).findViewById<View>(android.R.id.background).performClick()
    assertEquals("xqx:///(tabs)/schedule", shadowOf(rig.app).nextStartedActivity?.dataString)
    val course = rig.course("A", today, "08:00", "09:00")
    // A start tomorrow is not started, week 21 of 20 is ended, and in week 20 today's only course
    // (08:00-09:00) is over at 12:xx.
    rig.store("t1", course, start = rig.date(1))
    assertEquals(listOf("Semester not started", null), message())
    rig.store("t1", course, start = rig.startForWeek(21), maxWeek = 20)
    assertEquals(listOf("Semester ended", null), message())
    rig.store("t1", course, start = rig.startForWeek(20), maxWeek = 20)
    assertEquals(listOf("All courses finished", null), message())
    rig.store("t1", rig.course("B", today % 7 + 1, "08:00", "09:00"))
    assertEquals(listOf("No courses today", null), message())
    // With no course today, the progress text stays visible but empty instead of being hidden.
    assertEquals(listOf(""), rig.shown(id, WidgetIds.PROGRESS_TEXT))
  }

  @Test fun todayWidgetStateChangeResetsWhatTheOldStateShowed() {
    // Medium is widened to the card layout before any data exists, so the ended message is drawn
    // over the cards first.
    val medium = rig.place(TimetableWidgetProvider::class.java, WidgetLayouts.SMALL)
    val small = rig.place(TimetableWidgetProvider::class.java, WidgetLayouts.SMALL)
    rig.resize(TimetableWidgetProvider::class.java, medium, 200)
    val course = rig.course("Net", today, "20:00", "21:00")
    rig.store("t1", course, start = rig.startForWeek(21), maxWeek = 20)
    // Going back from the ended state must hide that message again and refill the course views.
    rig.store("t1", course)
    with(WidgetIds) {
      assertEquals(listOf("Net", null), rig.shown(medium, NEXT_CARD_A_TITLE, EMPTY_TEXT))
      assertEquals(listOf("Net", "0/1"), rig.shown(small, COURSE_NAME, PROGRESS_TEXT))
      // Clearing drops back to "No data" and blanks the 0/1 progress left over from the course
      // state.
      rig.call("clearTimetableWidgetData", rig.pkg)
      assertEquals(listOf("No data", null, ""), rig.shown(small, EMPTY_TEXT, COURSE_NAME, PROGRESS_TEXT))
    }
  }

  @Test fun weekViewShowsTwoCoursesADayAndTheRestAsCount() {
    val id = rig.place(WeekViewWidgetProvider::class.java, WidgetLayouts.weekView)
    // The week view appends its state to the title after " · "; with data in range the title is
    // bare.
    val title = { rig.shown(id, WidgetIds.title).single() }
    assertEquals("Week View · No data", title())
    rig.store(
      "t1",
      rig.course("M3", 1, "11:00", "12:00"), rig.course("M1", 1, "09:00", "10:00"),
      rig.course("M4", 1, "12:00", "13:00"), rig.course("M2", 1, "10:00", "11:00"),
      rig.course("W1", 3, "09:00", "10:00"), rig.course("Odd", 3, "11:00", "12:00", type = 1),
    )
    assertEquals("Week View", title())
    with(WidgetIds) {
      // Odd drops out in even week 2. Monday's four courses are sorted by time: two are shown and
      // the other two are counted as +2. Tuesday has no courses, so only its header stays visible.
      assertEquals(
        listOf("Mon", "M1", "M2", "+2", "Tue", null, null, null, "Wed", "W1", null, null, "Sun"),
        rig.shown(id, day1Header, day1Course1, day1Course2, day1More, day2Header, day2Course1, day2Course2, day2More,
          day3Header, day3Course1, day3Course2, day3More, day7Header),
      )
    }
    // A start seven days ahead is not started and hides the grid; week 19 of an 18-week semester
    // is ended.
    rig.store("t1", rig.course("M1", 1, "09:00", "10:00"), start = rig.date(7))
    assertEquals(listOf("Week View · Semester not started", null), rig.shown(id, WidgetIds.title, WidgetIds.day1Course1))
    rig.store("t1", rig.course("M1", 1, "09:00", "10:00"), start = rig.startForWeek(19), maxWeek = 18)
    assertEquals("Week View · Semester ended", title())
  }

  @Test fun configScreenSavesTheTappedTableForTheWidget() {
    rig.store("t1", rig.course("First", today, "20:00", "21:00"))
    rig.store("t2", rig.course("Second", today, "20:00", "21:00"))
    rig.store("t3", rig.course("Third", today, "20:00", "21:00"))
    val id = rig.place(TimetableWidgetProvider::class.java, WidgetLayouts.SMALL)
    val intent = Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
    val activity = Robolectric.buildActivity(TimetableConfigActivity::class.java, intent).setup().get()
    // Idling after setup() lets the screen finish loading the stored tables before the list is
    // read.
    rig.idle()
    val list = activity.findViewById<RecyclerView>(WidgetIds.tableList)
    assertEquals(
      listOf("Table t1", "Table t2", "Table t3"),
      (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(WidgetIds.tableName).text.toString() },
    )
    // Picking t2 and confirming saves it as this widget's table and redraws the widget from t2,
    // even though t3 was stored last.
    list.getChildAt(1).performClick()
    activity.findViewById<Button>(WidgetIds.confirmButton).performClick()

    assertEquals("t2", rig.app.getSharedPreferences("WidgetConfig", 0).getString("widget_${id}_tableId", null))
    assertEquals(listOf("Second"), rig.shown(id, WidgetIds.COURSE_NAME))
    assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    assertEquals(id, shadowOf(activity).resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))
    assertTrue(activity.isFinishing)
  }

  @Test fun configScreenOpenedWithoutWidgetIdIsCanceled() {
    // Without EXTRA_APPWIDGET_ID there is nothing to configure, so the screen cancels and
    // finishes.
    val activity = Robolectric.buildActivity(TimetableConfigActivity::class.java, Intent()).setup().get()
    assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
    assertTrue(activity.isFinishing)
  }
}
