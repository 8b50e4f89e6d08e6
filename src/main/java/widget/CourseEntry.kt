package widget

/** One course of the legacy widgets' payload: day is Monday = 1 ... Sunday = 7, times "HH:mm". */
data class CourseEntry(
  val name: String,
  val room: String,
  val start: String,
  val end: String,
  val day: Int,
  val startWeek: Int,
  val endWeek: Int,
  val type: Int,
  val slot: Int,
  val span: Int,
)
