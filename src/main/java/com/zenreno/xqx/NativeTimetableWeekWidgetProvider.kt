/*
 * Draws a home-screen widget that shows one Monday-to-Sunday week of timetable courses as a single
 * rendered bitmap laid over a separately rendered background bitmap. System broadcasts, option
 * changes, restores and the custom refresh action all end in updateWidget, which loads the stored
 * payload, builds RemoteViews, pushes them to AppWidgetManager and schedules the next refresh.
 * bindBackground returns a WeekSurface listing the colors that later contrast checks run against,
 * and needsOverlay uses that surface to decide whether scrims are drawn behind the header and date
 * column. Any exception while building falls back to a hint layout, and a rejected update falls
 * back to a layout with no bitmaps.
 */
package com.zenreno.xqx

import app.timetable.ColorIds
import app.timetable.LayoutIds
import app.timetable.TimeSlot
import app.timetable.TimetableItem
import app.timetable.TimetablePayload
import app.timetable.ViewIds
import app.timetable.WidgetSizeUtils
import app.timetable.WidgetUtils

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.net.Uri
import android.os.Bundle
import android.os.StrictMode
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import android.view.View
import android.widget.RemoteViews

import java.net.URL
import java.util.Calendar
import java.util.Date
import java.util.Locale

import kotlin.math.max
import kotlin.math.min

/**
 * Holds no state of its own; every lifecycle callback forwards its widget ids to the companion's
 * updateWidget or to WidgetUtils, so every instance behaves the same.
 */
class NativeTimetableWeekWidgetProvider : AppWidgetProvider() {

    /**
     * Redraws each requested id independently, so one id's failure to build is handled inside
     * updateWidget and does not stop the others.
     */
    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
    ) {
        appWidgetIds.forEach { appWidgetId ->
            updateWidget(context, appWidgetManager, appWidgetId)
        }
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle,
    ) {
        super.onAppWidgetOptionsChanged(
            context,
            appWidgetManager,
            appWidgetId,
            newOptions,
        )
        // Redraws only when saveWidgetOptions returns true, so option bundles it reports false for
        // cause no new render.
        if (WidgetSizeUtils.saveWidgetOptions(context, appWidgetId, newOptions)) {
            updateWidget(context, appWidgetManager, appWidgetId)
        }
    }

    override fun onDeleted(
        context: Context,
        appWidgetIds: IntArray,
    ) {
        // Scheduled refreshes are cancelled before the stored data is removed, and super runs
        // last.
        WidgetUtils.cancelScheduledUpdates(
            context,
            NativeTimetableWeekWidgetProvider::class.java,
            appWidgetIds,
        )
        WidgetUtils.removeWidgetData(context, appWidgetIds)
        super.onDeleted(context, appWidgetIds)
    }

    override fun onRestored(
        context: Context,
        oldWidgetIds: IntArray,
        newWidgetIds: IntArray,
    ) {
        // Migration runs before the redraw loop, so the updates below, which load payloads by the
        // new ids, run after the stored data has been moved.
        WidgetUtils.migrateWidgetIds(context, oldWidgetIds, newWidgetIds)
        super.onRestored(context, oldWidgetIds, newWidgetIds)
        val appWidgetManager =
            AppWidgetManager.getInstance(context)
        newWidgetIds.forEach { widgetId ->
            updateWidget(context, appWidgetManager, widgetId)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            // Date, time, timezone and locale changes all alter which week, which day is
            // highlighted or which labels are drawn, so they trigger the same redraw as the app's
            // own refresh action, whose name is built from the package name.
            Intent.ACTION_DATE_CHANGED,
            Intent.ACTION_TIME_CHANGED,
            Intent.ACTION_TIMEZONE_CHANGED,
            Intent.ACTION_LOCALE_CHANGED,
            context.packageName + ".xqx.widgets.action.REFRESH_TIMETABLE_WIDGET",
            -> {
                val appWidgetManager =
                    AppWidgetManager.getInstance(context)
                // resolveTargetWidgetIds picks the ids from the intent; every other action,
                // including the standard widget update broadcast, goes to super, which dispatches
                // to onUpdate and the other callbacks.
                WidgetUtils.resolveTargetWidgetIds(
                    context,
                    NativeTimetableWeekWidgetProvider::class.java,
                    intent,
                ).forEach { appWidgetId ->
                    updateWidget(context, appWidgetManager, appWidgetId)
                }
            }

            else -> super.onReceive(context, intent)
        }
    }

    /**
     * All rendering helpers live here so that updateWidget can be called without a provider
     * instance.
     */
    companion object {
        /**
         * Shared scrim color, used for the status text background, the header and date-column
         * strips, and the inner frame on course cards whose text would be hard to read.
         */
        private val scrimColor = Color.parseColor("#99000000")

        /**
         * backgroundColors are the colors that text and card colors are checked against, not
         * necessarily what is painted: for images it is black and white together, since the image
         * pixels are not analysed, and isImage forces scrims through needsOverlay.
         */
        private data class WeekSurface(
            val backgroundColors: List<Int>,
            val isImage: Boolean = false,
        )

        /**
         * Single entry point for a redraw; it reads the payload, renders, pushes the views and
         * always schedules the next refresh, even when rendering or the update failed.
         */
        fun updateWidget(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetId: Int,
        ) {
            // One instant is captured and passed to rendering and to scheduleNextUpdate, so both
            // agree on the current day and week.
            val today = Date()
            val payload = WidgetUtils.loadPayload(context, appWidgetId)

            // Any exception while building, including from image decoding or bitmap allocation, is
            // replaced by the sync-hint layout rather than leaving the widget stale.
            val views = try {
                buildWidgetViews(context, payload, today)
            } catch (e: Exception) {
                buildErrorViews(context)
            }

            // The open-app click target is set on the root background here for both the normal and
            // the error views.
            views.setOnClickPendingIntent(
                android.R.id.background,
                WidgetUtils.openAppPendingIntent(context),
            )

            // If the manager rejects the views with IllegalArgumentException, buildFallbackViews
            // sends a layout that carries no bitmaps and sets its own click intent.
            try {
                appWidgetManager.updateAppWidget(appWidgetId, views)
            } catch (e: IllegalArgumentException) {
                appWidgetManager.updateAppWidget(appWidgetId, buildFallbackViews(context))
            }

            WidgetUtils.scheduleNextUpdate(
                context,
                NativeTimetableWeekWidgetProvider::class.java,
                appWidgetId,
                payload,
                today,
            )
        }

        /**
         * Fills a fresh RemoteViews in stages: reset, then either the no-payload hint, the
         * semester status message, or background, grid and an optional empty-week message; each
         * early return leaves the rest at resetViews defaults.
         */
        private fun buildWidgetViews(
            context: Context,
            payload: TimetablePayload?,
            today: Date,
        ): RemoteViews {
            val views = RemoteViews(context.packageName, LayoutIds.weekWidget)
            // A new RemoteViews carries only what is set on it, so resetViews establishes the
            // default visibility of every view this function may toggle.
            resetViews(views)

            // No stored payload: hide the content area and show the sync hint colored against the
            // resource background color.
            if (payload == null) {
                WidgetUtils.bindOpenAppClick(context, views, ViewIds.backgroundImage)
                bindTitleColor(context, views, listOf(context.getColor(ColorIds.widgetBackground)))
                views.setTextViewText(
                    ViewIds.syncHint,
                    WidgetUtils.localizedString(context, "openAppToSync"),
                )
                views.setViewVisibility(ViewIds.syncHint, View.VISIBLE)
                views.setViewVisibility(ViewIds.content, View.GONE)
                return views
            }

            // The background is bound before the semester check, so the status messages below
            // still appear over the chosen background.
            val backgroundSurface = bindBackground(context, views, payload)
            bindHeaderColor(views, payload, backgroundSurface)
            val weekDates = getWeekDates(today)

            // Outside the semester the grid is not drawn and weekGrid stays cleared by resetViews;
            // the inner check picks which message, with not-started taking priority.
            if (!WidgetUtils.hasSemesterStarted(payload.semesterStartDate, today) ||
                WidgetUtils.hasSemesterEnded(payload.semesterStartDate, payload.maxWeek, today)
            ) {
                views.setTextViewText(
                    ViewIds.statusText,
                    if (!WidgetUtils.hasSemesterStarted(payload.semesterStartDate, today)) {
                        WidgetUtils.localizedString(context, "semesterNotStarted")
                    } else {
                        WidgetUtils.localizedString(context, "semesterEnded")
                    },
                )
                views.setViewVisibility(ViewIds.statusText, View.VISIBLE)
                return views
            }

            // The grid is drawn even for an empty week, so the headers and period labels stay
            // visible under the status message.
            bindGridBitmap(views, context, payload, backgroundSurface, weekDates, today)

            // Sums course counts over all seven dates; zero means no course this week and the
            // status text is shown on top of the grid.
            if (weekDates.sumOf { WidgetUtils.coursesOn(payload, it).size } == 0) {
                views.setTextViewText(
                    ViewIds.statusText,
                    WidgetUtils.localizedString(context, "noCourseThisWeek"),
                )
                views.setViewVisibility(ViewIds.statusText, View.VISIBLE)
            }

            return views
        }

        /**
         * Courses are fetched once per date so that row counting and drawing use the same lists in
         * the same Monday-first order.
         */
        private fun bindGridBitmap(
            views: RemoteViews,
            context: Context,
            payload: TimetablePayload,
            backgroundSurface: WeekSurface,
            weekDates: List<Date>,
            today: Date,
        ) {
            val itemsByDay = weekDates.map { date ->
                WidgetUtils.coursesOn(payload, date)
            }
            // Row count depends on the courses as well as the configured slots, so it must be
            // computed from itemsByDay before rendering.
            val periodRows = buildPeriodRows(payload, itemsByDay)
            val bitmap = renderWeekBitmap(
                context = context,
                payload = payload,
                surface = backgroundSurface,
                weekDates = weekDates,
                today = today,
                periodRows = periodRows,
                itemsByDay = itemsByDay,
            )

            views.setImageViewBitmap(ViewIds.weekGrid, bitmap)
        }

        /**
         * Renders the background bitmap and returns the matching WeekSurface; the surface starts
         * as the resource fallback color and each branch replaces it only when its own colors are
         * in use.
         */
        private fun bindBackground(
            context: Context,
            views: RemoteViews,
            payload: TimetablePayload,
        ): WeekSurface {
            // Alpha is clamped to 0..1 here, before it reaches the blend, gradient and image
            // helpers.
            val backgroundAlpha =
                payload.tableBackgroundAlpha.coerceIn(0f, 1f)
            val cornerRadius = WidgetUtils.getCornerRadius(payload)
            val fallbackColor = context.getColor(ColorIds.widgetBackground)

            var surface = WeekSurface(listOf(fallbackColor))
            // Unknown background types and unparseable custom colors both end with a solid
            // fallback bitmap and the default surface.
            val bitmap = when (payload.tableBackgroundType) {
                "image" -> {
                    // let and run are inline, so the return inside the image branch leaves
                    // bindBackground directly after setting the image and its visibility; the
                    // shared binding below runs only for the other outcomes.
                    loadImageBitmap(context, payload.tableBackgroundImage)?.let { imageSource ->
                        surface = WeekSurface(listOf(Color.BLACK, Color.WHITE), isImage = true)
                        drawImageBackground(
                            source = imageSource,
                            alpha = backgroundAlpha,
                            cornerRadius = cornerRadius,
                            fallbackColor = fallbackColor,
                            width = 720,
                            height = 720,
                        ).also {
                            views.setImageViewBitmap(ViewIds.backgroundImage, it)
                            views.setViewVisibility(ViewIds.backgroundImage, View.VISIBLE)
                        }
                        // Returns the image surface with black and white as its contrast colors,
                        // which later makes needsOverlay answer true.
                        return surface
                    } ?: run {
                        // Unreadable image: fall back to the gradient preset
                        surface = WeekSurface(
                            buildGradientList(
                                payload.gradientPreset,
                                backgroundAlpha,
                                fallbackColor,
                            ),
                        )
                        renderGradientBitmap(
                            payload.gradientPreset,
                            backgroundAlpha,
                            cornerRadius,
                            fallbackColor,
                            720,
                            720,
                        )
                    }
                }

                "gradient" -> {
                    // The surface holds the palette colors pre-blended onto the fallback color,
                    // approximating what the translucent gradient looks like once drawn over it.
                    surface = WeekSurface(
                        buildGradientList(
                            payload.gradientPreset,
                            backgroundAlpha,
                            fallbackColor,
                        ),
                    )
                    renderGradientBitmap(
                        payload.gradientPreset,
                        backgroundAlpha,
                        cornerRadius,
                        fallbackColor,
                        720,
                        720,
                    )
                }

                "color" -> {
                    // A custom color that fails to parse leaves the surface at the fallback color,
                    // matching the bitmap that is drawn in that case.
                    val customColor = WidgetUtils.parseColorOrNull(payload.tableBackgroundColor)
                    if (customColor != null) {
                        // blendColor combines the fallback and custom colors by backgroundAlpha;
                        // that single blended color is both painted and used for contrast checks,
                        // so the two stay consistent.
                        val previewColor =
                            WidgetUtils.blendColor(fallbackColor, customColor, backgroundAlpha)
                        surface = WeekSurface(listOf(previewColor))
                        renderSolidBitmap(previewColor, cornerRadius, 720, 720)
                    } else {
                        renderSolidBitmap(fallbackColor, cornerRadius, 720, 720)
                    }
                }

                else -> renderSolidBitmap(fallbackColor, cornerRadius, 720, 720)
            }
            // Reached by the gradient, color and default branches and by the image branch when the
            // image could not be loaded.
            views.setImageViewBitmap(ViewIds.backgroundImage, bitmap)
            views.setViewVisibility(ViewIds.backgroundImage, View.VISIBLE)
            return surface
        }

        /**
         * Colors the status text: on scrim surfaces it is white over the scrim, otherwise the
         * payload header color, or the course text color if the header color does not parse, is
         * adjusted by pickReadableColor against the surface colors.
         */
        private fun bindHeaderColor(
            views: RemoteViews,
            payload: TimetablePayload,
            surface: WeekSurface,
        ) {
            if (needsOverlay(surface)) {
                views.setTextColor(ViewIds.statusText, Color.WHITE)
                views.setInt(ViewIds.statusText, "setBackgroundColor", scrimColor)
                return
            }
            // Both parses may fail, in which case null reaches pickReadableColor, and the choice
            // is left to that helper.
            val headerColor = WidgetUtils.parseColorOrNull(payload.headerTextColor)
                ?: WidgetUtils.parseColorOrNull(payload.courseTextColor)
            views.setTextColor(
                ViewIds.statusText,
                WidgetUtils.pickReadableColor(headerColor, surface.backgroundColors),
            )
        }

        /**
         * Colors the sync hint from the hint-text resource, adjusted for the given backgrounds;
         * used by the no-payload, error and fallback layouts.
         */
        private fun bindTitleColor(
            context: Context,
            views: RemoteViews,
            backgroundColors: List<Int>,
        ) {
            val accentColor = context.getColor(ColorIds.hintText)
            views.setTextColor(
                ViewIds.syncHint,
                WidgetUtils.pickReadableColor(accentColor, backgroundColors),
            )
        }

        /**
         * Returns one entry per grid row: the configured slot for that index, or null where
         * courses reach past the configured slots.
         */
        private fun buildPeriodRows(
            payload: TimetablePayload,
            itemsByDay: List<List<TimetableItem>>,
        ): List<TimeSlot?> {
            // Each course occupies rows slot until slot plus span, with span treated as at least
            // 1; e.g. slot 9 with span 2 needs 11 rows.
            val maxSlotFromItems = itemsByDay
                .flatten()
                .maxOfOrNull { item -> item.slot + max(item.span, 1) }
                ?: 0
            // With 10 configured slots and the course above, periodCount is 11 and row index 10
            // maps to null, which is drawn with a number but no times; no courses and no slots
            // give an empty list.
            val periodCount = max(payload.timeSlots.size, maxSlotFromItems)
            return List(periodCount) { index ->
                payload.timeSlots.getOrNull(index) as TimeSlot?
            }
        }

        /**
         * Draws the whole week grid into one square bitmap: optional scrims, month and day
         * headers, period labels, one separator line and the course cards, all in a 720x720
         * coordinate space scaled to the bitmap size.
         */
        private fun renderWeekBitmap(
            context: Context,
            payload: TimetablePayload,
            surface: WeekSurface,
            weekDates: List<Date>,
            today: Date,
            periodRows: List<TimeSlot?>,
            itemsByDay: List<List<TimetableItem>>,
        ): Bitmap {
            // System display density, not the widget context's, sets the output resolution.
            val density = Resources.getSystem().displayMetrics.density
            // 292 units times density, clamped to 720..1080 pixels; density 3 gives 876 (scale
            // about 1.22), while density 2 gives 584 and is raised to 720.
            val sourceSize = (292f * density).toInt().coerceIn(720, 1080)
            val bitmap = Bitmap.createBitmap(sourceSize, sourceSize, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            // Everything below is drawn in a 720x720 coordinate space
            canvas.scale(sourceSize / 720f, sourceSize / 720f)
            // Layout constants are in 720-space units: a 50-wide label column on the left and a
            // 46-high header strip on top.
            val dateColumnWidth = 50f
            val headerHeight = 46f
            // Seven equal columns: (720 - 50) / 7 is about 95.7 units each.
            val columnWidth = (720f - dateColumnWidth) / 7f
            // Rows share the 674 units below the header; 10 rows give 67.4 each. The 1f for an
            // empty list avoids a division by zero, and no rows or cards are drawn in that case.
            val rowHeight = if (periodRows.isEmpty()) 1f else (720f - headerHeight) / periodRows.size
            // Scrims cover only the header strip and the date column, where the labels are drawn;
            // the day columns below the header stay uncovered.
            val readableBackgrounds = if (needsOverlay(surface)) {
                 canvas.drawRect(
                     0f,
                     0f,
                     720f,
                     headerHeight,
                     Paint(Paint.ANTI_ALIAS_FLAG).apply { color = scrimColor },
                 )
                 canvas.drawRect(
                     0f,
                     headerHeight,
                     dateColumnWidth,
                     720f,
                     Paint(Paint.ANTI_ALIAS_FLAG).apply { color = scrimColor },
                 )
                // Surface colors are replaced by their scrim-composited versions, so every text
                // color chosen below is judged against the darkened strips it is drawn on.
                surface.backgroundColors.map { background ->
                    WidgetUtils.compositeColor(scrimColor, background)
                }
            } else {
                surface.backgroundColors
            }

            // Each resource color is adjusted against the same readableBackgrounds; borderColor
            // only needs a 1.5 contrast ratio, below the level used for text.
            val primaryText = WidgetUtils.pickReadableColor(
                context.getColor(ColorIds.primaryText),
                readableBackgrounds,
            )
            val secondaryText = WidgetUtils.pickReadableColor(
                context.getColor(ColorIds.secondaryText),
                readableBackgrounds,
            )
            val borderColor = WidgetUtils.pickColorWithMinRatio(
                context.getColor(ColorIds.gridLine),
                readableBackgrounds,
                1.5,
            )
            // Highlight color for today's weekday label, used only when the payload supplies no
            // visible header color.
            val todayColor = Color.parseColor("#FFDE5547")
            // Header color wins, then course color; each must parse and have nonzero alpha, so a
            // fully transparent setting counts as unset and the resource secondary color is used.
            val headerTextPreference = (
                WidgetUtils
                    .parseColorOrNull(payload.headerTextColor)?.takeIf { Color.alpha(it) > 0 }
                    ?: WidgetUtils.parseColorOrNull(payload.courseTextColor)
                )?.takeIf { Color.alpha(it) > 0 }
            // Font scale for the week view; every text size in the header and label column is
            // multiplied by it.
            val weekTextSize = WidgetUtils.resolveFontScale(payload, "week")

            val headerPaint = TextPaint(
                Paint.ANTI_ALIAS_FLAG or
                    Paint.LINEAR_TEXT_FLAG or
                    Paint.SUBPIXEL_TEXT_FLAG,
            ).apply {
                color = WidgetUtils.pickReadableColor(
                    headerTextPreference ?: secondaryText,
                    readableBackgrounds,
                )
                textAlign = Paint.Align.CENTER
            }
            // Month labels come from the Monday of the week, so a week spanning two months shows
            // the month in which it starts.
            val calendar = Calendar.getInstance().apply {
                time = weekDates.first()
            }
            // The month number is drawn bold at 19 units and the month name below it at 18;
            // headerPaint is shared and mutated, so size and bold are set before every draw.
            headerPaint.textSize = 19f * weekTextSize
            headerPaint.isFakeBoldText = true
            canvas.drawText(
                (calendar.get(Calendar.MONTH) + 1).toString(),
                dateColumnWidth / 2f,
                18f,
                headerPaint,
            )
            headerPaint.textSize = 18f * weekTextSize
            headerPaint.isFakeBoldText = false
            canvas.drawText(
                getMonthName(context, calendar.get(Calendar.MONTH)),
                dateColumnWidth / 2f,
                33f,
                headerPaint,
            )

            // Index 0 is Monday because getWeekDates starts on Monday, which matches the order of
            // getWeekdayName; column centers are 50 + i*95.7 + 47.9.
            weekDates.forEachIndexed { index, date ->
                val columnCenter = dateColumnWidth + (index * columnWidth) + columnWidth / 2f
                val dateCalendar = Calendar.getInstance().apply { time = date }
                val isToday = isSameDay(date, today)
                // Color is recomputed for each day because only today's label may use todayColor,
                // and today's label is also bold.
                headerPaint.color = WidgetUtils.pickReadableColor(
                    headerTextPreference ?: if (isToday) todayColor else secondaryText,
                    readableBackgrounds,
                )
                headerPaint.textSize = 18f * weekTextSize
                headerPaint.isFakeBoldText = isToday
                canvas.drawText(
                    getWeekdayName(context, index),
                    columnCenter,
                    17f,
                    headerPaint,
                )
                headerPaint.textSize = 20f * weekTextSize
                canvas.drawText(
                    dateCalendar.get(Calendar.DAY_OF_MONTH).toString(),
                    columnCenter,
                    35f,
                    headerPaint,
                )
            }

            val gridPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = borderColor
                strokeWidth = 0.5f
            }
            // The single separator sits half a stroke above the header bottom, so the 0.5-wide
            // line stays inside the header strip.
            canvas.drawLine(0f, headerHeight - 0.5f, 720f, headerHeight - 0.5f, gridPaint)

            // Every property of the shared headerPaint is reset here because the day loop above
            // left it with the last day's color, size and bold state.
            periodRows.forEachIndexed { index, slot ->
                val rowTop = headerHeight + (index * rowHeight)
                val rowCenter = rowTop + rowHeight / 2f
                headerPaint.color = WidgetUtils.pickReadableColor(
                    headerTextPreference ?: secondaryText,
                    readableBackgrounds,
                )
                headerPaint.textAlign = Paint.Align.CENTER
                headerPaint.isFakeBoldText = false
                // Fewer rows leave taller rows, so larger labels fit: up to 6 rows use 24, up to 8
                // use 22, more use 20, times the week scale.
                headerPaint.textSize = (
                    when {
                        periodRows.size <= 6 -> 24f
                        periodRows.size <= 8 -> 22f
                        else -> 20f
                    }
                ) * weekTextSize
                canvas.drawText(
                    (index + 1).toString(),
                    dateColumnWidth / 2f,
                    rowCenter - 12f,
                    headerPaint,
                )
                // Times are drawn only for rows with a configured slot that has a non-blank start
                // or end; rows added for overflowing courses show just their number.
                if (slot != null && (slot.start.isNotBlank() || slot.end.isNotBlank())) {
                    headerPaint.textSize = (
                        when {
                            periodRows.size <= 6 -> 15f
                            periodRows.size <= 8 -> 14f
                            else -> 13f
                        }
                    ) * weekTextSize
                    canvas.drawText(
                        slot.start,
                        dateColumnWidth / 2f,
                        rowCenter + 5f,
                        headerPaint,
                    )
                    canvas.drawText(
                        slot.end,
                        dateColumnWidth / 2f,
                        rowCenter + 19f,
                        headerPaint,
                    )
                }
            }

            val itemPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG).apply {
                style = Paint.Style.FILL
            }
            // Courses on slots outside the row range are dropped; sorting by slot then name sets
            // the paint order, so where cards overlap a later one covers an earlier one.
            itemsByDay.forEachIndexed { dayIndex, dayItems ->
                dayItems
                    .filter { item -> item.slot in periodRows.indices }
                    .sortedWith(compareBy<TimetableItem> { item -> item.slot }.thenBy { item -> item.name })
                    .forEach { item ->
                        val spanLength = max(item.span, 1)
                        // Cards are inset 1 unit from the column and row edges, leaving a 2-unit
                        // gap between neighbours.
                        val left = dateColumnWidth + dayIndex * columnWidth + 1f
                        val top = headerHeight + item.slot * rowHeight + 1f
                        val right = dateColumnWidth + (dayIndex + 1) * columnWidth - 1f
                        // Spans are clamped to the last row; e.g. slot 8 with span 4 in a 10-row
                        // grid ends at row 10 instead of 12.
                        val bottom =
                            headerHeight + min(item.slot + spanLength, periodRows.size) * rowHeight - 1f
                        // Skips a card with no height after the insets; return@forEach only moves
                        // to the next course.
                        if (bottom <= top) return@forEach

                        // Courses whose color does not parse are drawn in a fixed default color.
                        val courseColor = WidgetUtils.parseColorOrNull(item.color) ?: Color.parseColor("#1677FF")
                        val appliedAlpha =
                            payload.courseItemAlpha.coerceIn(0f, 1f)
                        // Card backgrounds are the course color at the item alpha composited over
                        // each surface color, so text is judged against the card as it will look
                        // on this background.
                        val itemBackgrounds = buildCardBackgrounds(courseColor, appliedAlpha, surface)
                        // headerTextPreference may be null, leaving the first choice to
                        // pickReadableColor.
                        var textColor =
                            WidgetUtils.pickReadableColor(headerTextPreference, itemBackgrounds)
                        // Text that stays unreadable on the card gets white text on a scrim
                        val clearItemNeedsScrim =
                            WidgetUtils.contrastRatio(textColor, itemBackgrounds) < 4.5
                        // If the chosen color still falls below 4.5 contrast, white text is picked
                        // against the card colors with the scrim composited over them, matching
                        // the inner frame drawn below.
                        if (clearItemNeedsScrim) {
                            textColor = WidgetUtils.pickReadableColor(
                                Color.WHITE,
                                itemBackgrounds.map { itemColor ->
                                    WidgetUtils.compositeColor(scrimColor, itemColor)
                                },
                            )
                        }
                        // The item alpha replaces any alpha the course color had.
                        itemPaint.color = courseColor.withAlpha(appliedAlpha)
                        // Corner radii are density times a constant inside the already scaled
                        // canvas, so they grow with both density and bitmap scale.
                        val cornerRadius = 3f * density
                        canvas.drawRoundRect(RectF(left, top, right, bottom), cornerRadius, cornerRadius, itemPaint)
                        // The scrim frame is inset 3 horizontally and 2 vertically, leaving a rim
                        // of course color visible around it.
                        if (clearItemNeedsScrim) {
                            itemPaint.color = scrimColor
                            val innerRadius = 2f * density
                            val readableFrame = RectF(left + 3f, top + 2f, right - 3f, bottom - 2f)
                            canvas.drawRoundRect(
                                readableFrame,
                                innerRadius,
                                innerRadius,
                                itemPaint,
                            )
                        }

                        // Text gets 6 units of horizontal and 5 of vertical padding inside the
                        // card; drawCourseText returns early when this leaves no room.
                        val paddingRect = RectF(left + 6f, top + 5f, right - 6f, bottom - 5f)
                        drawCourseText(
                            canvas = canvas,
                            title = item.name,
                            room = item.room,
                            rect = paddingRect,
                            color = textColor,
                            fallbackColor = primaryText,
                            textScale = payload.itemTextSize * weekTextSize,
                        )
                    }
            }

            return bitmap
        }

        /**
         * Lays out the title over the room inside rect, splitting the available lines between
         * them, centring the block vertically and clipping it to the rect.
         */
        private fun drawCourseText(
            canvas: Canvas,
            title: String,
            room: String,
            rect: RectF,
            color: Int,
            fallbackColor: Int,
            textScale: Float,
        ) {
            // Nothing is drawn when both texts are blank or the rect has no area; width is
            // truncated to whole units because StaticLayout takes an Int width.
            if (title.isBlank() && room.isBlank()) return
            val width = rect.width().toInt()
            val height = rect.height()
            if (width <= 0 || height <= 0f) return

            // Payload scale is clamped to 0.75..1.35, so text ranges from 10.5 to about 18.9
            // units.
            val textSize =
                textScale.coerceIn(0.75f, 1.35f) * 14f
            // Lines that fit, at 1.16 times the text size, clamped to 1..5; e.g. a 57.4-high
            // one-row card with size 14 fits 3 lines, a two-row card is capped at 5.
            val maxLines =
                (height / (textSize * 1.16f)).toInt().coerceIn(1, 5)
            // The room gets up to 2 lines and only when at least 2 lines fit, so the title always
            // keeps one; 3 lines give room 2 and title 1, 5 lines give room 2 and title 3.
            val roomLines = if (room.isNotBlank() && maxLines >= 2) {
                min(2, maxLines - 1)
            } else {
                0
            }
            // The title is capped at 3 lines, so with 5 available and a blank room only 3 are
            // used.
            val titleLines = min(3, maxLines - roomLines).coerceAtLeast(1)
            val paint = TextPaint(
                Paint.ANTI_ALIAS_FLAG or
                    Paint.LINEAR_TEXT_FLAG or
                    Paint.SUBPIXEL_TEXT_FLAG,
            ).apply {
                // A fully transparent chosen color is replaced by fallbackColor so the text cannot
                // vanish.
                this.color = if (Color.alpha(color) == 0) {
                    fallbackColor
                } else {
                    color
                }
                this.textSize = textSize
                isFakeBoldText = true
            }
            // Title and room share one bold paint, so they differ only in their line limits.
            val titleLayout = buildStaticLayout(
                text = title,
                paint = paint,
                width = width,
                maxLines = titleLines,
            )
            val roomLayout = if (roomLines > 0) {
                buildStaticLayout(
                    text = room,
                    paint = paint,
                    width = width,
                    maxLines = roomLines,
                )
            } else {
                null
            }
            // Vertical centring uses the laid-out heights; if the text is taller than the rect the
            // offset is clamped to 0 and the clip cuts the bottom.
            val contentHeight = titleLayout.height + (roomLayout?.height ?: 0)
            canvas.save()
            canvas.clipRect(rect)
            // save and restore bracket the clip and both translations, so later cards draw in
            // unshifted coordinates.
            canvas.translate(
                rect.left,
                rect.top + ((height - contentHeight) / 2f).atLeast(0f),
            )
            titleLayout.draw(canvas)
            if (roomLayout != null) {
                canvas.translate(0f, titleLayout.height.toFloat())
                roomLayout.draw(canvas)
            }
            canvas.restore()
        }

        /**
         * Builds a left-aligned layout at the given width with no extra line spacing or font
         * padding, cut to maxLines with an end ellipsis.
         */
        private fun buildStaticLayout(
            text: String,
            paint: TextPaint,
            width: Int,
            maxLines: Int,
        ): StaticLayout {
            return StaticLayout.Builder
                .obtain(text, 0, text.length, paint, width)
                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                .setLineSpacing(0f, 1f)
                .setIncludePad(false)
                .setEllipsize(TextUtils.TruncateAt.END)
                .setMaxLines(maxLines)
                .build()
        }

        /**
         * Gives the colors a gradient background looks like: each palette color at backgroundAlpha
         * composited over backgroundColor, used only for contrast checks.
         */
        private fun buildGradientList(
            preset: String,
            backgroundAlpha: Float,
            backgroundColor: Int,
        ): List<Int> {
            return resolvePalette(preset).map { color ->
                WidgetUtils.compositeColor(
                    color.withAlpha(backgroundAlpha),
                    backgroundColor,
                )
            }
        }

        /**
         * Gives the card color as it appears on each surface color, one result per entry of
         * surface.backgroundColors.
         */
        private fun buildCardBackgrounds(
            color: Int,
            alpha: Float,
            surface: WeekSurface,
        ): List<Int> {
            val cardColor = color.withAlpha(alpha)
            return surface.backgroundColors.map { background ->
                WidgetUtils.compositeColor(cardColor, background)
            }
        }

        /**
         * Blank presets use the default branch, as do unknown names; entries that fail to parse
         * are dropped and an all-failed palette becomes white.
         */
        private fun resolvePalette(preset: String): List<Int> {
            return when (preset.ifBlank { "default" }) {
                "sky-ocean" -> listOf("#7CF7FF", "#4B73FF")
                "fresh-green" -> listOf("#8FFF85", "#39A0FF")
                "crimson-sunset" -> listOf("#FF896D", "#D02020")
                "purple-dream" -> listOf("#A531DC", "#4300B1")
                "violet-night" -> listOf("#8A88FB", "#D079EE")
                "pink-cherry" -> listOf("#FFED46", "#FF7EC7")
                "golden-sun" -> listOf("#FFD439", "#FF7A00")
                "deep-blue" -> listOf("#3793FF", "#0017E4")
                else -> listOf("#E3F2FD", "#F0F4FF", "#FAFBFF", "#F5F9FF")
            }
                .mapNotNull { value -> WidgetUtils.parseColorOrNull(value) }
                .ifEmpty { listOf(Color.WHITE) }
        }

        /**
         * Draws a solid rounded fallback fill and then the palette gradient at backgroundAlpha on
         * top of it, so a translucent gradient shows the fallback color through it.
         */
        private fun renderGradientBitmap(
            preset: String,
            backgroundAlpha: Float,
            cornerRadius: Float,
            fallbackColor: Int,
            width: Int,
            height: Int,
        ): Bitmap {
            val colors = resolvePalette(preset)
                .map { color -> color.withAlpha(backgroundAlpha) }
                .toIntArray()
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            // Radius is the payload corner radius times density, scaled by width / 720, which is 1
            // at the 720 width used here; e.g. density 2.75 and radius 16 give 44 pixels, while a
            // negative radius becomes 0.
            val radius = Resources.getSystem().displayMetrics.density * cornerRadius.atLeast(0f) * (width / 720f)
            val rect = RectF(0f, 0f, width.toFloat(), height.toFloat())
            val solidPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = fallbackColor
                style = Paint.Style.FILL
            }
            canvas.drawRoundRect(rect, radius, radius, solidPaint)
            val gradientPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                // The gradient runs diagonally from the top-left to the bottom-right corner; null
                // positions spread the colors evenly and CLAMP holds the end colors past the ends.
                shader = LinearGradient(
                    0f,
                    0f,
                    width.toFloat(),
                    height.toFloat(),
                    colors,
                    null,
                    Shader.TileMode.CLAMP,
                )
            }
            canvas.drawRoundRect(rect, radius, radius, gradientPaint)
            return bitmap
        }

        /**
         * Draws one rounded rectangle of the given color, with the same radius rule as the
         * gradient bitmap.
         */
        private fun renderSolidBitmap(
            color: Int,
            cornerRadius: Float,
            width: Int,
            height: Int,
        ): Bitmap {
            val density = Resources.getSystem().displayMetrics.density
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.FILL
                this.color = color
            }
            val radius = density * cornerRadius.atLeast(0f) * (width / 720f)
            canvas.drawRoundRect(RectF(0f, 0f, width.toFloat(), height.toFloat()), radius, radius, paint)
            return bitmap
        }

        /**
         * Draws the fallback fill, then the source image center-cropped into width by height with
         * the given alpha, both clipped to the same rounded rectangle.
         */
        private fun drawImageBackground(
            source: Bitmap,
            alpha: Float,
            cornerRadius: Float,
            fallbackColor: Int,
            width: Int,
            height: Int,
        ): Bitmap {
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            val density = Resources.getSystem().displayMetrics.density
            val radius = density * cornerRadius.atLeast(0f) * (width / 720f)
            val rect = RectF(0f, 0f, width.toFloat(), height.toFloat())
            canvas.drawRoundRect(rect, radius, radius, Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = fallbackColor
                style = Paint.Style.FILL
            })
            // The larger of the two scale factors makes the image cover the target on both axes,
            // and the translation centres the overflow; a 1080x1920 source scales by 0.667 to
            // 720x1280 and is shifted up by 280.
            val shader = BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
            // Center-crop the source image into the target size
            val scale = max(
                width / source.width.toFloat(),
                height / source.height.toFloat(),
            )
            val matrix = Matrix().apply {
                setScale(scale, scale)
                postTranslate(
                    (width - source.width * scale) / 2f,
                    (height - source.height * scale) / 2f,
                )
            }
            shader.setLocalMatrix(matrix)
            canvas.drawRoundRect(rect, radius, radius, Paint(Paint.ANTI_ALIAS_FLAG).apply {
                this.shader = shader
                // Alpha is clamped and applied to the paint, so a partly transparent image shows
                // the fallback fill underneath.
                this.alpha = (255 * alpha.coerceIn(0f, 1f)).toInt()
            })
            return bitmap
        }

        /**
         * Decodes the background image from a plain path, a file or content URI, or an http(s)
         * URL; a blank source gives null, and any other scheme is also tried through the content
         * resolver.
         */
        private fun loadImageBitmap(context: Context, source: String): Bitmap? {
            if (source.isBlank()) return null
            val value = source.trim()
            try {
                val uri = Uri.parse(value)
                // The scheme is lowercased with Locale.ROOT so the match does not depend on the
                // device locale; a value with no scheme is treated as a file path as given.
                return when (uri.scheme?.lowercase(Locale.ROOT)) {
                    null, "" -> BitmapFactory.decodeFile(value)
                    "file" -> BitmapFactory.decodeFile(uri.path)
                    "content" -> context.contentResolver
                        .openInputStream(uri)
                        ?.use(BitmapFactory::decodeStream)
                    "http", "https" -> downloadBitmap(value)
                    else -> context.contentResolver
                        .openInputStream(uri)
                        ?.use(BitmapFactory::decodeStream)
                }
            } catch (e: Exception) {
                return try {
                    BitmapFactory.decodeFile(value.removePrefix("file://"))
                } catch (e: Exception) {
                    null
                }
            }
        }

        /**
         * Fetches and decodes an image from a URL, returning null on any exception; the caller's
         * StrictMode thread policy is saved first and restored in finally on every outcome.
         */
        private fun downloadBitmap(source: String): Bitmap? {
            val previous = StrictMode.getThreadPolicy()
            return try {
                // Widget updates may run on the main thread, so network access is allowed temporarily
                StrictMode.setThreadPolicy(
                    StrictMode.ThreadPolicy.Builder(previous)
                        .permitNetwork()
                        .build(),
                )
                // Connect and read timeouts are 2500 ms each.
                val connection = URL(source).openConnection()
                connection.connectTimeout = 2500
                connection.readTimeout = 2500
                connection.getInputStream().use(BitmapFactory::decodeStream)
            } catch (e: Exception) {
                null
            } finally {
                StrictMode.setThreadPolicy(previous)
            }
        }

        /**
         * Returns seven dates at local midnight, Monday through Sunday, for the week containing
         * today.
         */
        private fun getWeekDates(today: Date): List<Date> {
            val calendar = Calendar.getInstance().apply { time = today }
            // Calendar numbers Sunday as 1 and Monday as 2, so 2 - day steps back to Monday:
            // Tuesday (3) gives -1 and Saturday (7) gives -5; Sunday would give +1, hence its own
            // case of -6.
            val day = calendar.get(Calendar.DAY_OF_WEEK)
            // Weeks start on Monday
            val offset = when (day) {
                Calendar.SUNDAY -> -6
                Calendar.MONDAY -> 0
                else -> 2 - day
            }
            calendar.add(Calendar.DATE, offset)
            // Clearing the time fields makes each date midnight, and adding one day at a time
            // keeps the seven dates on consecutive calendar days.
            calendar.set(Calendar.HOUR_OF_DAY, 0)
            calendar.set(Calendar.MINUTE, 0)
            calendar.set(Calendar.SECOND, 0)
            calendar.set(Calendar.MILLISECOND, 0)
            return buildList {
                repeat(7) {
                    add(calendar.time)
                    calendar.add(Calendar.DATE, 1)
                }
            }
        }

        /**
         * Two instants are the same day when year and day of year match in the default time zone,
         * whatever their times.
         */
        private fun isSameDay(a: Date, b: Date): Boolean {
            val ca = Calendar.getInstance().apply { time = a }
            val cb = Calendar.getInstance().apply { time = b }
            return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR) &&
                ca.get(Calendar.DAY_OF_YEAR) == cb.get(Calendar.DAY_OF_YEAR)
        }

        /**
         * index must be 0..6 with 0 as Monday; languages not listed fall through to the English
         * labels, and an index outside that range throws.
         */
        private fun getWeekdayName(context: Context, index: Int): String {
            return when (WidgetUtils.currentLanguage(context)) {
                "zh-Hans", "zh-Hant" -> listOf("一", "二", "三", "四", "五", "六", "日")[index]
                "fr" -> listOf(
                    "Lun",
                    "Mar",
                    "Mer",
                    "Jeu",
                    "Ven",
                    "Sam",
                    "Dim",
                )[index]
                "de" -> listOf(
                    "Mo",
                    "Di",
                    "Mi",
                    "Do",
                    "Fr",
                    "Sa",
                    "So",
                )[index]
                "es" -> listOf(
                    "Lun",
                    "Mar",
                    "Mié",
                    "Jue",
                    "Vie",
                    "Sáb",
                    "Dom",
                )[index]
                "ja" -> listOf(
                    "月",
                    "火",
                    "水",
                    "木",
                    "金",
                    "土",
                    "日",
                )[index]
                "ko" -> listOf(
                    "월",
                    "화",
                    "수",
                    "목",
                    "금",
                    "토",
                    "일",
                )[index]
                else -> listOf(
                    "Mon",
                    "Tue",
                    "Wed",
                    "Thu",
                    "Fri",
                    "Sat",
                    "Sun",
                )[index]
            }
        }

        /**
         * month is the zero-based Calendar.MONTH value, used directly as the list index; the
         * Chinese, Japanese and Korean cases return one fixed string for every month, drawn under
         * the month number.
         */
        private fun getMonthName(context: Context, month: Int): String {
            return when (WidgetUtils.currentLanguage(context)) {
                "zh-Hans", "zh-Hant", "ja" -> "月"
                "ko" -> "월"
                "de" -> listOf(
                    "Jan",
                    "Feb",
                    "Mär",
                    "Apr",
                    "Mai",
                    "Jun",
                    "Jul",
                    "Aug",
                    "Sep",
                    "Okt",
                    "Nov",
                    "Dez",
                )[month]
                "es" -> listOf(
                    "ene",
                    "feb",
                    "mar",
                    "abr",
                    "may",
                    "jun",
                    "jul",
                    "ago",
                    "sept",
                    "oct",
                    "nov",
                    "dic",
                )[month]
                "fr" -> listOf(
                    "janv.",
                    "févr.",
                    "mars",
                    "avr.",
                    "mai",
                    "juin",
                    "juil.",
                    "août",
                    "sept.",
                    "oct.",
                    "nov.",
                    "déc.",
                )[month]
                else -> listOf(
                    "Jan",
                    "Feb",
                    "Mar",
                    "Apr",
                    "May",
                    "Jun",
                    "Jul",
                    "Aug",
                    "Sep",
                    "Oct",
                    "Nov",
                    "Dec",
                )[month]
            }
        }

        // Image backgrounds and backgrounds where neither black nor white text is readable get a scrim
        private fun needsOverlay(surface: WeekSurface): Boolean {
            if (surface.isImage) return true
            // Checks black and white text against all surface colors; if even the better of the
            // two stays below 4.5, the surface gets scrims.
            val lightContrast = WidgetUtils.contrastRatio(Color.BLACK, surface.backgroundColors)
            val darkContrast = WidgetUtils.contrastRatio(Color.WHITE, surface.backgroundColors)
            return max(lightContrast, darkContrast) < 4.5
        }

        /**
         * Lower bound only, used so negative corner radii become 0.
         */
        private fun Float.atLeast(minimum: Float): Float = max(this, minimum)

        /**
         * Replaces the color's alpha with the clamped fraction of 255, truncated; 0.6 gives 153.
         */
        private fun Int.withAlpha(alpha: Float): Int {
            val clamped = (255 * alpha.coerceIn(0f, 1f)).toInt()
            return Color.argb(
                clamped,
                Color.red(this),
                Color.green(this),
                Color.blue(this),
            )
        }

        /**
         * Defaults every build starts from: hint and status hidden, content shown, background
         * image hidden, grid cleared to a transparent resource and no status background.
         */
        private fun resetViews(views: RemoteViews) {
            views.setViewVisibility(ViewIds.syncHint, View.GONE)
            views.setViewVisibility(ViewIds.statusText, View.GONE)
            views.setViewVisibility(ViewIds.content, View.VISIBLE)
            views.setViewVisibility(ViewIds.backgroundImage, View.GONE)
            views.setImageViewResource(ViewIds.weekGrid, android.R.color.transparent)
            views.setInt(ViewIds.statusText, "setBackgroundColor", Color.TRANSPARENT)
        }

        /**
         * Used when building throws: the same hint layout as a missing payload, with the click
         * bound on the background image view as well as on the root.
         */
        private fun buildErrorViews(context: Context): RemoteViews {
            val views = RemoteViews(context.packageName, LayoutIds.weekWidget)
            resetViews(views)
            WidgetUtils.bindOpenAppClick(context, views, ViewIds.backgroundImage)
            bindTitleColor(context, views, listOf(context.getColor(ColorIds.widgetBackground)))
            views.setTextViewText(
                ViewIds.syncHint,
                WidgetUtils.localizedString(context, "openAppToSync"),
            )
            views.setViewVisibility(ViewIds.syncHint, View.VISIBLE)
            views.setViewVisibility(ViewIds.content, View.GONE)
            return views
        }

        /**
         * Used after updateAppWidget rejected the views: no bitmaps are set, the root gets a plain
         * background color, and the click intent is set here because the one set in updateWidget
         * belonged to the rejected views.
         */
        private fun buildFallbackViews(context: Context): RemoteViews {
            val views = RemoteViews(context.packageName, LayoutIds.weekWidget)
            resetViews(views)
            val backgroundColor = context.getColor(ColorIds.widgetBackground)
            views.setInt(android.R.id.background, "setBackgroundColor", backgroundColor)
            bindTitleColor(context, views, listOf(backgroundColor))
            views.setTextViewText(
                ViewIds.syncHint,
                WidgetUtils.localizedString(context, "openAppToSync"),
            )
            views.setViewVisibility(ViewIds.syncHint, View.VISIBLE)
            views.setViewVisibility(ViewIds.content, View.GONE)
            views.setOnClickPendingIntent(
                android.R.id.background,
                WidgetUtils.openAppPendingIntent(context),
            )
            return views
        }
    }
}
