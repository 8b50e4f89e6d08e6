/*
 * Draws a home-screen widget that shows today's timetable in a small layout: a date header, a week
 * label, a finished/total count and up to four course rows. Every entry point ends in
 * updateWidget: system updates, resize, restore, date/time/locale broadcasts and the app's own
 * refresh action. updateWidget loads the payload for one widget ID, turns the widget's height into
 * a row count, builds RemoteViews and pushes them. buildViews always begins with resetViews and
 * applyThemeColors and then reveals only the parts that apply, so each update builds the whole
 * view rather than patching the last one. After each push a next update is scheduled, and
 * onDeleted cancels that schedule and removes the widget's data.
 */
package com.zenreno.xqx

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews
import java.util.Date
import timetable.R
import app.timetable.TimetablePayload
import app.timetable.WidgetSizeUtils
import app.timetable.WidgetUtils

/**
 * Has no fields; all work is done by companion functions that build a fresh RemoteViews on every
 * call.
 */
class NativeTimetable2x2WidgetProvider : AppWidgetProvider() {
    /**
     * Each ID the host passes is redrawn and rescheduled on its own through updateWidget.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (widgetId in appWidgetIds) {
            updateWidget(context, appWidgetManager, widgetId)
        }
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle
    ) {
        // The base class runs first. The widget is redrawn only when saveWidgetOptions returns
        // true; otherwise the resize leaves the current views in place.
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        if (WidgetSizeUtils.saveWidgetOptions(context, appWidgetId, newOptions)) {
            updateWidget(context, appWidgetManager, appWidgetId)
        }
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        // Cancels the updates that updateWidget scheduled for these IDs, then removes their data,
        // and only then lets the base class run.
        WidgetUtils.cancelScheduledUpdates(context, NativeTimetable2x2WidgetProvider::class.java, appWidgetIds)
        WidgetUtils.removeWidgetData(context, appWidgetIds)
        super.onDeleted(context, appWidgetIds)
    }

    override fun onRestored(context: Context, oldWidgetIds: IntArray, newWidgetIds: IntArray) {
        // Migration runs before the redraw loop, so updateWidget is only called for the new IDs
        // after migrateWidgetIds has finished.
        WidgetUtils.migrateWidgetIds(context, oldWidgetIds, newWidgetIds)
        super.onRestored(context, oldWidgetIds, newWidgetIds)
        val appWidgetManager = AppWidgetManager.getInstance(context)
        for (widgetId in newWidgetIds) {
            updateWidget(context, appWidgetManager, widgetId)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Clock, date, zone and locale changes can alter the header date, the week and the
        // localized texts, so each one redraws the widgets. The refresh action string is built
        // from the package name, so it only matches that package's broadcasts. Any other action
        // goes to the base class, which dispatches the standard widget broadcasts to onUpdate,
        // onDeleted and the other callbacks.
        when (intent.action) {
            Intent.ACTION_DATE_CHANGED,
            Intent.ACTION_TIME_CHANGED,
            Intent.ACTION_TIMEZONE_CHANGED,
            Intent.ACTION_LOCALE_CHANGED,
            "${context.packageName}.xqx.widgets.action.REFRESH_TIMETABLE_WIDGET" -> {
                val appWidgetManager = AppWidgetManager.getInstance(context)
                // Every ID returned for this provider class and intent is redrawn.
                val widgetIds = WidgetUtils.resolveTargetWidgetIds(
                    context,
                    NativeTimetable2x2WidgetProvider::class.java,
                    intent
                )
                for (widgetId in widgetIds) {
                    updateWidget(context, appWidgetManager, widgetId)
                }
            }
            else -> super.onReceive(context, intent)
        }
    }

    companion object {
        /**
         * Builds the view tree for one update. The layout is first reset and colored. A null
         * payload stops at the sync prompt, and a date outside the semester stops at a status
         * line. Otherwise the header, progress, week label, optional status and tomorrow lines and
         * up to visibleCellCount course rows are filled in. Anything thrown here is caught by
         * updateWidget.
         */
        private fun buildViews(
            context: Context,
            payload: TimetablePayload?,
            today: Date,
            visibleCellCount: Int
        ): RemoteViews {
            val views = RemoteViews(context.packageName, R.layout.widget_timetable_2x2)
            resetViews(views)
            applyThemeColors(context, views)
            // Without a payload only the refresh button and the open-app prompt are set, which
            // gives the same views as buildSyncPromptViews.
            if (payload == null) {
                WidgetUtils.bindRefreshButton(context, views, R.id.widgetRefreshButton, null)
                views.setTextViewText(R.id.widgetFooter, WidgetUtils.localizedString(context, "openAppToSync"))
                views.setViewVisibility(R.id.widgetFooter, View.VISIBLE)
                return views
            }

            WidgetUtils.bindRefreshButton(context, views, R.id.widgetRefreshButton, payload)
            // The same scale sizes the header texts and the course rows; applyTextSizes clamps it,
            // while bindCourseRow receives it unclamped.
            val scale = WidgetUtils.resolveFontScale(payload, "small")
            views.setViewVisibility(R.id.widgetHeaderContainer, View.VISIBLE)
            applyTextSizes(views, scale)

            val header = WidgetUtils.buildHeader(today, context)
            views.setTextViewText(R.id.widgetHeaderDate, header.dateText)
            views.setTextViewText(R.id.widgetHeaderBadge, header.badgeText)
            // A blank or whitespace-only badge text hides the badge so it takes no space.
            views.setViewVisibility(
                R.id.widgetHeaderBadge,
                if (header.badgeText.isBlank()) View.GONE else View.VISIBLE
            )
            views.setTextViewText(R.id.widgetHeaderWeekday, header.weekdayText)

            // Before the semester starts or after it ends, only the header and one status message
            // are shown; progress, week label and rows stay hidden or empty from resetViews. The
            // start check is repeated inside to pick which of the two messages to use.
            if (!WidgetUtils.hasSemesterStarted(payload.semesterStartDate, today) || WidgetUtils.hasSemesterEnded(
                    payload.semesterStartDate, payload.maxWeek, today
                )
            ) {
                views.setTextViewText(
                    R.id.widgetStatusText,
                    if (!WidgetUtils.hasSemesterStarted(payload.semesterStartDate, today)) {
                        WidgetUtils.localizedString(context, "semesterNotStarted")
                    } else {
                        WidgetUtils.localizedString(context, "semesterEnded")
                    }
                )
                views.setViewVisibility(R.id.widgetStatusText, View.VISIBLE)
                return views
            }

            val display = WidgetUtils.buildTodayDisplay(payload, today, context, visibleCellCount)
            // Shown as completed/total, so a completedCount of 2 and a totalCount of 5 give "2/5".
            views.setTextViewText(R.id.widgetProgressText, "${display.completedCount}/${display.totalCount}")
            views.setTextViewText(
                R.id.widgetWeekLabel,
                WidgetUtils.formatWeekLabel(context, WidgetUtils.currentWeek(payload, today))
            )
            // The status and tomorrow lines appear only when their text is non-null; otherwise
            // they stay hidden from resetViews.
            display.statusLabel?.let { status ->
                views.setTextViewText(R.id.widgetStatusText, status)
                views.setViewVisibility(R.id.widgetStatusText, View.VISIBLE)
            }
            display.tomorrowCountText?.let { text ->
                views.setTextViewText(R.id.widgetTomorrowInfo, text)
                views.setViewVisibility(R.id.widgetTomorrowInfo, View.VISIBLE)
            }

            // One IntArray per row, ordered container, name, time, room, status; bindCourseRow
            // below reads them by index 0 to 4, so that order must hold. There are four rows, so
            // at most four items can be bound.
            val rowIds = listOf(
                intArrayOf(
                    R.id.widgetCourse1Container,
                    R.id.widgetCourse1Name,
                    R.id.widgetCourse1Time,
                    R.id.widgetCourse1Room,
                    R.id.widgetCourse1Status
                ),
                intArrayOf(
                    R.id.widgetCourse2Container,
                    R.id.widgetCourse2Name,
                    R.id.widgetCourse2Time,
                    R.id.widgetCourse2Room,
                    R.id.widgetCourse2Status
                ),
                intArrayOf(
                    R.id.widgetCourse3Container,
                    R.id.widgetCourse3Name,
                    R.id.widgetCourse3Time,
                    R.id.widgetCourse3Room,
                    R.id.widgetCourse3Status
                ),
                intArrayOf(
                    R.id.widgetCourse4Container,
                    R.id.widgetCourse4Name,
                    R.id.widgetCourse4Time,
                    R.id.widgetCourse4Room,
                    R.id.widgetCourse4Status
                )
            )

            // take keeps at most visibleCellCount items, and each index picks the matching row
            // set. An index of four or more would go past rowIds and throw, and a failed cast to
            // TimetableItem also throws; updateWidget turns either into the sync prompt.
            display.items.take(visibleCellCount).forEachIndexed { index, item ->
                val rowIdsForItem = rowIds[index]
                WidgetUtils.bindCourseRow(
                    context = context,
                    views = views,
                    containerId = rowIdsForItem[0],
                    nameId = rowIdsForItem[1],
                    timeId = rowIdsForItem[2],
                    roomId = rowIdsForItem[3],
                    statusId = rowIdsForItem[4],
                    item = item as app.timetable.TimetableItem,
                    scale = scale,
                    nameSizeSp = 10f,
                    timeSizeSp = 6f
                )
                views.setViewVisibility(rowIdsForItem[0], View.VISIBLE)
            }
            // The courses container is shown when display has any items; each row inside it is
            // visible only if it was bound above.
            if (display.items.isNotEmpty()) {
                views.setViewVisibility(R.id.widgetCoursesContainer, View.VISIBLE)
            }
            return views
        }

        /**
         * Fallback used when buildViews throws: the themed layout with every section hidden except
         * the refresh button and the open-app prompt.
         */
        private fun buildSyncPromptViews(context: Context): RemoteViews {
            val views = RemoteViews(context.packageName, R.layout.widget_timetable_2x2)
            resetViews(views)
            applyThemeColors(context, views)
            WidgetUtils.bindRefreshButton(context, views, R.id.widgetRefreshButton, null)
            views.setTextViewText(R.id.widgetFooter, WidgetUtils.localizedString(context, "openAppToSync"))
            views.setViewVisibility(R.id.widgetFooter, View.VISIBLE)
            return views
        }

        /**
         * Sets every optional part to GONE and clears the progress, week and badge texts. Each
         * build calls this first, so a part revealed by an earlier update does not carry over into
         * one where it no longer applies, for example a fourth course row after the day's list
         * shrinks to three.
         */
        private fun resetViews(views: RemoteViews) {
            views.setViewVisibility(R.id.widgetFooter, View.GONE)
            views.setViewVisibility(R.id.widgetHeaderContainer, View.GONE)
            views.setViewVisibility(R.id.widgetStatusText, View.GONE)
            views.setViewVisibility(R.id.widgetTomorrowInfo, View.GONE)
            views.setViewVisibility(R.id.widgetCoursesContainer, View.GONE)
            views.setViewVisibility(R.id.widgetCourse1Container, View.GONE)
            views.setViewVisibility(R.id.widgetCourse2Container, View.GONE)
            views.setViewVisibility(R.id.widgetCourse3Container, View.GONE)
            views.setViewVisibility(R.id.widgetCourse4Container, View.GONE)
            views.setViewVisibility(R.id.widgetHeaderBadge, View.GONE)
            views.setTextViewText(R.id.widgetProgressText, "")
            views.setTextViewText(R.id.widgetWeekLabel, "")
            views.setTextViewText(R.id.widgetHeaderBadge, "")
        }

        /**
         * Every build colors the views from a palette derived from the single theme color
         * resource, with or without a payload. The notices (badge, status, footer) share the
         * accent color, and the small meta texts (progress, week, tomorrow) share the secondary
         * one.
         */
        private fun applyThemeColors(context: Context, views: RemoteViews) {
            val colors = WidgetUtils.resolvePalette(context, listOf(context.getColor(R.color.theme_color)))
            WidgetUtils.applyTextColor(views, colors.primary, R.id.widgetHeaderDate)
            WidgetUtils.applyTextColor(
                views,
                colors.accent,
                R.id.widgetHeaderBadge,
                R.id.widgetStatusText,
                R.id.widgetFooter
            )
            WidgetUtils.applyTextColor(
                views,
                colors.secondary,
                R.id.widgetProgressText,
                R.id.widgetWeekLabel,
                R.id.widgetTomorrowInfo
            )
            WidgetUtils.applyTextColor(views, colors.divider, R.id.widgetHeaderWeekday)
            WidgetUtils.applyTextColor(views, colors.tertiary, R.id.widgetHeaderTitle)
        }

        private fun applyTextSizes(views: RemoteViews, scale: Float) {
            // The scale is clamped to 0.75..1.35 before it multiplies the base sizes. A scale of
            // 1.5 gives the date 22 × 1.35 = 29.7sp, and a scale of 0.5 gives 22 × 0.75 = 16.5sp.
            val safeScale = scale.coerceIn(0.75f, 1.35f)
            views.setTextViewTextSize(R.id.widgetHeaderDate, TypedValue.COMPLEX_UNIT_SP, 22f * safeScale)
            views.setTextViewTextSize(R.id.widgetHeaderTitle, TypedValue.COMPLEX_UNIT_SP, 18f * safeScale)
            views.setTextViewTextSize(R.id.widgetHeaderBadge, TypedValue.COMPLEX_UNIT_SP, 8f * safeScale)
            views.setTextViewTextSize(R.id.widgetHeaderWeekday, TypedValue.COMPLEX_UNIT_SP, 10f * safeScale)
            views.setTextViewTextSize(R.id.widgetProgressText, TypedValue.COMPLEX_UNIT_SP, 8f * safeScale)
            views.setTextViewTextSize(R.id.widgetWeekLabel, TypedValue.COMPLEX_UNIT_SP, 8f * safeScale)
            views.setTextViewTextSize(R.id.widgetStatusText, TypedValue.COMPLEX_UNIT_SP, 9f * safeScale)
            views.setTextViewTextSize(R.id.widgetTomorrowInfo, TypedValue.COMPLEX_UNIT_SP, 8f * safeScale)
        }

        /**
         * Entry point for every redraw of one widget. It reads the time once and passes the same
         * Date to building and to scheduling, so the view and the next update are based on one
         * moment.
         */
        fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
            val today = Date()
            val payload = WidgetUtils.loadPayload(context, appWidgetId)
            val heightDp = WidgetSizeUtils.getWidgetHeight(context, appWidgetManager, appWidgetId, 110)
            // hasStatusLine is true when a status message will take a line: outside the semester,
            // or when today's display has a statusLabel. To read statusLabel, it builds the
            // display once with four cells; buildViews then builds it again with the computed
            // count.
            val fontScale = if (payload != null) WidgetUtils.resolveFontScale(payload, "small") else 1f
            val hasStatusLine = payload != null && (
                !WidgetUtils.hasSemesterStarted(payload.semesterStartDate, today) ||
                    WidgetUtils.hasSemesterEnded(payload.semesterStartDate, payload.maxWeek, today) ||
                    WidgetUtils.buildTodayDisplay(payload, today, context, 4).statusLabel != null
                )
            // With a status line the call passes 76 and 0 instead of 50 and 1, so the same height
            // and font scale can give a different row count when the status text is shown. The 4
            // matches the four row id sets in buildViews.
            val visibleCellCount = WidgetSizeUtils.computeCellCount(
                heightDp,
                if (hasStatusLine) 76 else 50,
                40,
                4,
                fontScale,
                if (hasStatusLine) 0 else 1
            )
            // Any Exception from buildViews falls back to the sync prompt, so the widget still
            // receives views; the tap intent, the push and the scheduling below run either way.
            val views = try {
                buildViews(context, payload, today, visibleCellCount)
            } catch (_: Exception) {
                buildSyncPromptViews(context)
            }
            // The tap target is set after building, so the fallback views get it too.
            views.setOnClickPendingIntent(android.R.id.background, WidgetUtils.openAppPendingIntent(context))
            appWidgetManager.updateAppWidget(appWidgetId, views)
            // Runs after every push with the same today and payload, including a null payload;
            // onDeleted cancels what this schedules.
            WidgetUtils.scheduleNextUpdate(
                context,
                NativeTimetable2x2WidgetProvider::class.java,
                appWidgetId,
                payload,
                today
            )
        }
    }
}
