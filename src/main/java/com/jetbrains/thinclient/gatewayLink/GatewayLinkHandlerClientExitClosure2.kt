/*
 * Suspend closure that shuts down the client: it leaves all modal dialogs, waits two seconds, logs
 * that it is exiting, and then queues a forced, confirmed exit on the non-modal queue.
 */
package com.jetbrains.thinclient.gatewayLink

import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.impl.LaterInvocator
import com.intellij.util.application
import com.jetbrains.rd.platform.util.applicationEx
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class GatewayLinkHandlerClientExitClosure2 : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    LaterInvocator.forceLeaveAllModals("Gateway client is closing")
    delay(2000)
    GatewayLinkHandler.logger.info("Gateway Link Handler. Client is restart ready, exiting the application")
    application.invokeLater({
                              // Unlike the restart closure, the last flag here is false, so the
                              // application exits instead of restarting.
                              applicationEx.exit(true, true, false)
                            }, ModalityState.nonModal())
  }
}
