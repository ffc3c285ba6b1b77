/*
 * Offers gateway connection flows: it is active only while the gateway link service holds a
 * handler, and it builds flows only for URLs the service accepts as gateway links.
 */
package com.jetbrains.thinclient.gatewayLink

import com.intellij.platform.frontend.split.connection.link.ConnectionFlowArguments
import com.intellij.platform.frontend.split.connection.link.LinkConnectionFlow
import com.intellij.platform.frontend.split.connection.link.LinkConnectionFlowHandler

class GatewayConnectionFlowHandler : LinkConnectionFlowHandler {
  override val name: String
    get() = "gateway"

  override val isActive: Boolean
    get() = GatewayLinkService.getInstance().handler != null

  override fun createFlow(url: ConnectionFlowArguments): LinkConnectionFlow? {
    return if (GatewayLinkService.getInstance().isGatewayLinkUrl(url.url)) {
      GatewayConnectionFlow(url)
    } else {
      // Returning null means this handler does not take the URL.
      null
    }
  }
}
