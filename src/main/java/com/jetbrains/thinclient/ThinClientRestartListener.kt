/*
 * When the application closes for a restart, tells the Gateway link handler, if one exists, that
 * the client is restarting. Plain exits return at once.
 */
package com.jetbrains.thinclient

import com.intellij.ide.AppLifecycleListener
import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.thinclient.gatewayLink.GatewayLinkService

class ThinClientRestartListener : AppLifecycleListener {
  override fun appWillBeClosed(isRestart: Boolean) {
    if (!isRestart) return
    val handler = GatewayLinkService.getInstance().handler
    logger.info("Client is going to restart; GW handler present: ${handler != null}")
    handler?.notifyClientRestart()
  }

  companion object {
    private val logger = Logger.getInstance(ThinClientRestartListener::class.java)
  }
}
