/*
 * Value object with eighteen final fields: a table name, a semester start string, two ints, lists
 * of time slots and items, six more strings, five floats and a map of text scales. The constructor
 * demands non-null for every one of the eleven object arguments, so hashCode can call each field's
 * hashCode directly. The ints and floats are stored without range checks. The getters return the
 * stored references, and equals, hashCode and toString cover all eighteen fields.
 */
package app.timetable;

import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class TimetablePayload {
    /**
     * Floats enter equals through Float.compare and hashCode through Float.hashCode, never through
     * == or a cast.
     */
    private final float courseItemAlpha;
    private final float courseItemBorderRadius;
    /**
     * This and the other string settings are stored as given and compared character by character,
     * so "#FFF" and "#fff" count as different.
     */
    private final String courseTextColor;
    private final String gradientPreset;
    private final String headerTextColor;
    private final float itemTextSize;
    private final int maxWeek;
    private final float tableBackgroundAlpha;
    private final String tableBackgroundColor;
    private final String tableBackgroundImage;
    private final String tableBackgroundType;
    private final String tableName;
    /**
     * Kept as a string that is never parsed; nothing here checks its format.
     */
    private final String semesterStartDate;
    private final float widgetCornerRadius;
    /**
     * A raw Map, so key and value types go unchecked here; equality compares entries, not
     * identity.
     */
    private final Map widgetTextScales;
    private final int weekStartsOn;
    private final List timeSlots;
    private final List items;

    /**
     * The parameter order differs from the field declaration order, so positional callers must
     * follow this signature, where weekStartsOn comes before maxWeek and timeSlots before items.
     * The two lists and the map are kept by reference. Any int and any float, including NaN, is
     * accepted.
     */
    public TimetablePayload(String tableName, String semesterStartDate, int weekStartsOn, int maxWeek, List timeSlots, List items, float courseItemAlpha, float courseItemBorderRadius, String courseTextColor, String headerTextColor, float itemTextSize, String tableBackgroundType, String tableBackgroundColor, String tableBackgroundImage, String gradientPreset, float tableBackgroundAlpha, Map widgetTextScales, float widgetCornerRadius) {
        Objects.requireNonNull(tableName, "tableName");
        Objects.requireNonNull(semesterStartDate, "semesterStartDate");
        Objects.requireNonNull(timeSlots, "timeSlots");
        Objects.requireNonNull(items, "items");
        Objects.requireNonNull(courseTextColor, "courseTextColor");
        Objects.requireNonNull(headerTextColor, "headerTextColor");
        Objects.requireNonNull(tableBackgroundType, "tableBackgroundType");
        Objects.requireNonNull(tableBackgroundColor, "tableBackgroundColor");
        Objects.requireNonNull(tableBackgroundImage, "tableBackgroundImage");
        Objects.requireNonNull(gradientPreset, "gradientPreset");
        Objects.requireNonNull(widgetTextScales, "widgetTextScales");
        this.tableName = tableName;
        this.semesterStartDate = semesterStartDate;
        this.weekStartsOn = weekStartsOn;
        this.maxWeek = maxWeek;
        this.timeSlots = timeSlots;
        this.items = items;
        this.courseItemAlpha = courseItemAlpha;
        this.courseItemBorderRadius = courseItemBorderRadius;
        this.courseTextColor = courseTextColor;
        this.headerTextColor = headerTextColor;
        this.itemTextSize = itemTextSize;
        this.tableBackgroundType = tableBackgroundType;
        this.tableBackgroundColor = tableBackgroundColor;
        this.tableBackgroundImage = tableBackgroundImage;
        this.gradientPreset = gradientPreset;
        this.tableBackgroundAlpha = tableBackgroundAlpha;
        this.widgetTextScales = widgetTextScales;
        this.widgetCornerRadius = widgetCornerRadius;
    }

    public final float getCourseItemAlpha() {
        return this.courseItemAlpha;
    }

    public final String getCourseTextColor() {
        return this.courseTextColor;
    }

    public final String getGradientPreset() {
        return this.gradientPreset;
    }

    public final String getHeaderTextColor() {
        return this.headerTextColor;
    }

    public final float getItemTextSize() {
        return this.itemTextSize;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof TimetablePayload)) {
            return false;
        }
        TimetablePayload that = (TimetablePayload) other;
        if (!Objects.equals(this.tableName, that.tableName)) {
            return false;
        }
        if (!Objects.equals(this.semesterStartDate, that.semesterStartDate)) {
            return false;
        }
        if (this.weekStartsOn != that.weekStartsOn) {
            return false;
        }
        if (this.maxWeek != that.maxWeek) {
            return false;
        }
        // List equality depends on order, so the same slots in a different order make two payloads
        // unequal.
        if (!Objects.equals(this.timeSlots, that.timeSlots)) {
            return false;
        }
        if (!Objects.equals(this.items, that.items)) {
            return false;
        }
        // Float.compare treats NaN as equal to NaN and 0.0f as different from -0.0f. This matches
        // Float.hashCode, so equal payloads hash alike. With plain !=, a payload holding NaN would
        // not equal itself.
        if (Float.compare(this.courseItemAlpha, that.courseItemAlpha) != 0) {
            return false;
        }
        if (Float.compare(this.courseItemBorderRadius, that.courseItemBorderRadius) != 0) {
            return false;
        }
        if (!Objects.equals(this.courseTextColor, that.courseTextColor)) {
            return false;
        }
        if (!Objects.equals(this.headerTextColor, that.headerTextColor)) {
            return false;
        }
        if (Float.compare(this.itemTextSize, that.itemTextSize) != 0) {
            return false;
        }
        if (!Objects.equals(this.tableBackgroundType, that.tableBackgroundType)) {
            return false;
        }
        if (!Objects.equals(this.tableBackgroundColor, that.tableBackgroundColor)) {
            return false;
        }
        if (!Objects.equals(this.tableBackgroundImage, that.tableBackgroundImage)) {
            return false;
        }
        if (!Objects.equals(this.gradientPreset, that.gradientPreset)) {
            return false;
        }
        if (Float.compare(this.tableBackgroundAlpha, that.tableBackgroundAlpha) != 0) {
            return false;
        }
        // Map equality ignores entry order but requires the same key set and equal values.
        if (!Objects.equals(this.widgetTextScales, that.widgetTextScales)) {
            return false;
        }
        if (Float.compare(this.widgetCornerRadius, that.widgetCornerRadius) != 0) {
            return false;
        }
        return true;
    }

    /**
     * Returns the stored list, not a copy; if that list is mutable, changes made through it alter
     * this payload's equals and hashCode.
     */
    public final List getItems() {
        return this.items;
    }

    public final int getMaxWeek() {
        return this.maxWeek;
    }

    public final String getSemesterStartDate() {
        return this.semesterStartDate;
    }

    public int hashCode() {
        int result = this.tableName.hashCode();
        // Each of the eighteen fields joins as result*31 + hash, in constructor order, and int
        // overflow wraps. No null guard is needed because every object field is non-null by
        // construction.
        return (((((((((((((((((((((((((((((((((result * 31) + this.semesterStartDate.hashCode()) * 31) + Integer.hashCode(this.weekStartsOn)) * 31) + Integer.hashCode(this.maxWeek)) * 31) + this.timeSlots.hashCode()) * 31) + this.items.hashCode()) * 31) + Float.hashCode(this.courseItemAlpha)) * 31) + Float.hashCode(this.courseItemBorderRadius)) * 31) + this.courseTextColor.hashCode()) * 31) + this.headerTextColor.hashCode()) * 31) + Float.hashCode(this.itemTextSize)) * 31) + this.tableBackgroundType.hashCode()) * 31) + this.tableBackgroundColor.hashCode()) * 31) + this.tableBackgroundImage.hashCode()) * 31) + this.gradientPreset.hashCode()) * 31) + Float.hashCode(this.tableBackgroundAlpha)) * 31) + this.widgetTextScales.hashCode()) * 31) + Float.hashCode(this.widgetCornerRadius);
    }

    public final float getTableBackgroundAlpha() {
        return this.tableBackgroundAlpha;
    }

    public final String getTableBackgroundColor() {
        return this.tableBackgroundColor;
    }

    public final String getTableBackgroundImage() {
        return this.tableBackgroundImage;
    }

    public final String getTableBackgroundType() {
        return this.tableBackgroundType;
    }

    public final List getTimeSlots() {
        return this.timeSlots;
    }

    public final float getWidgetCornerRadius() {
        return this.widgetCornerRadius;
    }

    public final Map getWidgetTextScales() {
        return this.widgetTextScales;
    }

    public String toString() {
        // Prints every field, including the full item and slot lists through their own toString,
        // so the output grows with the number of items.
        return "TimetablePayload(tableName=" + this.tableName + ", semesterStartDate=" + this.semesterStartDate + ", weekStartsOn=" + this.weekStartsOn + ", maxWeek=" + this.maxWeek + ", timeSlots=" + this.timeSlots + ", items=" + this.items + ", courseItemAlpha=" + this.courseItemAlpha + ", courseItemBorderRadius=" + this.courseItemBorderRadius + ", courseTextColor=" + this.courseTextColor + ", headerTextColor=" + this.headerTextColor + ", itemTextSize=" + this.itemTextSize + ", tableBackgroundType=" + this.tableBackgroundType + ", tableBackgroundColor=" + this.tableBackgroundColor + ", tableBackgroundImage=" + this.tableBackgroundImage + ", gradientPreset=" + this.gradientPreset + ", tableBackgroundAlpha=" + this.tableBackgroundAlpha + ", widgetTextScales=" + this.widgetTextScales + ", widgetCornerRadius=" + this.widgetCornerRadius + ")";
    }
}
