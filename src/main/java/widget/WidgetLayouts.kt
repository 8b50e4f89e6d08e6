package widget

import com.zenreno.xqx.R

/** Layouts of the legacy widgets and of the widget configuration screen. */
object WidgetLayouts {
  const val SMALL = R.layout.timetable_widget_small
  const val MEDIUM = R.layout.timetable_widget_medium
  const val LARGE = R.layout.timetable_widget_large
  const val weekView = R.layout.week_view_widget
  const val timetableConfig = R.layout.activity_timetable_config
  const val tableItem = R.layout.item_timetable_config
}
