/*
 * Renders a home-screen widget that lays out the current Monday-to-Sunday week as seven day
 * columns, each with a header, up to two course cells and an overflow count. updateWidget loads
 * the stored semester data for one widget id, buildViews turns it into RemoteViews, and a tap
 * opens the app's schedule screen. buildViews checks, in order, for missing data, a semester that
 * has not started and one that has ended; in each of these cases it clears every column and adds a
 * status note to the title. Otherwise it walks the seven dates from Monday and fills each column
 * through bindSlot. Labels and titles follow a language code taken from a stored preference, then
 * from the device locale, then English.
 */
package com.zenreno.xqx

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.widget.RemoteViews
import widget.CourseEntry
import widget.SemesterInfo
import widget.WidgetIds
import widget.WidgetLayouts
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Week View widget — shows the courses of the current week, Monday to Sunday,
 * with up to two courses per day and a "+N" count for the rest.
 */
class WeekViewWidgetProvider : AppWidgetProvider() {
    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
    ) {
        // Each id is updated on its own, and updateWidget catches its own exceptions, so one
        // failing widget does not stop the rest of the loop.
        for (widgetId in appWidgetIds) {
            updateWidget(context, appWidgetManager, widgetId)
        }
    }

    companion object {
        /**
         * Eight fixed colours for course cells. colorFor picks one by hashing the course name, so
         * a name gets the same colour on every day and on every refresh.
         */
        private val slotColors = intArrayOf(
            0xFF59B2EB.toInt(), 0xFFEB9561.toInt(), 0xFF7AC878.toInt(),
            0xFFE16B85.toInt(), 0xFF9F86D9.toInt(), 0xFFE1B85A.toInt(),
            0xFF6BC0B7.toInt(), 0xFFD284AE.toInt(),
        )

        /**
         * Builds and pushes the full widget for one id. Any exception from loading the payload or
         * building the views lands in the catch, which pushes the same layout with every column
         * cleared and an open-app-to-sync note in the title.
         */
        fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, widgetId: Int) {
            try {
                val payload = TimetableWidgetProvider.loadPayload(context, widgetId)
                // The current time is read once here and passed down, so every date check inside
                // buildViews uses the same instant.
                val views = buildViews(context, payload, Date())
                val launchIntent = Intent(context, MainActivity::class.java).apply {
                    action = Intent.ACTION_VIEW
                    data = Uri.parse("xqx:///(tabs)/schedule")
                    // NEW_TASK is needed because the activity is started from outside an activity.
                    // SINGLE_TOP with CLEAR_TOP brings an existing MainActivity forward with the
                    // new URI instead of stacking another copy on top.
                    flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or
                        Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP
                }
                // FLAG_IMMUTABLE is required for PendingIntents on recent Android versions.
                // FLAG_UPDATE_CURRENT lets the rebuilt intent replace the one already registered
                // under the same request code.
                val launchPendingIntent = PendingIntent.getActivity(
                    context,
                    1,
                    launchIntent,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                )
                // The tap handler is attached to the view in the week layout that carries the
                // android.R.id.background id.
                views.setOnClickPendingIntent(android.R.id.background, launchPendingIntent)
                appWidgetManager.updateAppWidget(widgetId, views)
            } catch (e: Exception) {
                val fallback = RemoteViews(context.packageName, WidgetLayouts.weekView)
                fallback.setTextViewText(
                    WidgetIds.title,
                    "${getWidgetTitle(context)} · ${localizedString(context, "openAppToSync")}",
                )
                // Slots 1 to 7 stand for Monday to Sunday. Each column gets a dash as its header
                // and has its course cells hidden.
                for (slot in 1..7) {
                    fallback.setTextViewText(getDayHeaderId(slot), "-")
                    hideSlot(fallback, slot)
                }
                appWidgetManager.updateAppWidget(widgetId, fallback)
            }
        }

        /**
         * Creates a new RemoteViews on every call, so every visible state has to be set here. Each
         * of the three early returns leaves a status suffix on the title and all seven columns
         * blank.
         */
        private fun buildViews(context: Context, payload: SemesterInfo?, now: Date): RemoteViews {
            val views = RemoteViews(context.packageName, WidgetLayouts.weekView)
            views.setTextViewText(WidgetIds.title, getWidgetTitle(context))

            if (payload == null) {
                views.setTextViewText(WidgetIds.title, "${getWidgetTitle(context)} · ${localizedString(context, "noData")}")
                for (slot in 1..7) {
                    views.setTextViewText(getDayHeaderId(slot), "-")
                    hideSlot(views, slot)
                }
                return views
            }

            // A blank or unparseable start date makes started false, so such data shows the
            // not-started title. isAfterWeek also returns false before the start, so the
            // not-started branch always wins over the ended one.
            val started = hasSemesterStarted(payload.semesterStartDate, now)
            val finished = isAfterWeek(payload.semesterStartDate, payload.maxWeek, now)
            if (!started) {
                views.setTextViewText(WidgetIds.title, "${getWidgetTitle(context)} · ${localizedString(context, "semesterNotStarted")}")
                for (slot in 1..7) {
                    views.setTextViewText(getDayHeaderId(slot), "-")
                    hideSlot(views, slot)
                }
                return views
            }

            if (finished) {
                views.setTextViewText(WidgetIds.title, "${getWidgetTitle(context)} · ${localizedString(context, "semesterEnded")}")
                for (slot in 1..7) {
                    views.setTextViewText(getDayHeaderId(slot), "-")
                    hideSlot(views, slot)
                }
                return views
            }

            // weekStart is midnight on the Monday of now's week. The calendar is reset to it on
            // each pass and then moved forward by dayOfWeek days, so a week that crosses a month
            // end rolls into the next month correctly.
            val weekStart = startOfWeek(now)
            val calendar = Calendar.getInstance()

            for (dayOfWeek in 0 until 7) {
                calendar.time = weekStart
                calendar.add(Calendar.DAY_OF_MONTH, dayOfWeek)
                val day = calendar.time

                // Courses for that date come from TimetableWidgetProvider. sortedWith is stable,
                // so entries with the same start keep the order in which they arrived.
                val events = TimetableWidgetProvider.getTodayCourses(payload, day)
                    .sortedWith(EventStartComparator())

                // dayOfWeek 0 (Monday) fills slot 1, and dayOfWeek 6 (Sunday) fills slot 7.
                val slot = dayOfWeek + 1
                views.setTextViewText(getDayHeaderId(slot), formatWeekdayLabel(day, context))
                bindSlot(views, slot, events)
            }
            return views
        }

        /**
         * Shows the first two courses of a day that is already sorted, plus a count of the rest.
         * With five courses, the cells show courses one and two and the count reads "+3". With two
         * courses the count is hidden, and with none the whole column is hidden.
         */
        private fun bindSlot(views: RemoteViews, slot: Int, events: List<CourseEntry>) {
            val firstId = getFirstCourseId(slot)
            val secondId = getSecondCourseId(slot)
            val moreId = getMoreCountId(slot)

            if (events.isEmpty()) {
                hideSlot(views, slot)
                return
            }

            val first = events[0]
            val firstColor = colorFor(first.name)
            views.setViewVisibility(firstId, View.VISIBLE)
            views.setTextViewText(firstId, first.name)
            views.setInt(firstId, "setBackgroundColor", firstColor)

            if (events.size >= 2) {
                val second = events[1]
                val secondColor = colorFor(second.name)
                views.setViewVisibility(secondId, View.VISIBLE)
                views.setTextViewText(secondId, second.name)
                views.setInt(secondId, "setBackgroundColor", secondColor)
            } else {
                // Visibility and background are both set on every path, just as hideSlot does, so
                // each cell ends each build in a known state.
                views.setViewVisibility(secondId, View.GONE)
                views.setInt(secondId, "setBackgroundColor", Color.TRANSPARENT)
            }

            if (events.size > 2) {
                views.setViewVisibility(moreId, View.VISIBLE)
                views.setTextViewText(moreId, "+${events.size - 2}")
            } else {
                views.setViewVisibility(moreId, View.GONE)
            }
        }

        /**
         * Hides both course cells and the count of one column and clears the cell backgrounds. The
         * day header is left for the caller to set.
         */
        private fun hideSlot(views: RemoteViews, slot: Int) {
            val firstId = getFirstCourseId(slot)
            val secondId = getSecondCourseId(slot)
            val moreId = getMoreCountId(slot)

            views.setViewVisibility(firstId, View.GONE)
            views.setViewVisibility(secondId, View.GONE)
            views.setViewVisibility(moreId, View.GONE)
            views.setInt(firstId, "setBackgroundColor", Color.TRANSPARENT)
            views.setInt(secondId, "setBackgroundColor", Color.TRANSPARENT)
        }

        // djb2 hash of the course name, so each course keeps the same colour.
        private fun colorFor(name: String): Int {
            // Example: for the name "A" the hash is 5381 * 33 + 65 = 177638, and 177638 % 8 = 6,
            // so slotColors[6] is used.
            var hash = 5381L
            for (i in name.indices) {
                hash = hash * 33 + name[i].code.toLong()
            }
            // For a long name the Long multiplication wraps on overflow and can turn negative.
            // Kotlin's % then gives a negative remainder, and adding the array size brings it back
            // into 0 to 7.
            val index = (hash % slotColors.size).toInt().let { if (it < 0) it + slotColors.size else it }
            return slotColors[index]
        }

        /**
         * Maps a slot number to the first course cell of that column. Any number outside 1 to 7
         * falls back to the Monday column.
         */
        private fun getFirstCourseId(slot: Int): Int = when (slot) {
            1 -> WidgetIds.day1Course1
            2 -> WidgetIds.day2Course1
            3 -> WidgetIds.day3Course1
            4 -> WidgetIds.day4Course1
            5 -> WidgetIds.day5Course1
            6 -> WidgetIds.day6Course1
            7 -> WidgetIds.day7Course1
            else -> WidgetIds.day1Course1
        }

        /**
         * Maps a slot to the second course cell of that column, with the same fallback to Monday.
         */
        private fun getSecondCourseId(slot: Int): Int = when (slot) {
            1 -> WidgetIds.day1Course2
            2 -> WidgetIds.day2Course2
            3 -> WidgetIds.day3Course2
            4 -> WidgetIds.day4Course2
            5 -> WidgetIds.day5Course2
            6 -> WidgetIds.day6Course2
            7 -> WidgetIds.day7Course2
            else -> WidgetIds.day1Course2
        }

        /**
         * Maps a slot to its day header view, with the same fallback to Monday.
         */
        private fun getDayHeaderId(slot: Int): Int = when (slot) {
            1 -> WidgetIds.day1Header
            2 -> WidgetIds.day2Header
            3 -> WidgetIds.day3Header
            4 -> WidgetIds.day4Header
            5 -> WidgetIds.day5Header
            6 -> WidgetIds.day6Header
            7 -> WidgetIds.day7Header
            else -> WidgetIds.day1Header
        }

        /**
         * Maps a slot to its "+N" count view, with the same fallback to Monday.
         */
        private fun getMoreCountId(slot: Int): Int = when (slot) {
            1 -> WidgetIds.day1More
            2 -> WidgetIds.day2More
            3 -> WidgetIds.day3More
            4 -> WidgetIds.day4More
            5 -> WidgetIds.day5More
            6 -> WidgetIds.day6More
            7 -> WidgetIds.day7More
            else -> WidgetIds.day1More
        }

        /**
         * Both patterns have fewer than four letters, so SimpleDateFormat gives the abbreviated
         * weekday name in the chosen locale. Any unknown code is formatted in English.
         */
        private fun formatWeekdayLabel(date: Date, context: Context): String {
            val langCode = resolveLanguage(context)
            val locale = when (langCode) {
                "zh-Hans" -> Locale("zh", "CN")
                "zh-Hant" -> Locale("zh", "TW")
                "ja" -> Locale("ja", "JP")
                "ko" -> Locale("ko", "KR")
                "fr" -> Locale("fr", "FR")
                "es" -> Locale("es", "ES")
                "de" -> Locale("de", "DE")
                else -> Locale.ENGLISH
            }
            val pattern = when (langCode) {
                "zh-Hans", "zh-Hant", "ja", "ko" -> "E"
                else -> "EEE"
            }
            return SimpleDateFormat(pattern, locale).format(date)
        }

        /**
         * Reads the language code from the private preferences file whose name is the package name
         * followed by ".widgetdata". Returns null when the key has never been written.
         */
        private fun readStoredLanguage(context: Context): String? {
            val prefs = context.getSharedPreferences(
                context.packageName + ".widgetdata",
                Context.MODE_PRIVATE,
            )
            return prefs.getString("appLanguageCode", null)
        }

        /**
         * A stored code is returned as it is, even one that matches no branch in the callers,
         * which then fall to English. Without a stored code, the first device locale decides:
         * Chinese with TW, HK or the Hant script gives zh-Hant, other Chinese gives zh-Hans, five
         * other listed languages give their own code, and anything else gives "en".
         */
        private fun resolveLanguage(context: Context): String {
            val stored = readStoredLanguage(context)
            if (stored != null) {
                return stored
            }

            val locales = context.resources.configuration.locales
            if (locales.size() > 0) {
                val locale = locales[0]
                val language = locale.language
                val country = locale.country
                if (language.equals("zh", ignoreCase = true)) {
                    return if (
                        country.equals("TW", ignoreCase = true) ||
                        country.equals("HK", ignoreCase = true) ||
                        locale.script.equals("Hant", ignoreCase = true)
                    ) "zh-Hant" else "zh-Hans"
                }
                return when (language.lowercase()) {
                    "fr", "es", "de", "ja", "ko" -> language.lowercase()
                    else -> "en"
                }
            }
            return "en"
        }

        /**
         * Looks up one of four status keys in the resolved language. Both Chinese variants share
         * one text, and an unknown key comes back unchanged. Each call resolves the language
         * again, which reads the preferences again.
         */
        private fun localizedString(context: Context, key: String): String {
            val langCode = resolveLanguage(context)
            return when (key) {
                "noData" -> when (langCode) {
                    "zh-Hans", "zh-Hant" -> "暂无数据"
                    "ja" -> "データなし"
                    "ko" -> "데이터 없음"
                    "fr" -> "Pas de données"
                    "es" -> "Sin datos"
                    "de" -> "Keine Daten"
                    else -> "No data"
                }
                "semesterNotStarted" -> when (langCode) {
                    "zh-Hans", "zh-Hant" -> "学期未开始"
                    "ja" -> "学期開始前"
                    "ko" -> "학기 시작 전"
                    "fr" -> "Semestre non commencé"
                    "es" -> "Semestre no iniciado"
                    "de" -> "Semester noch nicht gestartet"
                    else -> "Semester not started"
                }
                "semesterEnded" -> when (langCode) {
                    "zh-Hans", "zh-Hant" -> "学期已结束"
                    "ja" -> "学期終了"
                    "ko" -> "학기 종료"
                    "fr" -> "Semestre terminé"
                    "es" -> "Semestre terminado"
                    "de" -> "Semester beendet"
                    else -> "Semester ended"
                }
                "openAppToSync" -> when (langCode) {
                    "zh-Hans", "zh-Hant" -> "打开 App 同步后显示"
                    "ja" -> "アプリを開いて同期"
                    "ko" -> "앱 열어 동기화"
                    "fr" -> "Ouvrir l'app pour synchroniser"
                    "es" -> "Abrir app para sincronizar"
                    "de" -> "App öffnen zum Synchronisieren"
                    else -> "Open app to sync"
                }
                else -> key
            }
        }

        /**
         * Every status title in this widget is this string, then a middle dot, then a
         * localizedString result.
         */
        private fun getWidgetTitle(context: Context): String {
            val langCode = resolveLanguage(context)
            return when (langCode) {
                "zh-Hans", "zh-Hant" -> "周视图"
                "ja" -> "週間表示"
                "ko" -> "주간 보기"
                "fr" -> "Vue hebdo"
                "es" -> "Vista semanal"
                "de" -> "Wochenansicht"
                else -> "Week View"
            }
        }

        /**
         * Parses yyyy-MM-dd in the device time zone and compares calendar days only. Both instants
         * are moved to midnight, so the semester counts as started from the first moment of its
         * start date. A blank string, a null parse or any exception gives false.
         */
        private fun hasSemesterStarted(semesterStartDate: String, now: Date): Boolean {
            if (semesterStartDate.isBlank()) return false
            return try {
                val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).apply {
                    timeZone = TimeZone.getDefault()
                }
                val startDate = sdf.parse(semesterStartDate) ?: return false
                val startCal = Calendar.getInstance().apply {
                    time = startDate
                    set(Calendar.HOUR_OF_DAY, 0)
                    set(Calendar.MINUTE, 0)
                    set(Calendar.SECOND, 0)
                    set(Calendar.MILLISECOND, 0)
                }
                val startTime = startCal.time
                val nowCal = Calendar.getInstance().apply {
                    time = now
                    set(Calendar.HOUR_OF_DAY, 0)
                    set(Calendar.MINUTE, 0)
                    set(Calendar.SECOND, 0)
                    set(Calendar.MILLISECOND, 0)
                }
                !nowCal.time.before(startTime)
            } catch (e: Exception) {
                false
            }
        }

        /**
         * Returns false before the semester starts, so a semester that has not started is never
         * reported as finished.
         */
        private fun isAfterWeek(semesterStartDate: String, weekCount: Int, now: Date): Boolean {
            if (!hasSemesterStarted(semesterStartDate, now)) {
                return false
            }
            val weekNum = weeksSinceSemesterStart(semesterStartDate, now)
            // The semester counts as finished only once the current week exceeds maxWeek. With
            // 18 weeks, week 18 still shows courses and week 19 shows the "ended" title.
            return weekNum > weekCount
        }

        /**
         * Returns a 1-based week number counted from the Monday of the start date's week, not from
         * the start date itself. For a semester that starts on a Thursday, week 1 begins on the
         * Monday before. A blank or unparseable date gives week 1.
         */
        private fun weeksSinceSemesterStart(semesterStartDate: String, now: Date): Int {
            if (semesterStartDate.isBlank()) return 1
            val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            val parsed = try {
                sdf.parse(semesterStartDate)
            } catch (e: Exception) {
                return 1
            } ?: return 1

            val startCal = Calendar.getInstance().apply { time = parsed }
            val startDow = startCal.get(Calendar.DAY_OF_WEEK)
            startCal.add(
                Calendar.DAY_OF_MONTH,
                when (startDow) {
                    Calendar.MONDAY -> 0
                    // Calendar numbers Sunday as 1 and Monday as 2. Sunday therefore steps back
                    // six days, and any other day moves by MONDAY - day; for Wednesday (4) that is
                    // 2 - 4 = -2.
                    Calendar.SUNDAY -> -6
                    else -> Calendar.MONDAY - startDow
                },
            )
            val startMon = startCal.time

            val nowCal = Calendar.getInstance().apply { time = now }
            val nowDow = nowCal.get(Calendar.DAY_OF_WEEK)
            nowCal.add(
                Calendar.DAY_OF_MONTH,
                when (nowDow) {
                    Calendar.MONDAY -> 0
                    Calendar.SUNDAY -> -6
                    else -> Calendar.MONDAY - nowDow
                },
            )

            // Both instants are snapped to their Monday, but the time of day is kept, so the gap
            // is rounded to whole days (a daylight-saving change makes it an hour short or long).
            // For example, now 15 days after a Monday start snaps to 14 days and the time of day,
            // then 14 / 7 + 1 = week 3.
            val diffDays = Math.round((nowCal.time.time - startMon.time) / (24.0 * 60.0 * 60.0 * 1000.0)).toInt()
            // If now falls before the start Monday, the result is zero or negative and is raised
            // to 1.
            return (diffDays / 7 + 1).coerceAtLeast(1)
        }

        /**
         * Returns midnight on the Monday of date's week in the default time zone. Sunday is
         * treated as the last day of the week, whatever the locale's own first weekday is.
         */
        private fun startOfWeek(date: Date): Date {
            val cal = Calendar.getInstance().apply { time = date }
            val dow = cal.get(Calendar.DAY_OF_WEEK)
            when (dow) {
                Calendar.MONDAY -> {}
                Calendar.SUNDAY -> cal.add(Calendar.DAY_OF_MONTH, -6)
                else -> cal.add(Calendar.DAY_OF_MONTH, Calendar.MONDAY - dow)
            }
            cal.set(Calendar.HOUR_OF_DAY, 0)
            cal.set(Calendar.MINUTE, 0)
            cal.set(Calendar.SECOND, 0)
            cal.set(Calendar.MILLISECOND, 0)
            return cal.time
        }

        /**
         * Orders courses by ascending start using compareValues on the two start values.
         */
        class EventStartComparator : Comparator<CourseEntry> {
            override fun compare(o1: CourseEntry, o2: CourseEntry): Int {
                return compareValues(o1.start, o2.start)
            }
        }
    }
}
