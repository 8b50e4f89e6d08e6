/*
 * Draws a larger timetable widget that lists today's courses and tomorrow's courses, each in up to
 * four rows, under a date header with a week label and a finished/total count. Every trigger calls
 * updateWidget: system updates, resize, restore, date/time/locale broadcasts and the refresh
 * action. updateWidget loads the payload for the ID, turns the widget height into a row count,
 * builds RemoteViews, pushes them and schedules the next update. buildViews begins with resetViews
 * and applyThemeColors and reveals only what applies. It queries today's, tomorrow's and all of
 * today's courses directly through WidgetUtils and cuts both shown lists to the same row count.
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
import app.timetable.TimetableItem
import app.timetable.TimetablePayload
import app.timetable.WidgetSizeUtils
import app.timetable.WidgetUtils

/**
 * Has no fields; all work is done by companion functions that build a fresh RemoteViews on every
 * call.
 */
class NativeTimetable2x4WidgetProvider : AppWidgetProvider() {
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
        WidgetUtils.cancelScheduledUpdates(context, NativeTimetable2x4WidgetProvider::class.java, appWidgetIds)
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
                    NativeTimetable2x4WidgetProvider::class.java,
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
         * Binds one row from an IntArray ordered container, name, time, room, status, with base
         * sizes 11 and 7 and the given scale, then shows the row's container. Both lists use this
         * function, so todayRowIds and tomorrowRowIds must keep that same order.
         */
        private fun showCourseRow(
            context: Context,
            views: RemoteViews,
            ids: IntArray,
            item: TimetableItem,
            scale: Float
        ) {
            WidgetUtils.bindCourseRow(
                context, views, ids[0], ids[1], ids[2], ids[3], ids[4],
                item, scale, 11f, 7f
            )
            views.setViewVisibility(ids[0], View.VISIBLE)
        }

        /**
         * Builds the view tree for one update. The layout is first reset and colored. A null
         * payload stops at the sync prompt, and a date outside the semester stops at a status
         * line. Otherwise the header, progress and week label are filled, followed by today's rows
         * or a no-course notice and tomorrow's rows or a no-course notice. Anything thrown here is
         * caught by updateWidget.
         */
        private fun buildViews(
            context: Context,
            payload: TimetablePayload?,
            today: Date,
            visibleCellCount: Int
        ): RemoteViews {
            val views = RemoteViews(context.packageName, R.layout.widget_timetable_2x4)
            resetViews(views)
            applyThemeColors(context, views)
            // Without a payload only the refresh button and the open-app prompt appear, which
            // gives the same views as buildSyncPromptViews.
            if (payload == null) {
                WidgetUtils.bindRefreshButton(context, views, R.id.widgetMediumRefreshButton, null)
                views.setTextViewText(R.id.widgetMediumFooter, WidgetUtils.localizedString(context, "openAppToSync"))
                views.setViewVisibility(R.id.widgetMediumFooter, View.VISIBLE)
                return views
            }

            WidgetUtils.bindRefreshButton(context, views, R.id.widgetMediumRefreshButton, payload)
            // Uses the "medium" scale key; applyTextSizes clamps it, while showCourseRow passes it
            // on unclamped.
            val scale = WidgetUtils.resolveFontScale(payload, "medium")
            views.setViewVisibility(R.id.widgetMediumHeaderContainer, View.VISIBLE)
            applyTextSizes(views, scale)

            val header = WidgetUtils.buildHeader(today, context)
            views.setTextViewText(R.id.widgetMediumHeaderDate, header.dateText)
            views.setTextViewText(R.id.widgetMediumHeaderBadge, header.badgeText)
            // A blank or whitespace-only badge text hides the badge so it takes no space.
            views.setViewVisibility(
                R.id.widgetMediumHeaderBadge,
                if (header.badgeText.isBlank()) View.GONE else View.VISIBLE
            )
            views.setTextViewText(R.id.widgetMediumHeaderWeekday, header.weekdayText)

            // Outside the semester only the header and one status message are shown; the today and
            // tomorrow sections stay hidden from resetViews. The start check is repeated inside to
            // pick which message to use.
            if (!WidgetUtils.hasSemesterStarted(payload.semesterStartDate, today) || WidgetUtils.hasSemesterEnded(
                    payload.semesterStartDate, payload.maxWeek, today
                )
            ) {
                views.setTextViewText(
                    R.id.widgetMediumStatusText,
                    if (!WidgetUtils.hasSemesterStarted(payload.semesterStartDate, today)) {
                        WidgetUtils.localizedString(context, "semesterNotStarted")
                    } else {
                        WidgetUtils.localizedString(context, "semesterEnded")
                    }
                )
                views.setViewVisibility(R.id.widgetMediumStatusText, View.VISIBLE)
                return views
            }

            // Both shown lists are cut to visibleCellCount, so each uses at most that many of its
            // four rows. tomorrow comes from coursesOn for nextDay(today), while today's rows come
            // from coursesToShow. all is left uncut, so the progress covers every course today,
            // not only the ones shown.
            val items = WidgetUtils.coursesToShow(payload, today).take(visibleCellCount)
            val tomorrow = WidgetUtils.coursesOn(payload, WidgetUtils.nextDay(today)).take(visibleCellCount)
            val all = WidgetUtils.coursesOn(payload, today)
            // Counts finished courses against all of today's: 5 courses with 2 finished gives
            // "2/5", even when only 3 rows fit.
            views.setTextViewText(
                R.id.widgetMediumProgressText,
                "${all.count { WidgetUtils.isCourseFinished(it, today) }}/${all.size}"
            )
            views.setTextViewText(
                R.id.widgetMediumWeekLabel,
                WidgetUtils.formatWeekLabel(context, WidgetUtils.currentWeek(payload, today))
            )
            // Once the semester check passes, the tomorrow section is always shown and holds
            // either its rows or the empty text.
            views.setTextViewText(R.id.widgetMediumTomorrowLabel, WidgetUtils.localizedString(context, "tomorrow"))
            views.setViewVisibility(R.id.widgetMediumTomorrowSection, View.VISIBLE)

            // Four IntArrays in container, name, time, room, status order, which showCourseRow
            // reads by index 0 to 4. An index past the fourth set would throw into updateWidget's
            // fallback.
            val todayRowIds = listOf(
                intArrayOf(
                    R.id.widgetMediumToday1Container, R.id.widgetMediumToday1Name, R.id.widgetMediumToday1Time,
                    R.id.widgetMediumToday1Room, R.id.widgetMediumToday1Status
                ),
                intArrayOf(
                    R.id.widgetMediumToday2Container, R.id.widgetMediumToday2Name, R.id.widgetMediumToday2Time,
                    R.id.widgetMediumToday2Room, R.id.widgetMediumToday2Status
                ),
                intArrayOf(
                    R.id.widgetMediumToday3Container, R.id.widgetMediumToday3Name, R.id.widgetMediumToday3Time,
                    R.id.widgetMediumToday3Room, R.id.widgetMediumToday3Status
                ),
                intArrayOf(
                    R.id.widgetMediumToday4Container, R.id.widgetMediumToday4Name, R.id.widgetMediumToday4Time,
                    R.id.widgetMediumToday4Room, R.id.widgetMediumToday4Status
                )
            )

            // The empty test runs on the cut list, so a visibleCellCount of zero also shows
            // noCourseToday. This reuses the status text that the semester branch uses; resetViews
            // hides it in every other case.
            if (items.isEmpty()) {
                views.setTextViewText(R.id.widgetMediumStatusText, WidgetUtils.localizedString(context, "noCourseToday"))
                views.setViewVisibility(R.id.widgetMediumStatusText, View.VISIBLE)
            } else {
                items.forEachIndexed { index, item ->
                    showCourseRow(context, views, todayRowIds[index], item, scale)
                }
                // The today container is revealed only when rows were bound; an empty day leaves
                // it hidden and shows the notice instead.
                views.setViewVisibility(R.id.widgetMediumTodayContainer, View.VISIBLE)
            }

            // An empty tomorrow list shows only the empty text inside the tomorrow section, and
            // all four tomorrow rows stay hidden.
            if (tomorrow.isEmpty()) {
                views.setTextViewText(
                    R.id.widgetMediumTomorrowEmptyText,
                    WidgetUtils.localizedString(context, "noCourseTomorrow")
                )
                views.setViewVisibility(R.id.widgetMediumTomorrowEmptyText, View.VISIBLE)
            } else {
                // Built only when tomorrow has courses to bind, with the same id order as
                // todayRowIds.
                val tomorrowRowIds = listOf(
                    intArrayOf(
                        R.id.widgetMediumTomorrow1Container, R.id.widgetMediumTomorrow1Name,
                        R.id.widgetMediumTomorrow1Time, R.id.widgetMediumTomorrow1Room,
                        R.id.widgetMediumTomorrow1Status
                    ),
                    intArrayOf(
                        R.id.widgetMediumTomorrow2Container, R.id.widgetMediumTomorrow2Name,
                        R.id.widgetMediumTomorrow2Time, R.id.widgetMediumTomorrow2Room,
                        R.id.widgetMediumTomorrow2Status
                    ),
                    intArrayOf(
                        R.id.widgetMediumTomorrow3Container, R.id.widgetMediumTomorrow3Name,
                        R.id.widgetMediumTomorrow3Time, R.id.widgetMediumTomorrow3Room,
                        R.id.widgetMediumTomorrow3Status
                    ),
                    intArrayOf(
                        R.id.widgetMediumTomorrow4Container, R.id.widgetMediumTomorrow4Name,
                        R.id.widgetMediumTomorrow4Time, R.id.widgetMediumTomorrow4Room,
                        R.id.widgetMediumTomorrow4Status
                    )
                )
                tomorrow.forEachIndexed { index, item ->
                    showCourseRow(context, views, tomorrowRowIds[index], item, scale)
                }
            }
            return views
        }

        /**
         * Fallback used when buildViews throws: the themed layout with every section hidden except
         * the refresh button and the open-app prompt.
         */
        private fun buildSyncPromptViews(context: Context): RemoteViews {
            val views = RemoteViews(context.packageName, R.layout.widget_timetable_2x4)
            resetViews(views)
            applyThemeColors(context, views)
            WidgetUtils.bindRefreshButton(context, views, R.id.widgetMediumRefreshButton, null)
            views.setTextViewText(R.id.widgetMediumFooter, WidgetUtils.localizedString(context, "openAppToSync"))
            views.setViewVisibility(R.id.widgetMediumFooter, View.VISIBLE)
            return views
        }

        /**
         * Hides every optional section and row and clears the progress, week and badge texts, so
         * each build begins from the same blank state. No row or notice revealed by an earlier
         * update stays visible, for example a fourth today row after today's list shrinks to
         * three.
         */
        private fun resetViews(views: RemoteViews) {
            views.setViewVisibility(R.id.widgetMediumFooter, View.GONE)
            views.setViewVisibility(R.id.widgetMediumHeaderContainer, View.GONE)
            views.setViewVisibility(R.id.widgetMediumStatusText, View.GONE)
            views.setViewVisibility(R.id.widgetMediumTodayContainer, View.GONE)
            views.setViewVisibility(R.id.widgetMediumToday1Container, View.GONE)
            views.setViewVisibility(R.id.widgetMediumToday2Container, View.GONE)
            views.setViewVisibility(R.id.widgetMediumToday3Container, View.GONE)
            views.setViewVisibility(R.id.widgetMediumToday4Container, View.GONE)
            views.setViewVisibility(R.id.widgetMediumTomorrowSection, View.GONE)
            views.setViewVisibility(R.id.widgetMediumTomorrowEmptyText, View.GONE)
            views.setViewVisibility(R.id.widgetMediumTomorrow1Container, View.GONE)
            views.setViewVisibility(R.id.widgetMediumTomorrow2Container, View.GONE)
            views.setViewVisibility(R.id.widgetMediumTomorrow3Container, View.GONE)
            views.setViewVisibility(R.id.widgetMediumTomorrow4Container, View.GONE)
            views.setViewVisibility(R.id.widgetMediumHeaderBadge, View.GONE)
            views.setTextViewText(R.id.widgetMediumProgressText, "")
            views.setTextViewText(R.id.widgetMediumWeekLabel, "")
            views.setTextViewText(R.id.widgetMediumHeaderBadge, "")
        }

        /**
         * Every build colors the views from a palette derived from the single theme color
         * resource. The tomorrow label shares the accent color with the notices, and the tomorrow
         * empty text shares the secondary color with the progress and week texts.
         */
        private fun applyThemeColors(context: Context, views: RemoteViews) {
            val colors = WidgetUtils.resolvePalette(context, listOf(context.getColor(R.color.theme_color)))
            WidgetUtils.applyTextColor(views, colors.primary, R.id.widgetMediumHeaderDate)
            WidgetUtils.applyTextColor(
                views,
                colors.accent,
                R.id.widgetMediumHeaderBadge,
                R.id.widgetMediumStatusText,
                R.id.widgetMediumFooter,
                R.id.widgetMediumTomorrowLabel
            )
            WidgetUtils.applyTextColor(
                views,
                colors.secondary,
                R.id.widgetMediumProgressText,
                R.id.widgetMediumWeekLabel,
                R.id.widgetMediumTomorrowEmptyText
            )
            WidgetUtils.applyTextColor(views, colors.divider, R.id.widgetMediumHeaderWeekday)
            WidgetUtils.applyTextColor(views, colors.tertiary, R.id.widgetMediumHeaderTitle)
        }

        private fun applyTextSizes(views: RemoteViews, scale: Float) {
            // The scale is clamped to 0.75..1.35 before it multiplies the base sizes. A scale of 2
            // gives the date 28 × 1.35 = 37.8sp, and a scale of 0.6 gives 28 × 0.75 = 21sp.
            val safeScale = scale.coerceIn(0.75f, 1.35f)
            views.setTextViewTextSize(R.id.widgetMediumHeaderDate, TypedValue.COMPLEX_UNIT_SP, 28f * safeScale)
            views.setTextViewTextSize(R.id.widgetMediumHeaderTitle, TypedValue.COMPLEX_UNIT_SP, 22f * safeScale)
            views.setTextViewTextSize(R.id.widgetMediumHeaderBadge, TypedValue.COMPLEX_UNIT_SP, 9f * safeScale)
            views.setTextViewTextSize(R.id.widgetMediumHeaderWeekday, TypedValue.COMPLEX_UNIT_SP, 12f * safeScale)
            views.setTextViewTextSize(R.id.widgetMediumProgressText, TypedValue.COMPLEX_UNIT_SP, 9f * safeScale)
            views.setTextViewTextSize(R.id.widgetMediumWeekLabel, TypedValue.COMPLEX_UNIT_SP, 9f * safeScale)
            views.setTextViewTextSize(R.id.widgetMediumStatusText, TypedValue.COMPLEX_UNIT_SP, 10f * safeScale)
            views.setTextViewTextSize(R.id.widgetMediumTomorrowLabel, TypedValue.COMPLEX_UNIT_SP, 10f * safeScale)
            views.setTextViewTextSize(R.id.widgetMediumTomorrowEmptyText, TypedValue.COMPLEX_UNIT_SP, 10f * safeScale)
        }

        /**
         * Entry point for every redraw of one widget. It reads the time once and uses the same
         * Date for building and scheduling, loads the payload, computes the row count, builds the
         * views or falls back, attaches the open-app tap, pushes and schedules.
         */
        fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
            val today = Date()
            val payload = WidgetUtils.loadPayload(context, appWidgetId)
            // The arguments do not depend on a status line: 62, 46, 4 and 1 are passed every time,
            // and the font scale falls back to 1 when there is no payload. The one resulting count
            // limits both today's and tomorrow's lists.
            val visibleCellCount = WidgetSizeUtils.computeCellCount(
                WidgetSizeUtils.getWidgetHeight(context, appWidgetManager, appWidgetId, 120),
                62,
                46,
                4,
                payload?.let { WidgetUtils.resolveFontScale(it, "medium") } ?: 1f,
                1
            )
            // Any Exception from buildViews yields the sync prompt; the steps below run for either
            // result.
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
                NativeTimetable2x4WidgetProvider::class.java,
                appWidgetId,
                payload,
                today
            )
        }
    }
}
