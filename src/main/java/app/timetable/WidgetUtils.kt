package app.timetable

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.net.Uri
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews
import androidx.core.graphics.ColorUtils
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Shared logic of the native 2x2, 2x4 and week widgets: the payload that the ExpoWidgets module
 * stores, semester weeks, the courses of a day, labels in the app's language, colours, the open-app
 * and refresh taps, and the scheduled next update.
 */
object WidgetUtils {
    private const val MILLIS_PER_DAY = 1000L * 60 * 60 * 24
    private const val DEFAULT_MAX_WEEK = 20

    /**
     * The texts of a widget header. badgeText is the short month name, weekdayText the short
     * weekday, both in the app's language.
     */
    data class Header(val dateText: String, val badgeText: String, val weekdayText: String)

    private fun widgetDataPrefs(context: Context): SharedPreferences =
        context.getSharedPreferences(context.packageName + ".widgetdata", Context.MODE_MULTI_PROCESS)

    private fun widgetConfigPrefs(context: Context): SharedPreferences =
        context.getSharedPreferences("WidgetConfig", Context.MODE_MULTI_PROCESS)

    private fun refreshAction(context: Context) = context.packageName + ".xqx.widgets.action.REFRESH_TIMETABLE_WIDGET"

    /**
     * The widget's own table (WidgetConfig widget_<id>_tableId) comes first, then the table the app
     * marked current, then the shared "widgetdata" entry. Null when nothing is stored or it does not
     * parse.
     */
    fun loadPayload(context: Context, appWidgetId: Int): TimetablePayload? {
        val prefs = widgetDataPrefs(context)
        val tableId = widgetConfigPrefs(context).getString("widget_${appWidgetId}_tableId", null)
            ?: prefs.getString("currentTimetableWidgetTableId", null)
        val raw = tableId?.let { prefs.getString("TimetableData_$it", null) }
            ?: prefs.getString("widgetdata", null)
            ?: return null
        return parsePayload(raw)
    }

    private fun parsePayload(json: String): TimetablePayload? {
        return try {
            val raw = JSONObject(json)
            // Accepts the fields either wrapped in a "data" object or at the top level.
            val base = raw.optJSONObject("data") ?: raw
            val timeSlots = mutableListOf<TimeSlot>()
            base.optJSONArray("timeSlots")?.let { slots ->
                for (i in 0 until slots.length()) {
                    val slot = slots.getJSONObject(i)
                    timeSlots.add(TimeSlot(slot.optString("start", ""), slot.optString("end", "")))
                }
            }
            val items = mutableListOf<TimetableItem>()
            base.optJSONArray("items")?.let { array ->
                for (i in 0 until array.length()) {
                    val it = array.getJSONObject(i)
                    val slot = it.optInt("slot", 0)
                    val span = it.optInt("span", 1)
                    // Items that carry only their periods take their times from the time slots.
                    val start = it.optString("start", "").ifBlank { timeSlots.getOrNull(slot)?.start ?: "" }
                    val end = it.optString("end", "").ifBlank {
                        timeSlots.getOrNull(slot + maxOf(span, 1) - 1)?.end ?: ""
                    }
                    items.add(
                        TimetableItem(
                            it.optString("name", ""), it.optString("room", ""), start, end,
                            it.optString("color", ""), it.optInt("day", 1), it.optInt("startWeek", 1),
                            it.optInt("endWeek", DEFAULT_MAX_WEEK), it.optInt("type", 0), slot, span,
                            if (it.isNull("specificDate")) null else it.optString("specificDate").ifBlank { null },
                            stringList(it.optJSONArray("excludedDates"))
                        )
                    )
                }
            }
            val scales = mutableMapOf<String, Float>()
            base.optJSONObject("widgetTextScales")?.let { obj ->
                obj.keys().forEach { key -> scales[key] = obj.optDouble(key, 1.0).toFloat() }
            }
            TimetablePayload(
                base.optString("tableName", ""),
                base.optString("semesterStartDate", ""),
                base.optInt("weekStartsOn", 1),
                base.optInt("maxWeek", DEFAULT_MAX_WEEK),
                timeSlots,
                items,
                base.optDouble("courseItemAlpha", 1.0).toFloat(),
                base.optDouble("courseItemBorderRadius", 0.0).toFloat(),
                base.optString("courseTextColor", ""),
                base.optString("headerTextColor", ""),
                base.optDouble("itemTextSize", 1.0).toFloat(),
                base.optString("tableBackgroundType", "color"),
                base.optString("tableBackgroundColor", ""),
                base.optString("tableBackgroundImage", ""),
                base.optString("gradientPreset", ""),
                base.optDouble("tableBackgroundAlpha", 1.0).toFloat(),
                scales,
                base.optDouble("widgetCornerRadius", 16.0).toFloat()
            )
        } catch (_: Exception) {
            null
        }
    }

    private fun stringList(array: JSONArray?): List<String> =
        if (array == null) emptyList() else List(array.length()) { array.optString(it, "") }

    private fun startOfDay(date: Date): Calendar = Calendar.getInstance().apply {
        time = date
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }

    /** Monday of the date's week, at midnight. */
    private fun mondayOf(date: Date): Calendar = startOfDay(date).apply {
        val day = get(Calendar.DAY_OF_WEEK)
        add(Calendar.DAY_OF_MONTH, if (day == Calendar.SUNDAY) -6 else Calendar.MONDAY - day)
    }

    private fun parseDay(value: String): Date? = try {
        SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).parse(value.trim().take(10))
    } catch (_: Exception) {
        null
    }

    private fun dayKey(date: Date): String = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(date)

    /**
     * Week 1 is the week (Monday to Sunday) holding the start date. Dates before it, and an
     * unparseable start date, count as week 1.
     */
    fun currentWeek(payload: TimetablePayload, date: Date): Int = weekIndex(payload.semesterStartDate, date)

    private fun weekIndex(semesterStartDate: String, date: Date): Int {
        val start = parseDay(semesterStartDate) ?: return 1
        // Rounded, so a daylight-saving shift between the two Mondays does not lose a day.
        val diffDays = Math.round((mondayOf(date).timeInMillis - mondayOf(start).timeInMillis) / MILLIS_PER_DAY.toDouble())
        return (diffDays / 7 + 1).toInt().coerceAtLeast(1)
    }

    /** The start date itself counts as started; a blank or unparseable start date never starts. */
    fun hasSemesterStarted(semesterStartDate: String, date: Date): Boolean {
        val start = parseDay(semesterStartDate) ?: return false
        return !startOfDay(date).before(startOfDay(start))
    }

    /** Ended once the week index passes maxWeek; false before the start. */
    fun hasSemesterEnded(semesterStartDate: String, maxWeek: Int, date: Date): Boolean =
        hasSemesterStarted(semesterStartDate, date) && weekIndex(semesterStartDate, date) > maxWeek

    /**
     * The courses held on the date, sorted by start time. An item with a specificDate shows on that
     * date only. Other items show on their weekday (1 = Monday ... 7 = Sunday) in the weeks
     * startWeek..endWeek, type 1 in odd weeks only and type 2 in even weeks only. Dates listed in
     * excludedDates are skipped.
     */
    fun coursesOn(payload: TimetablePayload, date: Date): List<TimetableItem> {
        val key = dayKey(date)
        val week = weekIndex(payload.semesterStartDate, date)
        val day = weekdayOf(date)
        return payload.items.filterIsInstance<TimetableItem>().filter { item ->
            if (item.excludedDates.any { (it as? String)?.trim()?.take(10) == key }) return@filter false
            val specific = item.specificDate
            if (specific != null) return@filter specific.trim().take(10) == key
            item.day == day && week in item.startWeek..item.endWeek && when (item.type) {
                1 -> week % 2 == 1
                2 -> week % 2 == 0
                else -> true
            }
        }.sortedWith(compareBy<TimetableItem>({ it.start }, { it.slot }))
    }

    /** 1 = Monday ... 7 = Sunday. */
    private fun weekdayOf(date: Date): Int {
        val day = Calendar.getInstance().apply { time = date }.get(Calendar.DAY_OF_WEEK) - 1
        return if (day <= 0) day + 7 else day
    }

    /** Today's courses that have not finished yet. */
    fun coursesToShow(payload: TimetablePayload, date: Date): List<TimetableItem> =
        coursesOn(payload, date).filter { !isCourseFinished(it, date) }

    fun nextDay(date: Date): Date = Calendar.getInstance().apply {
        time = date
        add(Calendar.DAY_OF_MONTH, 1)
    }.time

    /** Time of the "H:mm" value on the date's day, or null for a malformed value. */
    private fun timeOn(date: Date, value: String): Long? {
        val parts = value.trim().split(":")
        if (parts.size != 2) return null
        val hour = parts[0].toIntOrNull() ?: return null
        val minute = parts[1].toIntOrNull() ?: return null
        return startOfDay(date).apply {
            set(Calendar.HOUR_OF_DAY, hour)
            set(Calendar.MINUTE, minute)
        }.timeInMillis
    }

    /** Finished from its end minute on; a malformed end time never finishes. */
    fun isCourseFinished(item: TimetableItem, date: Date): Boolean {
        val end = timeOn(date, item.end) ?: return false
        return date.time >= end
    }

    /**
     * What the 2x2 widget shows for today: the unfinished courses (at most visibleCellCount), the
     * finished count over the total, a status line when no course is left ("allFinished" or
     * "noCourseToday"), and then the number of tomorrow's courses when there are any.
     */
    fun buildTodayDisplay(
        payload: TimetablePayload,
        today: Date,
        context: Context,
        visibleCellCount: Int
    ): SmallWidgetDisplayContext {
        val all = coursesOn(payload, today)
        val remaining = all.filter { !isCourseFinished(it, today) }
        val status = when {
            remaining.isNotEmpty() -> null
            all.isNotEmpty() -> localizedString(context, "allFinished")
            else -> localizedString(context, "noCourseToday")
        }
        val tomorrowCount = coursesOn(payload, nextDay(today)).size
        val tomorrowText = if (status != null && tomorrowCount > 0) {
            String.format(localizedString(context, "tomorrowCourses"), tomorrowCount)
        } else {
            null
        }
        return SmallWidgetDisplayContext(
            today,
            remaining.take(visibleCellCount.coerceAtLeast(0)),
            all.size - remaining.size,
            all.size,
            status,
            tomorrowText
        )
    }

    /** The widget's text scale for the key ("small", "medium", "week"); 1 when unset. */
    fun resolveFontScale(payload: TimetablePayload, key: String): Float {
        val value = (payload.widgetTextScales[key] as? Number)?.toFloat() ?: return 1f
        return if (value > 0f) value else 1f
    }

    fun getCornerRadius(payload: TimetablePayload): Float = payload.widgetCornerRadius.coerceAtLeast(0f)

    /** The language the app saved, else the system's: zh-Hans, zh-Hant, ja, ko, es, fr, de or en. */
    fun currentLanguage(context: Context): String {
        widgetDataPrefs(context).getString("appLanguageCode", null)?.let { return it }
        val locales = context.resources.configuration.locales
        if (locales.size() == 0) return "en"
        val locale = locales[0]
        if (locale.language.equals("zh", ignoreCase = true)) {
            val traditional = locale.country.equals("TW", ignoreCase = true) ||
                locale.country.equals("HK", ignoreCase = true) ||
                locale.script.equals("Hant", ignoreCase = true)
            return if (traditional) "zh-Hant" else "zh-Hans"
        }
        return when (val language = locale.language.lowercase(Locale.ROOT)) {
            "ja", "ko", "es", "fr", "de" -> language
            else -> "en"
        }
    }

    private fun localeOf(language: String): Locale = when (language) {
        "zh-Hans" -> Locale("zh", "CN")
        "zh-Hant" -> Locale("zh", "TW")
        "ja" -> Locale("ja", "JP")
        "ko" -> Locale("ko", "KR")
        "es" -> Locale("es", "ES")
        "fr" -> Locale("fr", "FR")
        "de" -> Locale("de", "DE")
        else -> Locale.ENGLISH
    }

    /** Texts in the order zh, ja, ko, es, fr, de, en; zh-Hans and zh-Hant share one table. */
    private val strings = mapOf(
        "openAppToSync" to listOf("打开 App 同步后显示", "アプリを開いて同期", "앱 열어 동기화", "Abrir app para sincronizar", "Ouvrir l'app pour synchroniser", "App öffnen zum Synchronisieren", "Open app to sync"),
        "semesterNotStarted" to listOf("学期未开始", "学期開始前", "학기 시작 전", "Semestre no iniciado", "Semestre non commencé", "Semester noch nicht gestartet", "Semester not started"),
        "semesterEnded" to listOf("学期已结束", "学期終了", "학기 종료", "Semestre terminado", "Semestre terminé", "Semester beendet", "Semester ended"),
        "noCourseToday" to listOf("今日无课程", "今日の授業なし", "오늘 강의 없음", "Sin cursos hoy", "Pas de cours aujourd'hui", "Heute keine Kurse", "No courses today"),
        "allFinished" to listOf("今日课程已结束", "今日の授業終了", "오늘 강의 종료", "Cursos terminados", "Cours terminés", "Alle Kurse beendet", "All courses finished"),
        "tomorrow" to listOf("明天", "明日", "내일", "Mañana", "Demain", "Morgen", "Tomorrow"),
        "noCourseTomorrow" to listOf("明天无课程", "明日の授業なし", "내일 강의 없음", "Sin cursos mañana", "Pas de cours demain", "Morgen keine Kurse", "No courses tomorrow"),
        "tomorrowCourses" to listOf("明天 %d 节课", "明日 %d コマ", "내일 강의 %d개", "Mañana: %d cursos", "Demain : %d cours", "Morgen: %d Kurse", "Tomorrow: %d courses"),
        "noCourseThisWeek" to listOf("本周无课程", "今週の授業なし", "이번 주 강의 없음", "Sin cursos esta semana", "Pas de cours cette semaine", "Diese Woche keine Kurse", "No courses this week"),
        "weekLabel" to listOf("第%d周", "第%d週", "%d주차", "Semana %d", "Semaine %d", "Woche %d", "Week %d"),
        "ongoing" to listOf("进行中", "授業中", "진행 중", "En curso", "En cours", "Läuft", "Now"),
        "finished" to listOf("已结束", "終了", "종료", "Terminado", "Terminé", "Beendet", "Done")
    )

    /** The text for key in the app's language; an unknown key is returned unchanged. */
    fun localizedString(context: Context, key: String): String {
        val index = when (currentLanguage(context)) {
            "zh-Hans", "zh-Hant" -> 0
            "ja" -> 1
            "ko" -> 2
            "es" -> 3
            "fr" -> 4
            "de" -> 5
            else -> 6
        }
        return strings[key]?.get(index) ?: key
    }

    fun formatWeekLabel(context: Context, week: Int): String = String.format(localizedString(context, "weekLabel"), week)

    /** Day of the month, short month name and short weekday of the date. */
    fun buildHeader(date: Date, context: Context): Header {
        val locale = localeOf(currentLanguage(context))
        val day = Calendar.getInstance().apply { time = date }.get(Calendar.DAY_OF_MONTH)
        return Header(
            day.toString(),
            SimpleDateFormat("MMM", locale).format(date),
            SimpleDateFormat("EEE", locale).format(date)
        )
    }

    fun applyTextColor(views: RemoteViews, color: Int, vararg viewIds: Int) {
        viewIds.forEach { views.setTextColor(it, color) }
    }

    /**
     * Text colours for a widget drawn on a light surface, all derived from the first (theme)
     * colour: dark tints of it for primary and secondary text, the colour itself as accent, and
     * lighter tints for tertiary text and the divider.
     */
    fun resolvePalette(context: Context, colors: List<Int>): WidgetTextPalette {
        val base = colors.firstOrNull() ?: Color.parseColor("#1677FF")
        return WidgetTextPalette(
            blendColor(base, Color.BLACK, 0.8f),
            blendColor(base, Color.BLACK, 0.5f),
            blendColor(base, Color.WHITE, 0.25f),
            base,
            blendColor(base, Color.WHITE, 0.4f)
        )
    }

    /**
     * One course row: name, "start-end", room (hidden when blank) and a status ("ongoing" while it
     * runs, "finished" after it, hidden before it and for a course of another day), sizes scaled by
     * scale (clamped to 0.75–1.35), the row tinted with the course colour.
     */
    fun bindCourseRow(
        context: Context,
        views: RemoteViews,
        containerId: Int,
        nameId: Int,
        timeId: Int,
        roomId: Int,
        statusId: Int,
        item: TimetableItem,
        scale: Float,
        nameSizeSp: Float,
        timeSizeSp: Float
    ) {
        val safeScale = scale.coerceIn(0.75f, 1.35f)
        views.setTextViewText(nameId, item.name)
        views.setTextViewText(timeId, "${item.start}-${item.end}")
        views.setTextViewText(roomId, item.room)
        views.setViewVisibility(roomId, if (item.room.isBlank()) View.GONE else View.VISIBLE)
        val now = Date()
        val start = timeOn(now, item.start)
        val today = item.specificDate?.let { it.trim().take(10) == dayKey(now) } ?: (item.day == weekdayOf(now))
        val status = when {
            !today -> ""
            isCourseFinished(item, now) -> localizedString(context, "finished")
            start != null && now.time >= start -> localizedString(context, "ongoing")
            else -> ""
        }
        views.setTextViewText(statusId, status)
        views.setViewVisibility(statusId, if (status.isEmpty()) View.GONE else View.VISIBLE)
        views.setTextViewTextSize(nameId, TypedValue.COMPLEX_UNIT_SP, nameSizeSp * safeScale)
        views.setTextViewTextSize(timeId, TypedValue.COMPLEX_UNIT_SP, timeSizeSp * safeScale)
        views.setTextViewTextSize(roomId, TypedValue.COMPLEX_UNIT_SP, timeSizeSp * safeScale)
        views.setTextViewTextSize(statusId, TypedValue.COMPLEX_UNIT_SP, timeSizeSp * safeScale)
        val color = parseColorOrNull(item.color) ?: Color.parseColor("#1677FF")
        views.setInt(containerId, "setBackgroundColor", ColorUtils.setAlphaComponent(color, 0x33))
    }

    /** The tap that opens the app on its schedule tab. */
    fun openAppPendingIntent(context: Context): PendingIntent {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("xqx:///(tabs)/schedule")).apply {
            setPackage(context.packageName)
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
        }
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    fun bindOpenAppClick(context: Context, views: RemoteViews, viewId: Int) {
        views.setOnClickPendingIntent(viewId, openAppPendingIntent(context))
    }

    /**
     * With data, the button sends the app's refresh broadcast, which every native widget provider
     * receives and redraws all its widgets on. Without data there is nothing to refresh, so the
     * button opens the app to sync.
     */
    fun bindRefreshButton(context: Context, views: RemoteViews, viewId: Int, payload: TimetablePayload?) {
        if (payload == null) {
            views.setOnClickPendingIntent(viewId, openAppPendingIntent(context))
            return
        }
        val intent = Intent(refreshAction(context)).setPackage(context.packageName)
        views.setOnClickPendingIntent(
            viewId,
            PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        )
    }

    /** The ids the intent names (EXTRA_APPWIDGET_IDS or EXTRA_APPWIDGET_ID), else all of the provider's. */
    fun resolveTargetWidgetIds(context: Context, provider: Class<*>, intent: Intent): IntArray {
        intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)?.let { return it }
        val single = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
        if (single != AppWidgetManager.INVALID_APPWIDGET_ID) return intArrayOf(single)
        return AppWidgetManager.getInstance(context).getAppWidgetIds(ComponentName(context, provider))
    }

    private fun updateIntent(context: Context, provider: Class<*>, appWidgetId: Int, flags: Int): PendingIntent? {
        val intent = Intent(context, provider).setAction(refreshAction(context))
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(appWidgetId))
        return PendingIntent.getBroadcast(context, appWidgetId, intent, flags or PendingIntent.FLAG_IMMUTABLE)
    }

    /**
     * Sets one alarm per widget for the next start or end of one of today's courses, else for the
     * next midnight; it sends the refresh action to the provider for this widget. A new alarm
     * replaces the widget's previous one.
     */
    fun scheduleNextUpdate(context: Context, provider: Class<*>, appWidgetId: Int, payload: TimetablePayload?, now: Date) {
        val midnight = startOfDay(nextDay(now)).timeInMillis
        val next = payload?.let { data ->
            coursesOn(data, now).flatMap { listOf(timeOn(now, it.start), timeOn(now, it.end)) }
                .filterNotNull().filter { it > now.time }.minOrNull()
        } ?: midnight
        val pending = updateIntent(context, provider, appWidgetId, PendingIntent.FLAG_UPDATE_CURRENT) ?: return
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.set(AlarmManager.RTC, minOf(next, midnight), pending)
    }

    fun cancelScheduledUpdates(context: Context, provider: Class<*>, appWidgetIds: IntArray) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        appWidgetIds.forEach { id ->
            updateIntent(context, provider, id, PendingIntent.FLAG_NO_CREATE)?.let { pending ->
                alarmManager.cancel(pending)
                pending.cancel()
            }
        }
    }

    /** Drops the deleted widgets' table choice and cached size options. */
    fun removeWidgetData(context: Context, appWidgetIds: IntArray) {
        val config = widgetConfigPrefs(context).edit()
        val options = context.getSharedPreferences("WidgetOptions", Context.MODE_MULTI_PROCESS).edit()
        appWidgetIds.forEach { id ->
            config.remove("widget_${id}_tableId")
            listOf("minWidth", "maxWidth", "minHeight", "maxHeight").forEach { options.remove("widget_${id}_$it") }
        }
        config.commit()
        options.commit()
    }

    /** Moves each restored widget's table choice from its old id to its new id. */
    fun migrateWidgetIds(context: Context, oldWidgetIds: IntArray, newWidgetIds: IntArray) {
        val prefs = widgetConfigPrefs(context)
        val editor = prefs.edit()
        oldWidgetIds.zip(newWidgetIds).forEach { (old, new) ->
            val tableId = prefs.getString("widget_${old}_tableId", null) ?: return@forEach
            editor.remove("widget_${old}_tableId").putString("widget_${new}_tableId", tableId)
        }
        editor.commit()
    }

    /**
     * Parses "#RGB", "#RRGGBB", "#RRGGBBAA" (CSS order, as the app sends), "rgb(...)", "rgba(...)",
     * "transparent" and Android's colour names; null for anything else.
     */
    fun parseColorOrNull(value: String?): Int? {
        val text = value?.trim()?.lowercase(Locale.ROOT) ?: return null
        if (text.isEmpty()) return null
        return try {
            when {
                text == "transparent" -> Color.TRANSPARENT
                text.startsWith("rgb") -> {
                    val parts = text.substringAfter("(").substringBefore(")").split(",").map { it.trim() }
                    if (parts.size !in 3..4) return null
                    val alpha = parts.getOrNull(3)?.toFloat()?.coerceIn(0f, 1f) ?: 1f
                    Color.argb((alpha * 255).toInt(), parts[0].toInt(), parts[1].toInt(), parts[2].toInt())
                }
                text.startsWith("#") && text.length == 4 ->
                    Color.parseColor("#" + text.drop(1).map { "$it$it" }.joinToString(""))
                text.startsWith("#") && text.length == 9 ->
                    Color.parseColor("#" + text.substring(7, 9) + text.substring(1, 7))
                else -> Color.parseColor(text)
            }
        } catch (_: Exception) {
            null
        }
    }

    /** to mixed into from by ratio (0 gives from, 1 gives to), alpha included. */
    fun blendColor(from: Int, to: Int, ratio: Float): Int = ColorUtils.blendARGB(from, to, ratio.coerceIn(0f, 1f))

    /** foreground drawn over background. */
    fun compositeColor(foreground: Int, background: Int): Int = ColorUtils.compositeColors(foreground, background)

    /** The lowest WCAG contrast ratio of color (drawn over each background) against the backgrounds. */
    fun contrastRatio(color: Int, backgrounds: List<Int>): Double {
        return backgrounds.minOfOrNull { background ->
            val opaque = ColorUtils.setAlphaComponent(background, 255)
            ColorUtils.calculateContrast(ColorUtils.compositeColors(color, opaque), opaque)
        } ?: 21.0
    }

    /** preferred when it reaches a 4.5 contrast on every background, else black or white, whichever contrasts more. */
    fun pickReadableColor(preferred: Int?, backgrounds: List<Int>): Int {
        if (preferred != null && contrastRatio(preferred, backgrounds) >= 4.5) return preferred
        return if (contrastRatio(Color.BLACK, backgrounds) >= contrastRatio(Color.WHITE, backgrounds)) Color.BLACK else Color.WHITE
    }

    /**
     * preferred when it reaches minRatio on every background; else preferred moved in tenths
     * towards black or white (whichever contrasts more) until it does.
     */
    fun pickColorWithMinRatio(preferred: Int, backgrounds: List<Int>, minRatio: Double): Int {
        val target = if (contrastRatio(Color.BLACK, backgrounds) >= contrastRatio(Color.WHITE, backgrounds)) Color.BLACK else Color.WHITE
        var color = preferred
        var step = 0
        while (contrastRatio(color, backgrounds) < minRatio && step < 10) {
            step++
            color = blendColor(preferred, target, step / 10f)
        }
        return color
    }
}
