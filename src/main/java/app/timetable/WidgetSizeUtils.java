/*
 * Widget sizing helpers. One turns an available length into a clamped cell count, one reads a
 * widget's height option with a fallback, and one stores the widget's four size options and
 * reports whether they changed. Only saveWidgetOptions keeps state, in the "WidgetOptions"
 * preferences file.
 */
package app.timetable;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import java.util.Objects;
import kotlin.ranges.RangesKt;

public abstract class WidgetSizeUtils {

    /**
     * Bit 32 marks minCells as omitted and sets it to 1; no other bit is read, so every other
     * argument must be passed.
     */
    public static int computeCellCount$default(int contentSize, int padding, int baseCellSize, int maxCells, float targetTextScale, int minCells, int defaultsMask, Object marker) {
        if ((defaultsMask & 32) != 0) {
            minCells = 1;
        }
        return computeCellCount(contentSize, padding, baseCellSize, maxCells, targetTextScale, minCells);
    }

    public static final int computeCellCount(int contentSize, int padding, int baseCellSize, int maxCells, float targetTextScale, int minCells) {
        // Padding and cell size are each scaled by the text scale, clamped to 0.75..1.35, and
        // rounded up; the remainder is then divided by the cell size and clamped. With contentSize
        // 300, padding 20, baseCellSize 60 and scale 0.5 (raised to 0.75): 300 - 15 = 285, and 285
        // / 45 = 6, which a maxCells of 5 lowers to 5. Content smaller than the padding gives 0 or
        // less, which is lifted to minCells. A scaled cell size of 0 throws ArithmeticException,
        // and minCells above maxCells makes coerceIn throw.
        float clampedScaleCompensation = RangesKt.coerceIn(targetTextScale, 0.75f, 1.35f);
        return RangesKt.coerceIn((contentSize - ((int) Math.ceil(padding * clampedScaleCompensation))) / ((int) Math.ceil(baseCellSize * clampedScaleCompensation)), minCells, maxCells);
    }

    private static final int getPrefsMode() {
        return Context.MODE_MULTI_PROCESS;
    }

    public static final int getWidgetHeight(Context context, AppWidgetManager appWidgetManager, int widgetId, int fallback) {
        Objects.requireNonNull(context, "context");
        Objects.requireNonNull(appWidgetManager, "appWidgetManager");
        // In landscape the minimum height applies.
        String heightKey = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT : AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT;
        int height = appWidgetManager.getAppWidgetOptions(widgetId).getInt(heightKey, fallback);
        // A stored height of 0 or less is treated as missing, so this method returns a
        // non-positive value only when fallback is non-positive.
        if (height <= 0) {
            return fallback;
        }
        return height;
    }

    public static final boolean saveWidgetOptions(Context context, int widgetId, Bundle newOptions) {
        Objects.requireNonNull(context, "context");
        Objects.requireNonNull(newOptions, "newOptions");
        int minW = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, -1);
        int maxW = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, -1);
        int minH = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, -1);
        int maxH = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, -1);
        SharedPreferences prefs = context.getSharedPreferences("WidgetOptions", getPrefsMode());
        String prefix = "widget_" + widgetId + "_";
        // Stored and incoming values both default to -1, so a first call whose bundle lacks all
        // four keys reports no change and writes nothing. Keys take the form "widget_7_minWidth"
        // for widget 7. If any one value differs, all four are rewritten.
        boolean isChanged = !(prefs.getInt(prefix + "minWidth", -1) == minW && prefs.getInt(prefix + "maxWidth", -1) == maxW && prefs.getInt(prefix + "minHeight", -1) == minH && prefs.getInt(prefix + "maxHeight", -1) == maxH);
        if (isChanged) {
            prefs.edit().putInt(prefix + "minWidth", minW).putInt(prefix + "maxWidth", maxW).putInt(prefix + "minHeight", minH).putInt(prefix + "maxHeight", maxH).apply();
        }
        return isChanged;
    }
}
