/*
 * Runs the shared widget tests against the 2x4 provider, which lists today's remaining courses
 * beside tomorrow's. It adds cases for the two lists, the status of a running course, and the
 * status lines shown outside the semester and on free days.
 */
package com.zenreno.xqx

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import timetable.R

@RunWith(RobolectricTestRunner::class)
class NativeTimetable2x4WidgetProviderTest : NativeTimetableWidgetTestBase() {
    override val provider = NativeTimetable2x4WidgetProvider::class.java
    override val layoutId = R.layout.widget_timetable_2x4
    override val footerId = R.id.widgetMediumFooter
    override val firstRowNameId = R.id.widgetMediumToday1Name

    @Test
    fun showsTodayAndTomorrowAndMoreRowsWhenResizedTaller() {
        val id = place()
        // At noon Math is over and Physics (11:30-15:00) is running. Lab counts today through its
        // specificDate and so is absent from tomorrow, which leaves Chem and Art there. Today's
        // three courses give 1/3.
        setWidgetData(
            "t1",
            table(
                item("Math", today, "08:00", "09:00"),
                item("Physics", today, "11:30", "15:00"),
                item("Lab", day(1), "16:00", "17:00", ""","specificDate":"${ymd(today)}""""),
                item("Chem", day(1), "10:00", "11:00"),
                item("Art", day(1), "13:00", "14:00"),
            ),
            id
        )
        assertEquals("1/3", shown(id, R.id.widgetMediumProgressText))
        assertEquals("Tomorrow", shown(id, R.id.widgetMediumTomorrowLabel))
        // The default 120 dp height holds one row in each list.
        assertEquals("Physics", shown(id, R.id.widgetMediumToday1Name))
        assertNull(shown(id, R.id.widgetMediumToday2Name))
        assertEquals("Chem", shown(id, R.id.widgetMediumTomorrow1Name))
        // Physics runs now; tomorrow's 10:00 course has no status, though that hour has passed today.
        assertEquals("Now", shown(id, R.id.widgetMediumToday1Status))
        assertNull(shown(id, R.id.widgetMediumTomorrow1Status))
        assertNull(shown(id, R.id.widgetMediumTomorrow2Name))

        // At 250 dp each list gains a second row, Lab today and Art tomorrow; tomorrow has no
        // third course to show.
        resize(id, 250)
        assertEquals("Lab", shown(id, R.id.widgetMediumToday2Name))
        assertEquals("Art", shown(id, R.id.widgetMediumTomorrow2Name))
        assertNull(shown(id, R.id.widgetMediumTomorrow3Name))
    }

    @Test
    fun showsStatusLinesOutsideTheSemesterAndOnFreeDays() {
        val id = place()
        val course = item("Math", today, "14:00", "15:00")
        // Outside the semester the tomorrow label is hidden as well; day(-35) below is week 6 of a
        // 4-week semester.
        setWidgetData("t1", table(course, start = day(7)), id)
        assertEquals("Semester not started", shown(id, R.id.widgetMediumStatusText))
        assertNull(shown(id, R.id.widgetMediumTomorrowLabel))
        setWidgetData("t1", table(course, start = day(-35), maxWeek = 4), id)
        assertEquals("Semester ended", shown(id, R.id.widgetMediumStatusText))

        // A course two days ahead leaves both today and tomorrow empty, and each list shows its
        // own message.
        setWidgetData("t1", table(item("Chem", day(2), "10:00", "11:00")), id)
        assertEquals("No courses today", shown(id, R.id.widgetMediumStatusText))
        assertEquals("No courses tomorrow", shown(id, R.id.widgetMediumTomorrowEmptyText))
        assertNull(shown(id, R.id.widgetMediumToday1Name))
    }
}
