/*
 * Waits for a termination request and hands over the requested action unchanged.
 */
package com.jetbrains.thinclient.connection.termination

import com.intellij.platform.frontend.split.connection.termination.ConnectionTerminationCustomizer
import com.intellij.platform.frontend.split.connection.termination.ThinClientConnectionTerminationAction
import com.jetbrains.rd.util.reactive.asFlow
import com.jetbrains.thinclient.connection.ThinClientTerminateSessionService
import kotlinx.coroutines.flow.first

/**
 * Provides the termination action that is requested through [ThinClientTerminateSessionService].
 */
internal class ThinClientTerminateSessionCustomizer : ConnectionTerminationCustomizer {
  override suspend fun getTerminationActionSuspending(): ThinClientConnectionTerminationAction {
    // The signal's value is itself the action, so no mapping is needed. The call suspends until
    // the first request arrives, returns it, and ignores any later requests.
    return ThinClientTerminateSessionService.getInstance().requestTerminationSignal.asFlow().first()
  }
}
