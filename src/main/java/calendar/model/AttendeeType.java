/*
 * Enum of attendee kinds with integer codes 0 to 3, exposed through getValue(). The codes match
 * declaration order, so each code equals ordinal().
 */
package calendar.model;

import kotlin.enums.EnumEntries;

public enum AttendeeType {

  NONE(0),

  REQUIRED(1),

  OPTIONAL(2),

  RESOURCE(3);

  private static final EnumEntries entries = kotlin.enums.EnumEntriesKt.enumEntries(values());

  private final int value;

  private AttendeeType(int value) {

    this.value = value;
  }

  public static EnumEntries getEntries() {
    return entries;
  }

  public final int getValue() {
    return this.value;
  }
}
