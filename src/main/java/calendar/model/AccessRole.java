/*
 * Enum of access roles, each carrying an integer code from 0 to 800 in steps of 100. The constants
 * are declared alphabetically, so ordinal() does not follow these codes; compare getValue()
 * instead.
 */
package calendar.model;

import kotlin.enums.EnumEntries;

public enum AccessRole {

  CONTRIBUTOR(500),

  EDITOR(600),

  FREEBUSY(100),

  NONE(0),

  OVERRIDE(400),

  OWNER(700),

  READ(200),

  RESPOND(300),

  ROOT(800);

  /**
   * Kotlin EnumEntries list built once from values(), in declaration order.
   */
  private static final EnumEntries entries = kotlin.enums.EnumEntriesKt.enumEntries(values());

  private final int value;

  private AccessRole(int value) {

    this.value = value;
  }

  public static EnumEntries getEntries() {
    return entries;
  }

  public final int getValue() {
    return this.value;
  }
}
