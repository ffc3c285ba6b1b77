/*
 * Adapts the remote-development ConnectionManager interface to the thin client's split-frontend
 * connection flow. connect starts a UI coroutine tied to the application lifetime, sets up the
 * connection state from the URI, runs the connection flow and then calls onDone. This view cannot
 * be closed. The companion derives the backend host name from the current connection data.
 */
package com.jetbrains.thinclient.connection

import com.intellij.codeWithMe.ClientId
import com.intellij.codeWithMe.asContextElement
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.externalSystem.service.execution.NotSupportedException
import com.intellij.openapi.rd.util.launchOnUi
import com.intellij.openapi.rd.util.lifetime
import com.intellij.platform.frontend.split.connection.ThinClientInfo
import com.intellij.platform.frontend.split.connection.link.ConnectionFlowArguments
import com.intellij.platform.frontend.split.connection.state.ClientConnectionStateService
import com.intellij.platform.frontend.split.link.ConnectionFlowManager
import com.intellij.remoteDev.ui.ConnectionManager
import com.intellij.util.application
import com.intellij.util.fragmentParameters
import com.jetbrains.rd.platform.codeWithMe.PlatformSplitBundle
import java.net.URI

class ThinClientConnectionManager : ConnectionManager {
  override fun getProductName(): String = PlatformSplitBundle.message("product.name")

  override fun connect(userName: String, uri: URI, onDone: () -> Unit) {
    // ModalityState.any() lets the block run even while a modal dialog is open, and the local
    // ClientId makes it run as the local client; the block is cancelled when the application
    // lifetime ends.
    application.lifetime.launchOnUi(ModalityState.any().asContextElement() + ClientId.localId.asContextElement()) {
      // The connection state is set up from the URI before the flow starts.
      ClientConnectionStateService.initStateByUri(uri)
      val connectionFlowArgs = ConnectionFlowArguments(userName, uri)

      ConnectionFlowManager.getInstance().connect(connectionFlowArgs)
      // onDone is reached only if connect returns without throwing.
      onDone()
    }
  }

  /**
   * Callers should check this before calling close, which always throws.
   */
  override val canClose: Boolean
    get() = false

  override fun close(): Unit = throw NotSupportedException("Can not close this view")

  companion object {
    var defaultUrl: String? = null

    /**
     * The backend's remoteId fragment parameter if present, otherwise the host of the original URL.
     */
    val hostName: String
      get() {
        val uri = ThinClientInfo.connectionData.originalUrl
        // For a fragment "remoteId=abc" this yields "abc"; an empty or missing remoteId falls back
        // to the URL's host.
        val backendHost = uri.fragmentParameters["remoteId"]?.takeIf(String::isNotEmpty)
        return backendHost ?: uri.host
      }
  }
}
