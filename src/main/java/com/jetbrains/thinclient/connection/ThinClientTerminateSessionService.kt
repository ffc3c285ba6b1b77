/*
 * Gives the application one shared signal for requesting a connection termination action; each
 * subscriber to requestTerminationSignal receives every fired action.
 */
package com.jetbrains.thinclient.connection

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.platform.frontend.split.connection.termination.ThinClientConnectionTerminationAction
import com.jetbrains.rd.util.reactive.Signal

@Service(Service.Level.APP)
class ThinClientTerminateSessionService {
  val requestTerminationSignal: Signal<ThinClientConnectionTerminationAction> = Signal()

  companion object {
    fun getInstance(): ThinClientTerminateSessionService {
      return service<ThinClientTerminateSessionService>()
    }
  }
}
