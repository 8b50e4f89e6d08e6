/*
 * Bundles a header date, an item list, completed and total counts and two optional strings into a
 * value object with final fields. Construction requires the date and the list to be non-null,
 * while the two strings may be null. equals, hashCode and toString all cover the same six fields,
 * so two contexts built from equal inputs compare equal and hash alike.
 */
package app.timetable;

import java.util.Date;
import java.util.List;
import java.util.Objects;

public final class SmallWidgetDisplayContext {
    private final int completedCount;
    private final Date headerDate;
    private final List items;
    private final String statusLabel;
    private final String tomorrowCountText;
    private final int totalCount;

    /**
     * The list is stored as passed, not copied, so later changes the caller makes to it show
     * through getItems and change the results of equals and hashCode. Nothing ties completedCount
     * to totalCount, so either may be negative, or completedCount may be the larger.
     */
    public SmallWidgetDisplayContext(Date headerDate, List items, int completedCount, int totalCount, String statusLabel, String tomorrowCountText) {
        Objects.requireNonNull(headerDate, "headerDate");
        Objects.requireNonNull(items, "items");
        this.headerDate = headerDate;
        this.items = items;
        this.completedCount = completedCount;
        this.totalCount = totalCount;
        this.statusLabel = statusLabel;
        this.tomorrowCountText = tomorrowCountText;
    }

    public final int getCompletedCount() {
        return this.completedCount;
    }

    public final List getItems() {
        return this.items;
    }

    public final String getStatusLabel() {
        return this.statusLabel;
    }

    public final String getTomorrowCountText() {
        return this.tomorrowCountText;
    }

    public final int getTotalCount() {
        return this.totalCount;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SmallWidgetDisplayContext)) {
            return false;
        }
        SmallWidgetDisplayContext that = (SmallWidgetDisplayContext) other;
        if (!Objects.equals(this.headerDate, that.headerDate)) {
            return false;
        }
        if (!Objects.equals(this.items, that.items)) {
            return false;
        }
        if (this.completedCount != that.completedCount) {
            return false;
        }
        if (this.totalCount != that.totalCount) {
            return false;
        }
        if (!Objects.equals(this.statusLabel, that.statusLabel)) {
            return false;
        }
        if (!Objects.equals(this.tomorrowCountText, that.tomorrowCountText)) {
            return false;
        }
        return true;
    }

    public int hashCode() {
        // headerDate and items are dereferenced directly because the constructor rejects null for
        // both. The two strings add 0 when null, which matches the null-tolerant Objects.equals
        // checks in equals. The chain multiplies by 31 per field and wraps silently on int
        // overflow.
        int result = this.headerDate.hashCode();
        return (((((((((result * 31) + this.items.hashCode()) * 31) + Integer.hashCode(this.completedCount)) * 31) + Integer.hashCode(this.totalCount)) * 31) + (this.statusLabel == null ? 0 : this.statusLabel.hashCode())) * 31) + (this.tomorrowCountText != null ? this.tomorrowCountText.hashCode() : 0);
    }

    public String toString() {
        return "SmallWidgetDisplayContext(headerDate=" + this.headerDate + ", items=" + this.items + ", completedCount=" + this.completedCount + ", totalCount=" + this.totalCount + ", statusLabel=" + this.statusLabel + ", tomorrowCountText=" + this.tomorrowCountText + ")";
    }
}
