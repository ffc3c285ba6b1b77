/*
 * Supplies the termination action for a connection by suspending until the unattended host
 * service's hostTerminated signal fires, then wrapping that HostTerminatedInfo in an
 * UnattendedHostTerminationAction.
 */
package com.jetbrains.thinclient.unattendedHost.connection.termination

import com.intellij.platform.frontend.split.connection.termination.ConnectionTerminationCustomizer
import com.intellij.platform.frontend.split.connection.termination.ThinClientConnectionTerminationAction
import com.intellij.platform.frontend.split.connection.unattendedHost.connection.termination.UnattendedHostTerminationService
import com.jetbrains.rd.util.reactive.asFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

class UnattendedHostTerminationCustomizer : ConnectionTerminationCustomizer {
  /**
   * first() suspends until one value arrives and then stops collecting, so only the first
   * termination event shapes the returned action.
   */
  override suspend fun getTerminationActionSuspending(): ThinClientConnectionTerminationAction {
    return UnattendedHostTerminationService.instance
      .hostTerminated
      .asFlow()
      .map(::UnattendedHostTerminationAction)
      .first()
  }
}
