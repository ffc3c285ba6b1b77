package com.jetbrains.rdserver.unattendedHost.connection

import kotlinx.coroutines.Job

/**
 * The condition that stops the event pumping: the notification job is over.
 */
internal class UnattendedHostLifetimeServiceAppWillBeClosedClosure1x1(private val syncJob: Job) : () -> Boolean {
  /**
   * Also true when the job failed or was cancelled, so pumping stops for any job that has ended.
   */
  override fun invoke(): Boolean = syncJob.isCompleted
}
