/*
 * Accepts a gwws or gwwss link, turns it into a ws or wss URI and builds a GatewayLinkHandler for
 * it. That handler is published in the `handler` field only while its lifetime is alive. Other
 * code reads the field to reach the current Gateway connection, as the log provider does. A link
 * with any other scheme creates no handler and sets a terminal connection state instead.
 */
package com.jetbrains.thinclient.gatewayLink

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.rd.util.lifetime
import com.intellij.openapi.util.SystemInfoRt
import com.intellij.platform.frontend.split.connection.ConnectionCode
import com.intellij.platform.frontend.split.connection.state.ClientConnectionStateService
import com.intellij.util.withScheme
import com.jetbrains.thinclient.PlatformFrontendSplitBundle
import java.net.URI

@Service
class GatewayLinkService {
  /**
   * Holds the handler whose lifetime is alive and is null before the first connection and after
   * that lifetime ends.
   */
  var handler: GatewayLinkHandler? = null

  companion object {
    private val logger = thisLogger()
    fun getInstance(): GatewayLinkService = service()
  }

  /**
   * The comparison is case-sensitive, so a scheme written as "GWWS" is rejected.
   */
  fun isGatewayLinkUrl(uri: URI): Boolean {
    return (uri.scheme == "gwws" || uri.scheme == "gwwss")
  }

  suspend fun connectToGateway(uri: URI, userName: String) {
    if (!isGatewayLinkUrl(uri)) {
      logger.warn("GTW connection requested with non-gwws link $uri, bug?")
      // Reports UNEXPECTED_ERROR with a localized message and returns before any handler exists.
      ClientConnectionStateService.setTerminalState(ConnectionCode.UNEXPECTED_ERROR.value,
                                                    PlatformFrontendSplitBundle.message("connection.status.unsupported.scheme"))
      return
    }

    // "gwws"/"gwwss" -> "ws"/"wss"
    val gatewayUri = uri.withScheme(uri.scheme.substring(2))

    val handler = GatewayLinkHandler(ApplicationManager.getApplication().lifetime, gatewayUri, userName)
    // bracketIfAlive runs the first block only if the lifetime is still alive and the second block
    // when it terminates. The field therefore tracks a single live handler, and the assert expects
    // that no earlier handler is still registered.
    handler.handlerLifetime.bracketIfAlive({
                                             assert(this@GatewayLinkService.handler == null)
                                             this@GatewayLinkService.handler = handler
                                           },
                                           {
                                             this@GatewayLinkService.handler = null
                                           })

    if (SystemInfoRt.isMac) {
      return
    }
  }
}
