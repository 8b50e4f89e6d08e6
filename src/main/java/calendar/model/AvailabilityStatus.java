/*
 * Enum of availability states with integer codes 0 to 2, exposed through getValue(). The codes
 * follow declaration order, so BUSY is 0 and TENTATIVE is 2.
 */
package calendar.model;

import kotlin.enums.EnumEntries;

public enum AvailabilityStatus {

  BUSY(0),

  FREE(1),

  TENTATIVE(2);

  private static final EnumEntries entries = kotlin.enums.EnumEntriesKt.enumEntries(values());

  private final int value;

  private AvailabilityStatus(int value) {

    this.value = value;
  }

  public static EnumEntries getEntries() {
    return entries;
  }

  public final int getValue() {
    return this.value;
  }
}
