/*
 * Failure closure that shows the remote-dev error dialog with the failure's user-visible message.
 * It terminates the connection handling when the dialog is closed.
 */
package com.jetbrains.thinclient.gatewayLink

import com.intellij.platform.frontend.split.connection.exception.UnableToConnectException
import com.intellij.platform.frontend.split.connection.ui.ControllerConnectionNotifications
import kotlinx.coroutines.CoroutineScope

internal class GatewayLinkHandlerGtwLinkConnectionHandlingHandleConnectionFailureClosure4(
  private val e: Throwable,
  private val handling: GatewayLinkHandler.GtwLinkConnectionHandling,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // Precondition: e must be an UnableToConnectException, or this cast throws before any dialog
    // appears.
    val message = (e as UnableToConnectException).userVisibleMessage
    ControllerConnectionNotifications.showRemoteDevErrorDialog(
      rdErrorHtml = message,
      doOnClose = {
        handling.terminate()
      },
    )
  }
}
