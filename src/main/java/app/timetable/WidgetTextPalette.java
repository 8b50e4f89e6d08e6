/*
 * Value object holding five int values; equality and hashing compare all five by value.
 */
package app.timetable;

public final class WidgetTextPalette {
    private final int accent;
    private final int divider;
    private final int primary;
    private final int secondary;
    private final int tertiary;

    /**
     * The ints are not checked, so any value, including 0, is stored as given. The argument order
     * differs from the alphabetical field declarations, so positional callers must follow this
     * signature.
     */
    public WidgetTextPalette(int primary, int secondary, int tertiary, int accent, int divider) {
        this.primary = primary;
        this.secondary = secondary;
        this.tertiary = tertiary;
        this.accent = accent;
        this.divider = divider;
    }

    public final int getAccent() {
        return this.accent;
    }

    public final int getDivider() {
        return this.divider;
    }

    public final int getPrimary() {
        return this.primary;
    }

    public final int getSecondary() {
        return this.secondary;
    }

    public final int getTertiary() {
        return this.tertiary;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof WidgetTextPalette)) {
            return false;
        }
        WidgetTextPalette that = (WidgetTextPalette) other;
        if (this.primary != that.primary) {
            return false;
        }
        if (this.secondary != that.secondary) {
            return false;
        }
        if (this.tertiary != that.tertiary) {
            return false;
        }
        if (this.accent != that.accent) {
            return false;
        }
        if (this.divider != that.divider) {
            return false;
        }
        return true;
    }

    public int hashCode() {
        // Each value joins as result*31 + value, and int overflow wraps. Primary 1 with the rest 0
        // gives 31^4 = 923521, while divider 1 with the rest 0 gives 1.
        return (((((((Integer.hashCode(this.primary) * 31) + Integer.hashCode(this.secondary)) * 31) + Integer.hashCode(this.tertiary)) * 31) + Integer.hashCode(this.accent)) * 31) + Integer.hashCode(this.divider);
    }

    public String toString() {
        return "WidgetTextPalette(primary=" + this.primary + ", secondary=" + this.secondary + ", tertiary=" + this.tertiary + ", accent=" + this.accent + ", divider=" + this.divider + ")";
    }
}
