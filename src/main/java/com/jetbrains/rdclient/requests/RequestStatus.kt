/*
 * Models a request status as a fixed set of shared instances, each holding a list of flags. The
 * base states Pending, Executing and Completed can additionally be marked Reverted or Cancelled.
 * Every transition returns another companion constant. Because the constructor is private and
 * equals is not overridden, the `when` branches match by identity against those constants.
 */
package com.jetbrains.rdclient.requests

import com.intellij.util.SmartList

class RequestStatus private constructor(vararg statuses: Status) {

  private enum class Status {
    Pending,
    Executing,
    Reverted,
    Cancelled,
    Completed
  }

  val isPending get() = flags.contains(Status.Pending)
  val isExecuting get() = flags.contains(Status.Executing)
  val isCompleted get() = flags.contains(Status.Completed)
  val isCancelled get() = flags.contains(Status.Cancelled)
  val isReverted get() = flags.contains(Status.Reverted)

  fun revert(): RequestStatus {
    // Only the two plain states can be reverted; any other status, including one already reverted
    // or cancelled, throws IllegalStateException.
    return when (this) {
      PENDING -> REVERTED_PENDING
      EXECUTING -> REVERTED_EXECUTING
      else -> error("revert is supported only for $PENDING and $EXECUTING, but got $this")
    }
  }

  /**
   * Inverse of revert; e.g. REVERTED_EXECUTING goes back to EXECUTING.
   */
  fun undoRevert(): RequestStatus {
    return when (this) {
      REVERTED_PENDING -> PENDING
      REVERTED_EXECUTING -> EXECUTING
      else -> error("undo of revert is supported only for reverted status, but got $this")
    }
  }

  /**
   * Cancelling a reverted or already-cancelled status falls to the error branch.
   */
  fun cancel(): RequestStatus {
    return when (this) {
      PENDING -> CANCELLED_PENDING
      EXECUTING -> CANCELLED_EXECUTING
      COMPLETED -> CANCELLED_COMPLETED
      else -> error("cancel is supported only for $PENDING, $EXECUTING, $COMPLETED, but got $this")
    }
  }

  override fun toString(): String {
    // For example, REVERTED_PENDING prints as "Reverted & Pending".
    return flags.joinToString(" & ")
  }

  /**
   * Flag order follows the constructor arguments, so the Reverted or Cancelled marker comes first.
   */
  private val flags = SmartList(*statuses)

  companion object {
    val PENDING = RequestStatus(Status.Pending)
    val EXECUTING = RequestStatus(Status.Executing)
    val COMPLETED = RequestStatus(Status.Completed)

    val REVERTED_PENDING = RequestStatus(Status.Reverted, Status.Pending)
    val REVERTED_EXECUTING = RequestStatus(Status.Reverted, Status.Executing)

    val CANCELLED_PENDING = RequestStatus(Status.Cancelled, Status.Pending)
    val CANCELLED_EXECUTING = RequestStatus(Status.Cancelled, Status.Executing)
    val CANCELLED_COMPLETED = RequestStatus(Status.Cancelled, Status.Completed)
  }
}
