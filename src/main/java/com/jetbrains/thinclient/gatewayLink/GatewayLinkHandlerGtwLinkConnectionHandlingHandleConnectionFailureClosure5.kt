/*
 * Fallback failure closure that shows the remote-dev error dialog with the "error.url.issue"
 * bundle message filled in with "Unknown". Closing the dialog terminates the connection handling.
 */
package com.jetbrains.thinclient.gatewayLink

import com.intellij.platform.frontend.split.connection.ui.ControllerConnectionNotifications
import com.jetbrains.rd.platform.codeWithMe.PlatformSplitBundle
import kotlinx.coroutines.CoroutineScope

internal class GatewayLinkHandlerGtwLinkConnectionHandlingHandleConnectionFailureClosure5(
  private val handling: GatewayLinkHandler.GtwLinkConnectionHandling,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    ControllerConnectionNotifications.showRemoteDevErrorDialog(
      rdErrorHtml = PlatformSplitBundle.message("error.url.issue", "Unknown"),
      doOnClose = {
        handling.terminate()
      },
    )
  }
}
