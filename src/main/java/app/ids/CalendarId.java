/*
 * Boxes a long as a CalendarId and offers static helpers that work on the raw long, so equality,
 * hashing and text agree whether the id is boxed or unboxed.
 */
package app.ids;

// Java form of an inline value class that wraps a long id.
public final class CalendarId {
    private final long value;

    private CalendarId(long value) {
        this.value = value;
    }

    public static final CalendarId box(long value) {
        return new CalendarId(value);
    }

    public static long constructorImpl(long value) {
        return value;
    }

    /**
     * Only a boxed CalendarId can match; a plain Long holding the same number, or an EventId,
     * gives false.
     */
    public static boolean equalsImpl(long value, Object other) {
        if (!(other instanceof CalendarId)) {
            return false;
        }
        return value == ((CalendarId) other).unboxImpl();
    }

    public static final boolean equalsImpl0(long first, long second) {
        return first == second;
    }

    /**
     * Uses Long.hashCode, so a CalendarId of 7 hashes the same as the Long 7.
     */
    public static int hashCodeImpl(long value) {
        return Long.hashCode(value);
    }

    public static String toStringImpl(long value) {
        return "CalendarId(value=" + value + ")";
    }

    @Override
    public boolean equals(Object other) {
        return equalsImpl(value, other);
    }

    public final long unboxImpl() {
        return value;
    }

    @Override
    public int hashCode() {
        return hashCodeImpl(value);
    }

    @Override
    public String toString() {
        return toStringImpl(value);
    }
}
