/*
 * Checks that WidgetSizeUtils.saveWidgetOptions caches each widget's size options in the
 * WidgetOptions preferences and reports only real changes, and that getWidgetHeight chooses
 * between a bound widget's live options and the caller's fallback depending on orientation.
 */
package app.timetable;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class WidgetOptionsTest {
    @Test
    @Config(qualifiers = "port")
    public void optionsAreCachedPerWidgetAndHeightFallsBack() {
        Context context = RuntimeEnvironment.getApplication();
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 110);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 180);
        // A Bundle without any size keys reports no change.
        assertFalse(WidgetSizeUtils.saveWidgetOptions(context, 7, new Bundle()));
        assertTrue(WidgetSizeUtils.saveWidgetOptions(context, 7, options));
        // Saving identical options again reports false; the cache is kept per widget id, so id 8
        // still counts as a change.
        assertFalse(WidgetSizeUtils.saveWidgetOptions(context, 7, options));
        assertTrue(WidgetSizeUtils.saveWidgetOptions(context, 8, options));
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 200);
        assertTrue(WidgetSizeUtils.saveWidgetOptions(context, 7, options));
        // Values are stored as widget_<id>_<key>, here the new max height 200 for widget 7.
        assertEquals(200, context.getSharedPreferences("WidgetOptions", 0).getInt("widget_7_maxHeight", 0));
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // Widget 7 is not yet bound in the manager, so the fallback 150 comes back even though 200
        // is cached.
        assertEquals(150, WidgetSizeUtils.getWidgetHeight(context, manager, 7, 150));
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 0);
        shadowOf(manager).bindAppWidgetId(7, new ComponentName(context, "launcher.Widget"));
        manager.updateAppWidgetOptions(7, options);
        // Once bound with options whose min height is 0, portrait yields the max height 200.
        assertEquals(200, WidgetSizeUtils.getWidgetHeight(context, manager, 7, 150));
        RuntimeEnvironment.setQualifiers("land");
        // Switching to landscape alone turns the result back into the fallback 150.
        assertEquals(150, WidgetSizeUtils.getWidgetHeight(context, manager, 7, 150));
    }
}
