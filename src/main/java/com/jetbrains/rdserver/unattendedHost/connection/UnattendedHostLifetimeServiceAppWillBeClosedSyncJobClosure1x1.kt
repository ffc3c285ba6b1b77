package com.jetbrains.rdserver.unattendedHost.connection

import com.jetbrains.codeWithMe.model.UnattendedHostTerminationReason
import kotlinx.coroutines.CoroutineScope

/**
 * Tells the controller that the host is going away: restarting, or exiting for good.
 */
internal class UnattendedHostLifetimeServiceAppWillBeClosedSyncJobClosure1x1(
  private val isRestart: Boolean,
  private val service: UnattendedHostLifetimeService,
) : suspend (CoroutineScope) -> Unit {
  /**
   * The scope goes unused; isRestart true gives RESTART, false gives EXIT.
   */
  override suspend fun invoke(scope: CoroutineScope) {
    service.notifyClientOnExit(if (isRestart) UnattendedHostTerminationReason.RESTART else UnattendedHostTerminationReason.EXIT)
  }
}
