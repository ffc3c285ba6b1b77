/*
 * Suspend closure that leaves all open modal dialogs, then queues a forced, confirmed exit that
 * also restarts the application.
 */
package com.jetbrains.thinclient.gatewayLink

import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.impl.LaterInvocator
import com.intellij.util.application
import kotlinx.coroutines.CoroutineScope

internal class GatewayLinkHandlerAskClientRestartClosure : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // Modals are left first because the nonModal invocation below runs only once no modal dialog
    // is active.
    LaterInvocator.forceLeaveAllModals("Gateway-approved self-restart")
    application.invokeLater({
                              application.exit(true, true, true)
                            }, ModalityState.nonModal())
  }
}
