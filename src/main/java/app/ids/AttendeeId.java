/*
 * Boxes a long as an AttendeeId and offers static helpers that work on the raw long, so equality,
 * hashing and text agree whether the id is boxed or unboxed.
 */
package app.ids;

// Java form of an inline value class that wraps a long id.
public final class AttendeeId {
    private final long value;

    private AttendeeId(long value) {
        this.value = value;
    }

    public static final AttendeeId box(long value) {
        return new AttendeeId(value);
    }

    public static long constructorImpl(long value) {
        return value;
    }

    /**
     * Only a boxed AttendeeId can match; a plain Long holding the same number, or an id of another
     * type, gives false.
     */
    public static boolean equalsImpl(long value, Object other) {
        if (!(other instanceof AttendeeId)) {
            return false;
        }
        return value == ((AttendeeId) other).unboxImpl();
    }

    public static final boolean equalsImpl0(long first, long second) {
        return first == second;
    }

    /**
     * Uses Long.hashCode, so an AttendeeId of 5 hashes the same as the Long 5.
     */
    public static int hashCodeImpl(long value) {
        return Long.hashCode(value);
    }

    public static String toStringImpl(long value) {
        return "AttendeeId(value=" + value + ")";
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
