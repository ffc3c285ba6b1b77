package com.intellij.platform.frontend.split.connection

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.platform.split.connection.protocol.wire.storage.WireStorage

/**
 * The wires of this client's connections, by client id; the connection-settings widget and the
 * internal drop actions find the current wire and its transport here.
 */
@Service(Service.Level.APP)
class ClientConnectionStorageService {
  /**
   * One storage for the whole application, made with the service. Connections keep their wires
   * apart by client id.
   */
  val wireStorage: WireStorage = WireStorage()

  companion object {
    // Looks the service up on each access.
    val instance: ClientConnectionStorageService
      get() = service()
  }
}
