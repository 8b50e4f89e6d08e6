/*
 * Value object that pairs a start string with an end string, both required non-null; equality and
 * hashing use both, start first.
 */
package app.timetable;

import java.util.Objects;

public final class TimeSlot {
    private final String end;
    private final String start;

    /**
     * Neither string is parsed or compared, so any text is accepted, including an end earlier than
     * its start.
     */
    public TimeSlot(String start, String end) {
        Objects.requireNonNull(start, "start");
        Objects.requireNonNull(end, "end");
        this.start = start;
        this.end = end;
    }

    public final String getEnd() {
        return this.end;
    }

    public final String getStart() {
        return this.start;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof TimeSlot)) {
            return false;
        }
        TimeSlot that = (TimeSlot) other;
        if (!Objects.equals(this.start, that.start)) {
            return false;
        }
        if (!Objects.equals(this.end, that.end)) {
            return false;
        }
        return true;
    }

    public int hashCode() {
        // Order matters: start "a" with end "b" hashes to 97*31+98 = 3105, while the swapped pair
        // hashes to 98*31+97 = 3135.
        return (this.start.hashCode() * 31) + this.end.hashCode();
    }

    public String toString() {
        return "TimeSlot(start=" + this.start + ", end=" + this.end + ")";
    }
}
