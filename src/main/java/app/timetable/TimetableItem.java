/*
 * Value object with thirteen final fields: five required strings, six ints, a nullable
 * specificDate and a required excludedDates list. New variants come from copy, which rebuilds the
 * object from all thirteen arguments, or from copy$default, which uses a bitmask to pick which
 * arguments take the current item's values instead. equals, hashCode and toString all cover every
 * field.
 */
package app.timetable;

import java.util.List;
import java.util.Objects;

public final class TimetableItem {
    /**
     * A set bit makes that argument come from item rather than from the passed value. The bits are
     * 1 for name, 2 room, 4 start, 8 end, 16 color, 32 day, 64 startWeek, 128 endWeek, 256 type,
     * 512 slot, 1024 span, 2048 specificDate and 4096 excludedDates. For example, mask 8190 (all
     * thirteen bits except 1) keeps every field of item except name, which takes the name
     * argument. Mask 0 uses every argument as passed.
     */
    public static TimetableItem copy$default(TimetableItem item, String name, String room, String start, String end, String color, int day, int startWeek, int endWeek, int type, int slot, int span, String specificDate, List excludedDates, int defaultsMask, Object marker) {
        return item.copy((defaultsMask & 1) != 0 ? item.name : name, (defaultsMask & 2) != 0 ? item.room : room, (defaultsMask & 4) != 0 ? item.start : start, (defaultsMask & 8) != 0 ? item.end : end, (defaultsMask & 16) != 0 ? item.color : color, (defaultsMask & 32) != 0 ? item.day : day, (defaultsMask & 64) != 0 ? item.startWeek : startWeek, (defaultsMask & 128) != 0 ? item.endWeek : endWeek, (defaultsMask & 256) != 0 ? item.type : type, (defaultsMask & 512) != 0 ? item.slot : slot, (defaultsMask & 1024) != 0 ? item.span : span, (defaultsMask & 2048) != 0 ? item.specificDate : specificDate, (defaultsMask & 4096) != 0 ? item.excludedDates : excludedDates);
    }

    private final String color;
    private final int day;
    private final String end;
    private final int endWeek;
    private final List excludedDates;
    private final String name;
    private final String room;
    private final int slot;
    private final int span;
    private final String specificDate;
    private final String start;
    private final int startWeek;
    private final int type;

    /**
     * Only specificDate may be null. The other five object arguments throw NullPointerException
     * naming the parameter. excludedDates is stored by reference, so later caller changes to it
     * alter equals and hashCode. The six ints get no range checks, so startWeek may exceed endWeek
     * and span may be zero or negative.
     */
    public TimetableItem(String name, String room, String start, String end, String color, int day, int startWeek, int endWeek, int type, int slot, int span, String specificDate, List excludedDates) {
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(room, "room");
        Objects.requireNonNull(start, "start");
        Objects.requireNonNull(end, "end");
        Objects.requireNonNull(color, "color");
        Objects.requireNonNull(excludedDates, "excludedDates");
        this.name = name;
        this.room = room;
        this.start = start;
        this.end = end;
        this.color = color;
        this.day = day;
        this.startWeek = startWeek;
        this.endWeek = endWeek;
        this.type = type;
        this.slot = slot;
        this.span = span;
        this.specificDate = specificDate;
        this.excludedDates = excludedDates;
    }

    /**
     * These checks repeat the constructor's, so a null argument fails here with the same message.
     * Every field comes from the arguments, so callers that want to change only some fields go
     * through copy$default.
     */
    public final TimetableItem copy(String name, String room, String start, String end, String color, int day, int startWeek, int endWeek, int type, int slot, int span, String specificDate, List excludedDates) {
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(room, "room");
        Objects.requireNonNull(start, "start");
        Objects.requireNonNull(end, "end");
        Objects.requireNonNull(color, "color");
        Objects.requireNonNull(excludedDates, "excludedDates");
        return new TimetableItem(name, room, start, end, color, day, startWeek, endWeek, type, slot, span, specificDate, excludedDates);
    }

    public final String getColor() {
        return this.color;
    }

    public final int getDay() {
        return this.day;
    }

    public final String getEnd() {
        return this.end;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof TimetableItem)) {
            return false;
        }
        TimetableItem that = (TimetableItem) other;
        if (!Objects.equals(this.name, that.name)) {
            return false;
        }
        if (!Objects.equals(this.room, that.room)) {
            return false;
        }
        if (!Objects.equals(this.start, that.start)) {
            return false;
        }
        if (!Objects.equals(this.end, that.end)) {
            return false;
        }
        if (!Objects.equals(this.color, that.color)) {
            return false;
        }
        if (this.day != that.day) {
            return false;
        }
        if (this.startWeek != that.startWeek) {
            return false;
        }
        if (this.endWeek != that.endWeek) {
            return false;
        }
        if (this.type != that.type) {
            return false;
        }
        if (this.slot != that.slot) {
            return false;
        }
        if (this.span != that.span) {
            return false;
        }
        if (!Objects.equals(this.specificDate, that.specificDate)) {
            return false;
        }
        // List equality is element by element and depends on order, so two items whose
        // excludedDates hold equal entries in the same order are equal even when the lists are
        // different objects.
        if (!Objects.equals(this.excludedDates, that.excludedDates)) {
            return false;
        }
        return true;
    }

    public final int getEndWeek() {
        return this.endWeek;
    }

    public final List getExcludedDates() {
        return this.excludedDates;
    }

    public final String getName() {
        return this.name;
    }

    public int hashCode() {
        int result = this.name.hashCode();
        // Each step multiplies by 31 and adds the next field's hash in constructor order, wrapping
        // on int overflow. A null specificDate adds 0, which stays consistent with equals, where
        // Objects.equals treats two nulls as equal.
        return (((((((((((((((((((((((result * 31) + this.room.hashCode()) * 31) + this.start.hashCode()) * 31) + this.end.hashCode()) * 31) + this.color.hashCode()) * 31) + Integer.hashCode(this.day)) * 31) + Integer.hashCode(this.startWeek)) * 31) + Integer.hashCode(this.endWeek)) * 31) + Integer.hashCode(this.type)) * 31) + Integer.hashCode(this.slot)) * 31) + Integer.hashCode(this.span)) * 31) + (this.specificDate == null ? 0 : this.specificDate.hashCode())) * 31) + this.excludedDates.hashCode();
    }

    public final String getRoom() {
        return this.room;
    }

    public final int getSlot() {
        return this.slot;
    }

    public final int getSpan() {
        return this.span;
    }

    public final String getSpecificDate() {
        return this.specificDate;
    }

    public final String getStart() {
        return this.start;
    }

    public final int getStartWeek() {
        return this.startWeek;
    }

    public final int getType() {
        return this.type;
    }

    public String toString() {
        return "TimetableItem(name=" + this.name + ", room=" + this.room + ", start=" + this.start + ", end=" + this.end + ", color=" + this.color + ", day=" + this.day + ", startWeek=" + this.startWeek + ", endWeek=" + this.endWeek + ", type=" + this.type + ", slot=" + this.slot + ", span=" + this.span + ", specificDate=" + this.specificDate + ", excludedDates=" + this.excludedDates + ")";
    }
}
