/*
 * Checks TimetableItem's data-class behaviour (mask-based copy, equality, toString, hashCode) and
 * how WidgetSizeUtils.computeCellCount clamps its count, where a bit mask marks the arguments to
 * replace with defaults.
 */
package app.timetable;

import static org.junit.Assert.*;

import java.util.*;
import org.junit.Test;

public class TimetableValuesTest {
    @Test
    public void copyDefaultKeepsMaskedFields() {
        TimetableItem item = new TimetableItem("Math", "A1", "08:00", "09:35", "#f00", 1, 1, 16, 0, 1, 2, null, List.of("2024-10-01"));
        // Mask 32|4096 sets bits 5 and 12, day and excludedDates, so those keep item's values (1
        // and its one date) while every other passed value is used.
        TimetableItem copy = TimetableItem.copy$default(item, "Art", "B2", "10:00", "11:35", "#0f0", 5, 3, 8, 1, 3, 1, "2024-11-11", List.of(), 32 | 4096, null);
        assertEquals(new TimetableItem("Art", "B2", "10:00", "11:35", "#0f0", 1, 3, 8, 1, 3, 1, "2024-11-11", List.of("2024-10-01")), copy);
        // 8191 is 2^13 − 1, all thirteen bits, so every field comes from item and the nulls and
        // zeros passed are ignored.
        assertEquals(item, TimetableItem.copy$default(item, null, null, null, null, null, 0, 0, 0, 0, 0, 0, null, null, 8191, null));
        TimetableItem none = TimetableItem.copy$default(item, "Art", "B2", "10:00", "11:35", "#0f0", 5, 3, 8, 1, 3, 1, null, List.of(), 0, null);
        assertEquals("TimetableItem(name=Art, room=B2, start=10:00, end=11:35, color=#0f0, day=5, startWeek=3, endWeek=8, type=1, slot=3, span=1, specificDate=null, excludedDates=[])", none.toString());
        // A List.of and an ArrayList with the same contents give equal hash codes, since a list's
        // hash depends only on its elements.
        assertEquals(none.hashCode(), none.copy("Art", "B2", "10:00", "11:35", "#0f0", 5, 3, 8, 1, 3, 1, null, new ArrayList<>()).hashCode());
    }

    @Test
    public void cellCountIsClamped() {
        assertEquals(5, WidgetSizeUtils.computeCellCount(300, 20, 70, 7, 0.5f, 1));
        // At scale 1, (300 − 20) / 70 = 4, which the maximum of 4 also allows.
        assertEquals(4, WidgetSizeUtils.computeCellCount(300, 20, 70, 4, 1f, 1));
        // (100 − 20) / 70 = 1, below the minimum 2, so the minimum wins.
        assertEquals(2, WidgetSizeUtils.computeCellCount(100, 20, 70, 4, 1f, 2));
        // scale 3 is limited to 1.35: (300 - 27) / ceil(94.5) = 273 / 95 = 2
        assertEquals(2, WidgetSizeUtils.computeCellCount(300, 20, 70, 7, 3f, 1));
        // Mask 32 defaults only the minimum; the raw count (10 − 0) / 70 = 0 ends up as 1.
        assertEquals(1, WidgetSizeUtils.computeCellCount$default(10, 0, 70, 4, 1f, 3, 32, null));
        // Mask 16 defaults only the scale; the explicit minimum 3 lifts 0 to 3.
        assertEquals(3, WidgetSizeUtils.computeCellCount$default(10, 0, 70, 4, 1f, 3, 16, null));
        // A maximum of 2 below a minimum of 3 is an empty range and throws.
        assertThrows(IllegalArgumentException.class, () -> WidgetSizeUtils.computeCellCount(300, 20, 70, 2, 1f, 3));
    }
}
