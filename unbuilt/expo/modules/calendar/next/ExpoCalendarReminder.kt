/*
 * Holds a reminder id as a shared object, fixed once at construction.
 */
package expo.modules.calendar.next

import expo.modules.kotlin.sharedobjects.SharedObject

class ExpoCalendarReminder(id: String) : SharedObject() {
  private val reminderId: String

  init {
    reminderId = id
  }
}
