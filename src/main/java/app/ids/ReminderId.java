package app.ids;

// Static helpers of an inline value class that wraps a long id.
public abstract class ReminderId {
    /**
     * There is no boxed form here; the id exists only as a raw long, returned unchanged.
     */
    public static long constructorImpl(long value) {
        return value;
    }

    public static final boolean equalsImpl0(long first, long second) {
        return first == second;
    }

    public static int hashCodeImpl(long value) {
        return Long.hashCode(value);
    }

    public static String toStringImpl(long value) {
        return "ReminderId(value=" + value + ")";
    }
}
