/*
 * Renders a home-screen timetable widget from a JSON schedule that the app stores in shared
 * preferences. The system calls onUpdate, which runs updateWidget for each widget id. updateWidget
 * loads and parses the payload, using the widget's own table key or else the global key. It then
 * builds small, medium and large RemoteViews for the current moment and pushes the one that fits
 * the widget's minimum width. buildViews renders exactly one state: no data, semester not started,
 * semester past its last week, nothing left today, or the next courses. Week and weekday come from
 * the semester start date, and labels follow a saved app language or else the system locale.
 */
package com.zenreno.xqx

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.RemoteViews
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject
import widget.CourseEntry
import widget.SemesterInfo
import app.timetable.TimeSlot
import widget.WidgetIds
import widget.WidgetLayouts

/**
 * Holds no state of its own; all logic sits in the public companion, so updateWidget and
 * loadPayload can be called with just a Context without a provider instance.
 */
class TimetableWidgetProvider : AppWidgetProvider() {
  companion object {
    /**
     * 86,400,000 ms. getWeekIndex uses it only to turn the gap between two Mondays into a day
     * count.
     */
    private const val MILLIS_PER_DAY = 1000L * 60 * 60 * 24
    /**
     * Used when the JSON lacks maxWeek, and also as a course's last week when endWeek is missing.
     */
    private const val DEFAULT_MAX_WEEK = 20

    /**
     * Returns null when nothing is stored or the stored text fails to parse. A widget with a saved
     * table id reads TimetableData_<tableId>. With no table id, or a null appWidgetId, it reads
     * the global widgetdata key. The global key is tried only when the first key is absent: a
     * present but unparsable string returns null without falling back.
     */
    fun loadPayload(context: Context, appWidgetId: Int?): SemesterInfo? {
      val prefs = context.getSharedPreferences(context.packageName + ".widgetdata", Context.MODE_PRIVATE)
      val tableId = appWidgetId?.let { getWidgetTableId(context, it) }
      val key = tableId?.let { "TimetableData_$it" } ?: "widgetdata"
      val raw = prefs.getString(key, null)
      if (raw != null) return parsePayload(raw)
      // 降级：尝试全局 key
      val fallback = prefs.getString("widgetdata", null) ?: return null
      return parsePayload(fallback)
    }

    /**
     * Table ids live in a separate WidgetConfig preferences file, keyed
     * widget_<appWidgetId>_tableId. This returns null when that entry does not exist.
     */
    private fun getWidgetTableId(context: Context, appWidgetId: Int): String? {
      val prefs = context.getSharedPreferences("WidgetConfig", Context.MODE_PRIVATE)
      return prefs.getString("widget_${appWidgetId}_tableId", null)
    }

    /**
     * Keeps a course only when its day matches today and occursInWeek accepts the week that
     * getWeekIndex derives from the semester start. The list is ordered by comparing start strings
     * as text.
     */
    fun getTodayCourses(payload: SemesterInfo, date: Date): List<CourseEntry> {
      val weekIndex = getWeekIndex(payload.semesterStartDate, date)
      val cal = Calendar.getInstance()
      cal.time = date
      // Calendar numbers Sunday 1 to Saturday 7. Subtracting one gives Monday 1 and Wednesday 3,
      // and Sunday's 0 is lifted to 7; this is the scale compared against course.day.
      var day = cal.get(Calendar.DAY_OF_WEEK) - 1
      if (day <= 0) day += 7

      val result = mutableListOf<CourseEntry>()
      for (course in payload.courses) {
        if (course.day != day) continue
        if (!occursInWeek(course, weekIndex)) continue
        result.add(course)
      }
      return result.sortedBy { it.start }
    }

    /**
     * Builds all three sizes for the same date and returns them as small, medium, large;
     * updateWidget then picks one. The states are tested in order and the first match returns:
     * null payload, not started, past maxWeek, no unfinished course today, and otherwise the
     * listing of upcoming courses.
     */
    private fun buildViews(context: Context, payload: SemesterInfo?, date: Date): Triple<RemoteViews, RemoteViews, RemoteViews> {
      val packageName = context.packageName
      val smallViews = RemoteViews(packageName, WidgetLayouts.SMALL)
      val mediumViews = RemoteViews(packageName, WidgetLayouts.MEDIUM)
      val largeViews = RemoteViews(packageName, WidgetLayouts.LARGE)
      // Every state, the early returns below included, opens the app when tapped.
      val launchIntent = Intent(context, MainActivity::class.java).apply {
        // ACTION_VIEW carries the schedule URI. CLEAR_TOP with SINGLE_TOP reuses an existing
        // MainActivity instead of stacking a new one, and NEW_TASK lets the activity start from
        // outside an activity context.
        action = Intent.ACTION_VIEW
        data = Uri.parse("xqx:///(tabs)/schedule")
        flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or
          Intent.FLAG_ACTIVITY_SINGLE_TOP or
          Intent.FLAG_ACTIVITY_NEW_TASK
      }
      // Request code 0 with FLAG_UPDATE_CURRENT makes every widget share one PendingIntent whose
      // intent is refreshed. A mutability flag such as FLAG_IMMUTABLE is required on Android 12
      // and later.
      val launchPending = PendingIntent.getActivity(
        context,
        0,
        launchIntent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
      )
      // The tap target is whichever view in each layout carries the id android.R.id.background.
      smallViews.setOnClickPendingIntent(android.R.id.background, launchPending)
      mediumViews.setOnClickPendingIntent(android.R.id.background, launchPending)
      largeViews.setOnClickPendingIntent(android.R.id.background, launchPending)

      // The launcher applies these views onto the ones it already shows, so every branch sets the
      // visibility of the rows, cards and message as well as the text.
      if (payload == null) {
        // The date and weekday are shown even without a payload; only the message switches to
        // noData.
        val (dateText, weekdayText) = getDateLabels(date, context)
        smallViews.setTextViewText(WidgetIds.NOW_DATE, dateText)
        smallViews.setTextViewText(WidgetIds.NOW_WEEKDAY, weekdayText)
        smallViews.setTextViewText(WidgetIds.PROGRESS_TEXT, "")
        smallViews.setViewVisibility(WidgetIds.COURSE_NAME, View.GONE)
        smallViews.setViewVisibility(WidgetIds.COURSE_TIME, View.GONE)
        smallViews.setViewVisibility(WidgetIds.EMPTY_TEXT, View.VISIBLE)
        smallViews.setTextViewText(WidgetIds.EMPTY_TEXT, localize(context, "noData"))

        mediumViews.setTextViewText(WidgetIds.NOW_DATE, dateText)
        mediumViews.setTextViewText(WidgetIds.NOW_WEEKDAY, weekdayText)
        mediumViews.setTextViewText(WidgetIds.PROGRESS_TEXT, "")
        mediumViews.setViewVisibility(WidgetIds.NEXT_CARD_A, View.GONE)
        mediumViews.setViewVisibility(WidgetIds.NEXT_CARD_B, View.GONE)
        mediumViews.setViewVisibility(WidgetIds.NEXT_CARD_C, View.GONE)
        mediumViews.setViewVisibility(WidgetIds.EMPTY_TEXT, View.VISIBLE)
        mediumViews.setTextViewText(WidgetIds.EMPTY_TEXT, localize(context, "noData"))

        largeViews.setTextViewText(WidgetIds.NOW_DATE, dateText)
        largeViews.setTextViewText(WidgetIds.NOW_WEEKDAY, weekdayText)
        largeViews.setTextViewText(WidgetIds.PROGRESS_TEXT, "")
        // All five list rows are hidden, so the large layout shows only the message.
        for (id in listOf(
          WidgetIds.LIST_ITEM_1_ROOT,
          WidgetIds.LIST_ITEM_2_ROOT,
          WidgetIds.LIST_ITEM_3_ROOT,
          WidgetIds.LIST_ITEM_4_ROOT,
          WidgetIds.LIST_ITEM_5_ROOT
        )) {
          largeViews.setViewVisibility(id, View.GONE)
        }
        largeViews.setViewVisibility(WidgetIds.EMPTY_TEXT, View.VISIBLE)
        largeViews.setTextViewText(WidgetIds.EMPTY_TEXT, localize(context, "noData"))

        return Triple(smallViews, mediumViews, largeViews)
      }

      // Both checks parse the start date. A blank or unparsable date makes semesterStarted false,
      // so such a payload shows the not-started message rather than a week view.
      val semesterStarted = hasSemesterStarted(payload.semesterStartDate, date)
      // False before the start. Otherwise it is true once the week index exceeds maxWeek: with a
      // Monday start and maxWeek 20, a date 140 days later is week 140 / 7 + 1 = 21, which ends
      // the semester.
      val semesterEnded = isPastMaxWeek(payload.semesterStartDate, payload.maxWeek, date)
      val (dateText, weekdayText) = getDateLabels(date, context)
      smallViews.setTextViewText(WidgetIds.NOW_DATE, dateText)
      smallViews.setTextViewText(WidgetIds.NOW_WEEKDAY, weekdayText)
      mediumViews.setTextViewText(WidgetIds.NOW_DATE, dateText)
      mediumViews.setTextViewText(WidgetIds.NOW_WEEKDAY, weekdayText)
      largeViews.setTextViewText(WidgetIds.NOW_DATE, dateText)
      largeViews.setTextViewText(WidgetIds.NOW_WEEKDAY, weekdayText)

      // Not-started is checked before ended; the two branches differ only in the message they
      // show.
      if (!semesterStarted) {
        val message = localize(context, "semesterNotStarted")
        smallViews.setTextViewText(WidgetIds.PROGRESS_TEXT, "")
        mediumViews.setTextViewText(WidgetIds.PROGRESS_TEXT, "")
        largeViews.setTextViewText(WidgetIds.PROGRESS_TEXT, "")

        smallViews.setViewVisibility(WidgetIds.COURSE_NAME, View.GONE)
        smallViews.setViewVisibility(WidgetIds.COURSE_TIME, View.GONE)
        smallViews.setViewVisibility(WidgetIds.EMPTY_TEXT, View.VISIBLE)
        smallViews.setTextViewText(WidgetIds.EMPTY_TEXT, message)

        mediumViews.setViewVisibility(WidgetIds.NEXT_CARD_A, View.GONE)
        mediumViews.setViewVisibility(WidgetIds.NEXT_CARD_B, View.GONE)
        mediumViews.setViewVisibility(WidgetIds.NEXT_CARD_C, View.GONE)
        mediumViews.setViewVisibility(WidgetIds.EMPTY_TEXT, View.VISIBLE)
        mediumViews.setTextViewText(WidgetIds.EMPTY_TEXT, message)

        val itemIds = listOf(
          WidgetIds.LIST_ITEM_1_ROOT,
          WidgetIds.LIST_ITEM_2_ROOT,
          WidgetIds.LIST_ITEM_3_ROOT,
          WidgetIds.LIST_ITEM_4_ROOT,
          WidgetIds.LIST_ITEM_5_ROOT
        )
        for (id in itemIds) {
          largeViews.setViewVisibility(id, View.GONE)
        }
        largeViews.setViewVisibility(WidgetIds.EMPTY_TEXT, View.VISIBLE)
        largeViews.setTextViewText(WidgetIds.EMPTY_TEXT, message)
        return Triple(smallViews, mediumViews, largeViews)
      } else if (semesterEnded) {
        val message = localize(context, "semesterEnded")
        smallViews.setTextViewText(WidgetIds.PROGRESS_TEXT, "")
        mediumViews.setTextViewText(WidgetIds.PROGRESS_TEXT, "")
        largeViews.setTextViewText(WidgetIds.PROGRESS_TEXT, "")

        smallViews.setViewVisibility(WidgetIds.COURSE_NAME, View.GONE)
        smallViews.setViewVisibility(WidgetIds.COURSE_TIME, View.GONE)
        smallViews.setViewVisibility(WidgetIds.EMPTY_TEXT, View.VISIBLE)
        smallViews.setTextViewText(WidgetIds.EMPTY_TEXT, message)

        mediumViews.setViewVisibility(WidgetIds.NEXT_CARD_A, View.GONE)
        mediumViews.setViewVisibility(WidgetIds.NEXT_CARD_B, View.GONE)
        mediumViews.setViewVisibility(WidgetIds.NEXT_CARD_C, View.GONE)
        mediumViews.setViewVisibility(WidgetIds.EMPTY_TEXT, View.VISIBLE)
        mediumViews.setTextViewText(WidgetIds.EMPTY_TEXT, message)

        val itemIds = listOf(
          WidgetIds.LIST_ITEM_1_ROOT,
          WidgetIds.LIST_ITEM_2_ROOT,
          WidgetIds.LIST_ITEM_3_ROOT,
          WidgetIds.LIST_ITEM_4_ROOT,
          WidgetIds.LIST_ITEM_5_ROOT
        )
        for (id in itemIds) {
          largeViews.setViewVisibility(id, View.GONE)
        }
        largeViews.setViewVisibility(WidgetIds.EMPTY_TEXT, View.VISIBLE)
        largeViews.setTextViewText(WidgetIds.EMPTY_TEXT, message)
        return Triple(smallViews, mediumViews, largeViews)
      } else {
        // Only courses on today's weekday and in the current teaching week count, for both the
        // progress label and the listings.
        val todayCourses = getTodayCourses(payload, date)
        // A course counts as completed once its end time today has passed. An end that is not two
        // numbers separated by a colon never counts as completed.
        val completedCount = todayCourses.count { hasEnded(it, date) }
        val totalToday = todayCourses.size
        // Re-sorted by start text after filtering. Index 0 becomes the next course in every
        // layout, and the following indexes fill medium cards B and C and large rows 2 to 5.
        val upcoming = todayCourses
          .filter { !hasEnded(it, date) }
          .sortedBy { it.start }
        // Completed over total: 2 of 5 courses finished gives 2/5. With no courses today the label
        // is blank rather than 0/0.
        val progressText = if (totalToday > 0) "${completedCount}/${totalToday}" else ""
        smallViews.setTextViewText(WidgetIds.PROGRESS_TEXT, progressText)
        mediumViews.setTextViewText(WidgetIds.PROGRESS_TEXT, progressText)
        largeViews.setTextViewText(WidgetIds.PROGRESS_TEXT, progressText)

        if (upcoming.isEmpty()) {
          // If courses existed today but all have ended, the message is allFinished; if no course
          // matched today at all, it is noCourseToday.
          val message = if (totalToday > 0) {
            localize(context, "allFinished")
          } else {
            localize(context, "noCourseToday")
          }
          smallViews.setViewVisibility(WidgetIds.COURSE_NAME, View.GONE)
          smallViews.setViewVisibility(WidgetIds.COURSE_TIME, View.GONE)
          smallViews.setViewVisibility(WidgetIds.EMPTY_TEXT, View.VISIBLE)
          smallViews.setTextViewText(WidgetIds.EMPTY_TEXT, message)

          mediumViews.setViewVisibility(WidgetIds.NEXT_CARD_A, View.GONE)
          mediumViews.setViewVisibility(WidgetIds.NEXT_CARD_B, View.GONE)
          mediumViews.setViewVisibility(WidgetIds.NEXT_CARD_C, View.GONE)
          mediumViews.setViewVisibility(WidgetIds.EMPTY_TEXT, View.VISIBLE)
          mediumViews.setTextViewText(WidgetIds.EMPTY_TEXT, message)

          val itemIds = listOf(
            WidgetIds.LIST_ITEM_1_ROOT,
            WidgetIds.LIST_ITEM_2_ROOT,
            WidgetIds.LIST_ITEM_3_ROOT,
            WidgetIds.LIST_ITEM_4_ROOT,
            WidgetIds.LIST_ITEM_5_ROOT
          )
          for (id in itemIds) {
            largeViews.setViewVisibility(id, View.GONE)
          }
          largeViews.setViewVisibility(WidgetIds.EMPTY_TEXT, View.VISIBLE)
          largeViews.setTextViewText(WidgetIds.EMPTY_TEXT, message)
          return Triple(smallViews, mediumViews, largeViews)
        } else {
          // The earliest unfinished course, which may already be in progress, since only its end
          // time is checked.
          val next = upcoming[0]
          smallViews.setViewVisibility(WidgetIds.COURSE_NAME, View.VISIBLE)
          smallViews.setViewVisibility(WidgetIds.COURSE_TIME, View.VISIBLE)
          smallViews.setViewVisibility(WidgetIds.EMPTY_TEXT, View.GONE)
          smallViews.setTextViewText(WidgetIds.COURSE_NAME, next.name)
          // Small meta reads start-end, with the separator and room added only when the room has
          // non-blank text. For example, 08:00-09:40 becomes 08:00-09:40 · R2 when the room is R2.
          val smallMeta = buildString {
            append("${next.start}-${next.end}")
            if (!next.room.isBlank()) {
              append(" · ")
              append(next.room)
            }
          }
          smallViews.setTextViewText(WidgetIds.COURSE_TIME, smallMeta)

          mediumViews.setViewVisibility(WidgetIds.NEXT_CARD_A, View.VISIBLE)
          mediumViews.setViewVisibility(WidgetIds.EMPTY_TEXT, View.GONE)
          // The large message is hidden here because the loop below fills its rows in this branch.
          largeViews.setViewVisibility(WidgetIds.EMPTY_TEXT, View.GONE)
          mediumViews.setTextViewText(WidgetIds.NEXT_CARD_A_TITLE, next.name)
          // Medium and large meta always put the room first, separated by a space, even when the
          // room is empty.
          mediumViews.setTextViewText(WidgetIds.NEXT_CARD_A_META, "${next.room} ${next.start}-${next.end}")
          // Cards B and C show the second and third upcoming courses and are hidden when fewer
          // exist, so a single upcoming course shows card A alone.
          if (upcoming.size >= 2) {
            val second = upcoming[1]
            mediumViews.setViewVisibility(WidgetIds.NEXT_CARD_B, View.VISIBLE)
            mediumViews.setTextViewText(WidgetIds.NEXT_CARD_B_TITLE, second.name)
            mediumViews.setTextViewText(WidgetIds.NEXT_CARD_B_META, "${second.room} ${second.start}-${second.end}")
          } else {
            mediumViews.setViewVisibility(WidgetIds.NEXT_CARD_B, View.GONE)
          }
          if (upcoming.size >= 3) {
            val third = upcoming[2]
            mediumViews.setViewVisibility(WidgetIds.NEXT_CARD_C, View.VISIBLE)
            mediumViews.setTextViewText(WidgetIds.NEXT_CARD_C_TITLE, third.name)
            mediumViews.setTextViewText(WidgetIds.NEXT_CARD_C_META, "${third.room} ${third.start}-${third.end}")
          } else {
            mediumViews.setViewVisibility(WidgetIds.NEXT_CARD_C, View.GONE)
          }

        // Upcoming courses fill rows 1 to 5 in order, and rows at or past upcoming.size are
        // hidden. Two upcoming courses therefore show rows 1 and 2 only, and a sixth course or
        // later is not shown.
        val listCount = 5
        for (i in 0 until listCount) {
          val nameId = when (i) {
            0 -> WidgetIds.LIST_ITEM_1_TITLE
            1 -> WidgetIds.LIST_ITEM_2_TITLE
            2 -> WidgetIds.LIST_ITEM_3_TITLE
            3 -> WidgetIds.LIST_ITEM_4_TITLE
            4 -> WidgetIds.LIST_ITEM_5_TITLE
            else -> null
          }
          val metaId = when (i) {
            0 -> WidgetIds.LIST_ITEM_1_META
            1 -> WidgetIds.LIST_ITEM_2_META
            2 -> WidgetIds.LIST_ITEM_3_META
            3 -> WidgetIds.LIST_ITEM_4_META
            4 -> WidgetIds.LIST_ITEM_5_META
            else -> null
          }
          val rootId = when (i) {
            0 -> WidgetIds.LIST_ITEM_1_ROOT
            1 -> WidgetIds.LIST_ITEM_2_ROOT
            2 -> WidgetIds.LIST_ITEM_3_ROOT
            3 -> WidgetIds.LIST_ITEM_4_ROOT
            4 -> WidgetIds.LIST_ITEM_5_ROOT
            else -> null
          }
          if (nameId == null || metaId == null || rootId == null) continue
          if (i < upcoming.size) {
            val course = upcoming[i]
            largeViews.setViewVisibility(rootId, View.VISIBLE)
            largeViews.setTextViewText(nameId, course.name)
            largeViews.setTextViewText(metaId, "${course.room} ${course.start}-${course.end}")
          } else {
            largeViews.setViewVisibility(rootId, View.GONE)
          }
        }
      }
      }

      // Reached only from the branch that lists upcoming courses; every other state has already
      // returned its own triple.
      return Triple(smallViews, mediumViews, largeViews)
    }

    /**
     * The payload is read fresh and the clock is read once, so all three layouts describe the same
     * instant.
     */
    fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
      try {
        val payload = loadPayload(context, appWidgetId)
        val now = Date()
        val views = buildViews(context, payload, now)
        var selected = views.first
        // Minimum width from the widget options, in dp. A missing option reads 0 and selects
        // small. For example, 200 is below 250 but at least 180, so medium is used.
        val minWidth = appWidgetManager.getAppWidgetOptions(appWidgetId).getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)
        if (minWidth >= 250) {
          selected = views.third
        } else if (minWidth >= 180) {
          selected = views.second
        }
        appWidgetManager.updateAppWidget(appWidgetId, selected)
      } catch (error: Exception) {
        // Any exception while loading, building or pushing the views lands here. The small layout
        // is sent with blank date labels and a prompt to open the app.
        val packageName = context.packageName
        val fallback = RemoteViews(packageName, WidgetLayouts.SMALL)
        fallback.setTextViewText(WidgetIds.NOW_DATE, "")
        fallback.setTextViewText(WidgetIds.NOW_WEEKDAY, "")
        fallback.setTextViewText(WidgetIds.PROGRESS_TEXT, "")
        fallback.setViewVisibility(WidgetIds.COURSE_NAME, View.GONE)
        fallback.setViewVisibility(WidgetIds.COURSE_TIME, View.GONE)
        fallback.setViewVisibility(WidgetIds.EMPTY_TEXT, View.VISIBLE)
        fallback.setTextViewText(WidgetIds.EMPTY_TEXT, localize(context, "openAppToSync"))
        appWidgetManager.updateAppWidget(appWidgetId, fallback)
      }
    }

    /**
     * Returns the 1-based teaching week for date, counting Monday-to-Sunday weeks from the week
     * that contains the start date. An unparsable start date yields week 1.
     */
    private fun getWeekIndex(semesterStartDate: String, date: Date): Int {
      val format = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
      val start = try {
        format.parse(semesterStartDate)
      } catch (_: Exception) {
        null
      } ?: return 1

      // 以周一作为一周的起点
      val semesterCal = Calendar.getInstance()
      semesterCal.time = start
      val semDay = semesterCal.get(Calendar.DAY_OF_WEEK)
      // Shifts back to Monday: Tuesday (3) gives 2 - 3 = -1 day and Saturday (7) gives -5. Sunday
      // is treated as the last day of its week, six days after Monday.
      val semWeekStartOffset = when (semDay) {
        Calendar.SUNDAY -> -6
        Calendar.MONDAY -> 0
        else -> 2 - semDay
      }
      semesterCal.add(Calendar.DAY_OF_MONTH, semWeekStartOffset)
      val weekStart = semesterCal.time

      val nowCal = Calendar.getInstance()
      nowCal.time = date
      val nowDay = nowCal.get(Calendar.DAY_OF_WEEK)
      val startOffset = when (nowDay) {
        Calendar.SUNDAY -> -6
        Calendar.MONDAY -> 0
        else -> 2 - nowDay
      }
      nowCal.add(Calendar.DAY_OF_MONTH, startOffset)
      val currentWeekStart = nowCal.time

      // Both dates are first moved back to the Monday of their week. Today keeps its time of day
      // and a daylight-saving change makes the gap an hour short or long, so it is rounded to whole
      // days. Example: start on a Wednesday and today on the Sunday of the next week give Mondays 7
      // days apart, so 7 / 7 + 1 = week 2. A date before the start gives a negative difference that
      // is clamped to week 1.
      val diffDays = Math.round((currentWeekStart.time - weekStart.time) / MILLIS_PER_DAY.toDouble()).toInt()
      // The two Mondays are 7k days apart plus today's time of day, so the rounded gap is 7k or 7k
      // + 1. Integer division gives k for both, so the hour never changes the week.
      return (diffDays / 7 + 1).coerceAtLeast(1)
    }

    /**
     * Zeroes the time on both dates, so the start day counts from midnight and the comparison is
     * by calendar day. A blank start, a parse failure or any exception gives false.
     */
    private fun hasSemesterStarted(semesterStartDate: String, date: Date): Boolean {
      if (semesterStartDate.isBlank()) return false
      return try {
        val format = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        format.timeZone = TimeZone.getDefault()
        val parsed = format.parse(semesterStartDate) ?: return false
        val startCal = Calendar.getInstance()
        startCal.time = parsed
        startCal.set(Calendar.HOUR_OF_DAY, 0)
        startCal.set(Calendar.MINUTE, 0)
        startCal.set(Calendar.SECOND, 0)
        startCal.set(Calendar.MILLISECOND, 0)
        val startDate = startCal.time

        val nowCal = Calendar.getInstance()
        nowCal.time = date
        nowCal.set(Calendar.HOUR_OF_DAY, 0)
        nowCal.set(Calendar.MINUTE, 0)
        nowCal.set(Calendar.SECOND, 0)
        nowCal.set(Calendar.MILLISECOND, 0)
        nowCal.time >= startDate
      } catch (_: Exception) {
        false
      }
    }

    /**
     * Because of the start check, a semester that has not begun never counts as ended. The week
     * equal to maxWeek still counts as inside the semester.
     */
    private fun isPastMaxWeek(semesterStartDate: String, maxWeek: Int, date: Date): Boolean {
      if (!hasSemesterStarted(semesterStartDate, date)) return false
      val weekIndex = getWeekIndex(semesterStartDate, date)
      return weekIndex > maxWeek
    }

    /**
     * Week bounds are inclusive. Type 1 keeps odd weeks, type 2 keeps even weeks, and any other
     * type keeps every week in range. Example: startWeek 1, endWeek 16, type 2 accepts week 4 but
     * rejects weeks 5 and 17.
     */
    private fun occursInWeek(course: CourseEntry, week: Int): Boolean {
      if (week < course.startWeek || week > course.endWeek) return false
      return when (course.type) {
        1 -> week % 2 == 1
        2 -> week % 2 == 0
        else -> true
      }
    }

    // 判断课程的结束时间是否已过
    private fun hasEnded(course: CourseEntry, date: Date): Boolean {
      // Expects hour and minute separated by a colon. End 09:45 at 09:45:00 already counts as
      // ended. Text that does not give two numbers returns false, so that course stays upcoming
      // all day.
      val parts = course.end.split(":")
      if (parts.size != 2) return false
      val hour = parts[0].toIntOrNull() ?: return false
      val minute = parts[1].toIntOrNull() ?: return false
      val endCal = Calendar.getInstance()
      // The end instant is built on the same day as date, so only times within today are compared.
      endCal.time = date
      endCal.set(Calendar.HOUR_OF_DAY, hour)
      endCal.set(Calendar.MINUTE, minute)
      endCal.set(Calendar.SECOND, 0)
      endCal.set(Calendar.MILLISECOND, 0)
      return date.time >= endCal.timeInMillis
    }

    /**
     * Accepts the fields either wrapped in a data object or at the top level. Missing fields take
     * defaults: maxWeek 20, course day 1, weeks 1 to 20, type 0, slot 0, span 1. A syntax error or
     * a non-object array element throws, and the whole payload becomes null.
     */
    private fun parsePayload(json: String): SemesterInfo? {
      return try {
        val raw = JSONObject(json)
        val base = raw.optJSONObject("data") ?: raw
        val semesterStart = base.optString("semesterStartDate", "")
        val maxWeek = base.optInt("maxWeek", DEFAULT_MAX_WEEK)
        val timeSlots = mutableListOf<TimeSlot>()
        val slotsArr: JSONArray? = base.optJSONArray("timeSlots")
        if (slotsArr != null) {
          for (i in 0 until slotsArr.length()) {
            val slot = slotsArr.getJSONObject(i)
            timeSlots.add(
              TimeSlot(
                slot.optString("start", ""),
                slot.optString("end", "")
              )
            )
          }
        }
        val items = mutableListOf<CourseEntry>()
        val itemsArr: JSONArray? = base.optJSONArray("items")
        if (itemsArr != null) {
          for (i in 0 until itemsArr.length()) {
            val it = itemsArr.getJSONObject(i)
            items.add(
              CourseEntry(
                name = it.optString("name", ""),
                room = it.optString("room", ""),
                start = it.optString("start", ""),
                end = it.optString("end", ""),
                day = it.optInt("day", 1),
                startWeek = it.optInt("startWeek", 1),
                endWeek = it.optInt("endWeek", DEFAULT_MAX_WEEK),
                type = it.optInt("type", 0),
                slot = it.optInt("slot", 0),
                span = it.optInt("span", 1)
              )
            )
          }
        }
        SemesterInfo(
          semesterStartDate = semesterStart,
          maxWeek = maxWeek,
          timeSlots = timeSlots,
          courses = items
        )
      } catch (_: Exception) {
        null
      }
    }

    /**
     * The date label is the bare day of the month, such as 7. The weekday is a short name
     * formatted in a locale chosen from the resolved language code, falling back to English for
     * any code outside the list.
     */
    private fun getDateLabels(date: Date, context: Context): Pair<String, String> {
      val cal = Calendar.getInstance()
      cal.time = date
      val dateText = cal.get(Calendar.DAY_OF_MONTH).toString()
      val languageCode = resolveLanguageCode(context)
      val locale = when (languageCode) {
        "zh-Hans" -> Locale("zh", "CN")
        "zh-Hant" -> Locale("zh", "TW")
        "ja" -> Locale("ja", "JP")
        "ko" -> Locale("ko", "KR")
        "es" -> Locale("es", "ES")
        "fr" -> Locale("fr", "FR")
        "de" -> Locale("de", "DE")
        else -> Locale.ENGLISH
      }
      val pattern = when (languageCode) {
        "ja", "ko", "zh-Hans", "zh-Hant" -> "E"
        else -> "EEE"
      }
      val formatter = SimpleDateFormat(pattern, locale)
      val weekdayText = formatter.format(date)
      return dateText to weekdayText
    }

    /**
     * Reads from the same preferences file that holds the payloads; null when no language was
     * saved.
     */
    private fun getSavedLanguageCode(context: Context): String? {
      val prefs = context.getSharedPreferences(context.packageName + ".widgetdata", Context.MODE_PRIVATE)
      return prefs.getString("appLanguageCode", null)
    }

    /**
     * A saved appLanguageCode wins and is returned unchanged; codes that getDateLabels and
     * localize do not list fall back to English there. Otherwise the first system locale is
     * mapped. Chinese with region TW or HK, or script Hant, gives zh-Hant, and other Chinese such
     * as zh-SG gives zh-Hans. ja, ko, es, fr and de keep their code, and everything else becomes
     * en.
     */
    private fun resolveLanguageCode(context: Context): String {
      getSavedLanguageCode(context)?.let { return it }
      val locales = context.resources.configuration.locales
      if (locales.size() > 0) {
        val locale = locales[0]
        val language = locale.language
        val country = locale.country
        if (language.equals("zh", ignoreCase = true)) {
          val isTraditional =
            country.equals("TW", ignoreCase = true) ||
            country.equals("HK", ignoreCase = true) ||
            locale.script.equals("Hant", ignoreCase = true)
          return if (isTraditional) "zh-Hant" else "zh-Hans"
        }
        return when (language.lowercase(Locale.ROOT)) {
          "ja" -> "ja"
          "ko" -> "ko"
          "es" -> "es"
          "fr" -> "fr"
          "de" -> "de"
          else -> "en"
        }
      }
      return "en"
    }

    /**
     * Looks up a fixed table for each language, and zh-Hans and zh-Hant share one set of strings.
     * An unknown key comes back as the key itself. The language is resolved again, reading
     * preferences, on every call.
     */
    private fun localize(context: Context, key: String): String {
      val languageCode = resolveLanguageCode(context)
      val value = when (languageCode) {
        "zh-Hans", "zh-Hant" -> when (key) {
          "course" -> "课程"
          "schedule" -> "课表"
          "allFinished" -> "今日课程已结束"
          "noCourseToday" -> "今日无课程"
          "noData" -> "暂无数据"
          "semesterEnded" -> "学期已结束"
          "semesterNotStarted" -> "学期未开始"
          "openAppToSync" -> "打开 App 同步后显示"
          else -> key
        }
        "ja" -> when (key) {
          "course" -> "コース"
          "schedule" -> "時間割"
          "allFinished" -> "今日の授業終了"
          "noCourseToday" -> "今日の授業なし"
          "noData" -> "データなし"
          "semesterEnded" -> "学期終了"
          "semesterNotStarted" -> "学期開始前"
          "openAppToSync" -> "アプリを開いて同期"
          else -> key
        }
        "ko" -> when (key) {
          "course" -> "강의"
          "schedule" -> "시간표"
          "allFinished" -> "오늘 강의 종료"
          "noCourseToday" -> "오늘 강의 없음"
          "noData" -> "데이터 없음"
          "semesterEnded" -> "학기 종료"
          "semesterNotStarted" -> "학기 시작 전"
          "openAppToSync" -> "앱 열어 동기화"
          else -> key
        }
        "es" -> when (key) {
          "course" -> "Curso"
          "schedule" -> "Horario"
          "allFinished" -> "Cursos terminados"
          "noCourseToday" -> "Sin cursos hoy"
          "noData" -> "Sin datos"
          "semesterEnded" -> "Semestre terminado"
          "semesterNotStarted" -> "Semestre no iniciado"
          "openAppToSync" -> "Abrir app para sincronizar"
          else -> key
        }
        "fr" -> when (key) {
          "course" -> "Cours"
          "schedule" -> "Emploi du temps"
          "allFinished" -> "Cours terminés"
          "noCourseToday" -> "Pas de cours aujourd'hui"
          "noData" -> "Pas de données"
          "semesterEnded" -> "Semestre terminé"
          "semesterNotStarted" -> "Semestre non commencé"
          "openAppToSync" -> "Ouvrir l'app pour synchroniser"
          else -> key
        }
        "de" -> when (key) {
          "course" -> "Kurs"
          "schedule" -> "Stundenplan"
          "allFinished" -> "Alle Kurse beendet"
          "noCourseToday" -> "Heute keine Kurse"
          "noData" -> "Keine Daten"
          "semesterEnded" -> "Semester beendet"
          "semesterNotStarted" -> "Semester noch nicht gestartet"
          "openAppToSync" -> "App öffnen zum Synchronisieren"
          else -> key
        }
        else -> when (key) {
          "course" -> "Course"
          "schedule" -> "Schedule"
          "allFinished" -> "All courses finished"
          "noCourseToday" -> "No courses today"
          "noData" -> "No data"
          "semesterEnded" -> "Semester ended"
          "semesterNotStarted" -> "Semester not started"
          "openAppToSync" -> "Open app to sync"
          else -> key
        }
      }
      return value
    }
  }

  /**
   * The system passes every id to refresh. Each widget is updated on its own, so an exception in
   * one only switches that widget to the fallback layout.
   */
  override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
    for (appWidgetId in appWidgetIds) {
      updateWidget(context, appWidgetManager, appWidgetId)
    }
  }
}
