/*
 * Opens a local browser for each forwarded port that carries a screen-forwarding label. When a
 * client project session starts, ProtocolInitializer makes the project's service bind. bindModel
 * watches the protocol's forwarded ports for the service lifetime, takes a URL suffix from the
 * label, and then watches that port's state. A state without a socket address raises a warning
 * notification. A state with an address opens localhost at that port and suffix on a pooled
 * thread.
 */
package com.jetbrains.thinclient.screenForwarding

import com.intellij.ide.BrowserUtil
import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.util.application
import com.jetbrains.codeWithMe.model.RdForwardedPort
import com.jetbrains.codeWithMe.model.portForwardingModel
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.util.getLogger
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.warn
import com.jetbrains.rdclient.connection.ClientSessionListener
import com.jetbrains.thinclient.PlatformFrontendSplitBundle
import com.jetbrains.thinclient.connection.protocol

@Service(Service.Level.PROJECT)
class ScreenForwardingService(val project: Project) : LifetimedService() {
  companion object {
    private val logger = getLogger<ScreenForwardingService>()
    /**
     * Group id shared by every warning notification this service raises.
     */
    private const val notificationId = "ScreenForwardingOnClient"
  }


  fun bindModel() {
    project.protocol.portForwardingModel.ports.view(serviceLifetime) { lt: Lifetime, id: Int, portInfo: RdForwardedPort ->

      // The label looks like "screenForwardingWeb##<url suffix>"
      val screenForwardingLabel = portInfo.labels.firstOrNull { it.startsWith("screenForwardingWeb")} ?: return@view
      val splitString = screenForwardingLabel.split("##")
      // A label with no "##" part, such as "screenForwardingWeb", splits into one element and
      // gives an empty suffix, so the root URL opens. For "screenForwardingWeb##a##b", only "a" is
      // kept.
      val urlSuffix = if (1 < splitString.size) splitString[1] else ""


      // This block is bound to the port entry's lifetime lt, so it is dropped when that port
      // leaves the map, and it runs again for each new state value.
      portInfo.rdPortState.view(lt) { lt2: Lifetime, portState ->
        val socketAddress = portState.socketAddress
        if (socketAddress == null) {
          val failedReason = portState.failedReason
          Notification(notificationId, PlatformFrontendSplitBundle.message("screen.forwarding.attaching.client.failed.to.forward.port"), failedReason
                                                                                                                                         ?: "<unknown error>", NotificationType.WARNING).notify(project)
          return@view
        }

        logger.warn { "Client port = $portState" }

        // The browser launch is handed to a pooled thread instead of running inside the protocol
        // callback.
        application.executeOnPooledThread {
          runClient(socketAddress.port, urlSuffix)
        }
      }
    }
  }

  private fun runClient(clientPortNumber: Int, urlSuffix: String)
  {
    BrowserUtil.open("http://localhost:$clientPortNumber/$urlSuffix")
  }

  class ProtocolInitializer : ClientSessionListener {
    override fun projectSessionInitialized(lifetime: Lifetime, session: ClientProjectSession) {
      session.project.service<ScreenForwardingService>().bindModel()
    }
  }
}
