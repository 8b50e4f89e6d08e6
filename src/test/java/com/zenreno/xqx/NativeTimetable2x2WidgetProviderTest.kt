/*
 * Runs the shared widget tests of NativeTimetableWidgetTestBase against the 2x2 provider. It adds
 * two cases of its own: the list of today's remaining courses with its counters, and the single
 * status line shown outside the semester or on a day without courses.
 */
package com.zenreno.xqx

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import timetable.R

@RunWith(RobolectricTestRunner::class)
class NativeTimetable2x2WidgetProviderTest : NativeTimetableWidgetTestBase() {
    override val provider = NativeTimetable2x2WidgetProvider::class.java
    override val layoutId = R.layout.widget_timetable_2x2
    override val footerId = R.id.widgetFooter
    override val firstRowNameId = R.id.widgetCourse1Name

    @Test
    fun showsTodaysRemainingCoursesAndMoreRowsWhenResizedTaller() {
        val id = place()
        // Week 4 is even, so OddWeeks drops out, and Skipped is excluded today. Lab falls on
        // tomorrow's weekday, but its specificDate moves it to today. Today therefore counts Math,
        // Physics and Lab, and Math is over at noon: 1/3.
        setWidgetData(
            "t1",
            table(
                item("Math", today, "08:00", "09:00"),
                item("Physics", today, "14:00", "15:00"),
                item("OddWeeks", today, "15:00", "16:00", ""","type":1"""),
                item("Skipped", today, "17:00", "18:00", ""","excludedDates":["${ymd(today)}"]"""),
                item("Lab", day(1), "16:00", "17:00", ""","specificDate":"${ymd(today)}""""),
            ),
            id
        )
        assertEquals("1/3", shown(id, R.id.widgetProgressText))
        assertEquals("Week 4", shown(id, R.id.widgetWeekLabel))
        // The header shows the day of the month without a leading zero; for example, "07" gives
        // "7".
        assertEquals(ymd(today).takeLast(2).trimStart('0'), shown(id, R.id.widgetHeaderDate))
        // The default 110 dp height holds one row.
        assertEquals("Physics", shown(id, R.id.widgetCourse1Name))
        assertEquals("14:00-15:00", shown(id, R.id.widgetCourse1Time))
        assertNull(shown(id, R.id.widgetCourse2Name))

        // At 250 dp a second row appears with Lab, the next course after Physics; the third row
        // stays hidden because only two courses remain.
        resize(id, 250)
        assertEquals("Lab", shown(id, R.id.widgetCourse2Name))
        assertNull(shown(id, R.id.widgetCourse3Name))
        assertNull(shown(id, R.id.widgetStatusText))
    }

    @Test
    fun showsOneStatusLineOutsideTheSemesterAndOnAFreeDay() {
        val id = place()
        val course = item("Math", today, "14:00", "15:00")
        setWidgetData("t1", table(course, start = day(7)), id)
        assertEquals("Semester not started", shown(id, R.id.widgetStatusText))
        assertNull(shown(id, R.id.widgetCourse1Name))
        // day(-35) is week 6 (35 / 7 + 1), past the end of a 4-week semester.
        setWidgetData("t1", table(course, start = day(-35), maxWeek = 4), id)
        assertEquals("Semester ended", shown(id, R.id.widgetStatusText))
        assertEquals("", shown(id, R.id.widgetProgressText))

        setWidgetData("t1", table(item("Chem", day(1), "10:00", "11:00")), id)
        assertEquals("No courses today", shown(id, R.id.widgetStatusText))
        assertEquals("Tomorrow: 1 courses", shown(id, R.id.widgetTomorrowInfo))
        assertEquals("0/0", shown(id, R.id.widgetProgressText))
    }
}
