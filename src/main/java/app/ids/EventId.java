/*
 * Boxes a long as an EventId and offers static helpers that work on the raw long, so equality,
 * hashing and text agree whether the id is boxed or unboxed.
 */
package app.ids;

// Java form of an inline value class that wraps a long id.
public final class EventId {
    private final long value;

    private EventId(long value) {
        this.value = value;
    }

    public static final EventId box(long value) {
        return new EventId(value);
    }

    public static long constructorImpl(long value) {
        return value;
    }

    /**
     * Only a boxed EventId can match; a plain Long holding the same number, or a CalendarId, gives
     * false.
     */
    public static boolean equalsImpl(long value, Object other) {
        if (!(other instanceof EventId)) {
            return false;
        }
        return value == ((EventId) other).unboxImpl();
    }

    public static final boolean equalsImpl0(long first, long second) {
        return first == second;
    }

    /**
     * Uses Long.hashCode, so an EventId of 3 hashes the same as the Long 3.
     */
    public static int hashCodeImpl(long value) {
        return Long.hashCode(value);
    }

    public static String toStringImpl(long value) {
        return "EventId(value=" + value + ")";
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
