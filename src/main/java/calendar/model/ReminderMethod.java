/*
 * Enum of reminder delivery methods with integer codes 0 to 4, exposed through getValue(). The
 * codes match declaration order, with DEFAULT as 0.
 */
package calendar.model;

import kotlin.enums.EnumEntries;

public enum ReminderMethod {

  DEFAULT(0),

  ALERT(1),

  EMAIL(2),

  SMS(3),

  ALARM(4);

  private static final EnumEntries entries = kotlin.enums.EnumEntriesKt.enumEntries(values());

  private final int value;

  private ReminderMethod(int value) {

    this.value = value;
  }

  public static EnumEntries getEntries() {
    return entries;
  }

  public final int getValue() {
    return this.value;
  }
}
