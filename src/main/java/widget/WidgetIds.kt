/*
 * Gives the view ids that the legacy timetable widgets and the widget configuration screen fill
 * Kotlin names, all in one object, so widget code refers to them in one place. Each constant only
 * aliases the generated R.id value, so renaming an id in a layout means renaming it here too. The
 * ids come in repeated groups: single views for date, progress and the current course, cards and
 * list rows that each pair a title with a meta view, one block per weekday, and the configuration
 * screen's controls.
 */
package widget

import com.zenreno.xqx.R

/** View ids of the legacy widgets and of the widget configuration screen. */
object WidgetIds {
  /**
   * Views that show today's date and weekday and a progress text; the current course's name and
   * time come next, and EMPTY_TEXT shows instead when there is nothing to show, as the widgets
   * module test reads it.
   */
  const val NOW_DATE = R.id.now_date
  const val NOW_WEEKDAY = R.id.now_weekday
  const val PROGRESS_TEXT = R.id.progress_text
  const val COURSE_NAME = R.id.course_name
  const val COURSE_TIME = R.id.course_time
  const val EMPTY_TEXT = R.id.empty_text
  /**
   * Three next-course cards, A to C, each a root view with its own title and meta text.
   */
  const val NEXT_CARD_A = R.id.next_card_a
  const val NEXT_CARD_A_TITLE = R.id.next_card_a_title
  const val NEXT_CARD_A_META = R.id.next_card_a_meta
  const val NEXT_CARD_B = R.id.next_card_b
  const val NEXT_CARD_B_TITLE = R.id.next_card_b_title
  const val NEXT_CARD_B_META = R.id.next_card_b_meta
  const val NEXT_CARD_C = R.id.next_card_c
  const val NEXT_CARD_C_TITLE = R.id.next_card_c_title
  const val NEXT_CARD_C_META = R.id.next_card_c_meta
  /**
   * Five list rows, numbered 1 to 5, each with a root, a title and a meta view, following the same
   * title-and-meta pairing as the cards.
   */
  const val LIST_ITEM_1_ROOT = R.id.list_item_1_root
  const val LIST_ITEM_1_TITLE = R.id.list_item_1_title
  const val LIST_ITEM_1_META = R.id.list_item_1_meta
  const val LIST_ITEM_2_ROOT = R.id.list_item_2_root
  const val LIST_ITEM_2_TITLE = R.id.list_item_2_title
  const val LIST_ITEM_2_META = R.id.list_item_2_meta
  const val LIST_ITEM_3_ROOT = R.id.list_item_3_root
  const val LIST_ITEM_3_TITLE = R.id.list_item_3_title
  const val LIST_ITEM_3_META = R.id.list_item_3_meta
  const val LIST_ITEM_4_ROOT = R.id.list_item_4_root
  const val LIST_ITEM_4_TITLE = R.id.list_item_4_title
  const val LIST_ITEM_4_META = R.id.list_item_4_meta
  const val LIST_ITEM_5_ROOT = R.id.list_item_5_root
  const val LIST_ITEM_5_TITLE = R.id.list_item_5_title
  const val LIST_ITEM_5_META = R.id.list_item_5_meta
  /**
   * The week widget's title, which the widgets module test reads to check the chosen language and
   * the no-data suffix.
   */
  const val title = R.id.title
  /**
   * One block per day 1 to 7: a header, two course slots and a "more" view. The widgets module
   * test looks up day<N>_course1 by name for the current day number, so these names must keep that
   * pattern.
   */
  const val day1Header = R.id.day1_header
  const val day1Course1 = R.id.day1_course1
  const val day1Course2 = R.id.day1_course2
  const val day1More = R.id.day1_more
  const val day2Header = R.id.day2_header
  const val day2Course1 = R.id.day2_course1
  const val day2Course2 = R.id.day2_course2
  const val day2More = R.id.day2_more
  const val day3Header = R.id.day3_header
  const val day3Course1 = R.id.day3_course1
  const val day3Course2 = R.id.day3_course2
  const val day3More = R.id.day3_more
  const val day4Header = R.id.day4_header
  const val day4Course1 = R.id.day4_course1
  const val day4Course2 = R.id.day4_course2
  const val day4More = R.id.day4_more
  const val day5Header = R.id.day5_header
  const val day5Course1 = R.id.day5_course1
  const val day5Course2 = R.id.day5_course2
  const val day5More = R.id.day5_more
  const val day6Header = R.id.day6_header
  const val day6Course1 = R.id.day6_course1
  const val day6Course2 = R.id.day6_course2
  const val day6More = R.id.day6_more
  const val day7Header = R.id.day7_header
  const val day7Course1 = R.id.day7_course1
  const val day7Course2 = R.id.day7_course2
  const val day7More = R.id.day7_more
  /**
   * Views of the configuration screen: the list of tables, cancel and confirm buttons, and each
   * row's radio button and table name.
   */
  const val tableList = R.id.table_list
  const val cancelButton = R.id.cancel_button
  const val confirmButton = R.id.confirm_button
  const val radioButton = R.id.radio_button
  const val tableName = R.id.table_name
}
