/*
 * Base for tasks run by a TaskQueue; each task reports its next run time and can be attached to at
 * most one queue.
 */
package app.task

/**
 * Defines a task that can be run in a [TaskQueue].
 */
abstract class QueueTask(val name: String, val isPersistent: Boolean = true) {
  var queue: TaskQueue? = null
    private set

  abstract fun nextRunTime(): Long

  var timestamp: Long = -1

  /**
   * Passing the same queue again is ignored; passing a different one throws.
   */
  fun setQueue(queue: TaskQueue) {
    val currentQueue = this.queue
    if (currentQueue === queue) {
      return
    }
    if (currentQueue != null) {
      throw IllegalStateException("task is in multiple queues")
    }
    this.queue = queue
  }

  override fun toString(): String {
    return name
  }
}
