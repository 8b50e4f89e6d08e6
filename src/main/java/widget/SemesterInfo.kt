package widget

import app.timetable.TimeSlot

/** The legacy widgets' payload: semester start ("yyyy-MM-dd"), its number of weeks, slots and courses. */
data class SemesterInfo(
  val semesterStartDate: String,
  val maxWeek: Int,
  val timeSlots: List<TimeSlot>,
  val courses: List<CourseEntry>,
)
