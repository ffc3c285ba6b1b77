/*
 * Failure closure that shows the dialog reporting that another controller has connected. It calls
 * terminate on the owning connection handling once that dialog is closed.
 */
package com.jetbrains.thinclient.gatewayLink

import com.intellij.platform.frontend.split.connection.ui.ControllerConnectionNotifications
import kotlinx.coroutines.CoroutineScope

internal class GatewayLinkHandlerGtwLinkConnectionHandlingHandleConnectionFailureClosure3(
  private val handling: GatewayLinkHandler.GtwLinkConnectionHandling,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    ControllerConnectionNotifications.showOtherControllerConnectedDialog(
      doOnClose = {
        handling.terminate()
      }
    )
  }
}
