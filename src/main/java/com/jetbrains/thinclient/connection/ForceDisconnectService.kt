/*
 * Holds one application-wide signal with no payload. Firing disconnect notifies whoever is
 * subscribed to it.
 */
package com.jetbrains.thinclient.connection

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.jetbrains.rd.util.reactive.Signal

@Service(Service.Level.APP)
class ForceDisconnectService {
  companion object {
    fun getInstance(): ForceDisconnectService = service()
  }

  val disconnect = Signal<Unit>()
}
