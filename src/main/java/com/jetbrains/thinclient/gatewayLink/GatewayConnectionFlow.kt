/*
 * A link connection flow named "Gateway" that, when connected, passes the arguments' URL and user
 * name to the gateway link service's connectToGateway.
 */
package com.jetbrains.thinclient.gatewayLink

import com.intellij.platform.frontend.split.connection.link.ConnectionFlowArguments
import com.intellij.platform.frontend.split.connection.link.LinkConnectionFlow

class GatewayConnectionFlow(
  private val args: ConnectionFlowArguments,
) : LinkConnectionFlow {
  override val name: String = "Gateway"

  override suspend fun connect() {
    GatewayLinkService.getInstance().connectToGateway(
      uri = args.url,
      userName = args.userName,
    )
  }
}
