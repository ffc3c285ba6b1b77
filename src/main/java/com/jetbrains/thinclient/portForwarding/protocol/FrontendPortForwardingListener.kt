/*
 * Connects the frontend to the port forwarding protocol model once the extension is created. The
 * model's enabled flag is copied into the manager's portForwardingEnabled property. While that
 * property is true, the listener handles browser-open requests, ports and reverse-forwarding
 * confirmations, all tied to that enabled period. Each port goes by direction to the manager's
 * direct or reversed setup, and a setup exception is reported back as a FAILED port state.
 * Separately, the reverse-port persistence setting is sent to the model at start and on each
 * registry change.
 */
package com.jetbrains.thinclient.portForwarding.protocol

import com.intellij.ide.BrowserUtil
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.rd.util.setSuspendPreserveClientId
import com.intellij.openapi.ui.MessageDialogBuilder
import com.intellij.platform.frontend.split.connection.ConnectionInfoProvider
import com.jetbrains.codeWithMe.model.PortForwardingModel
import com.jetbrains.codeWithMe.model.RdForwardedPort
import com.jetbrains.codeWithMe.model.RdPortDirectionType
import com.jetbrains.codeWithMe.model.RdPortState
import com.jetbrains.codeWithMe.model.SocketState
import com.jetbrains.rd.protocol.RootExtListener
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.flowInto
import com.jetbrains.rd.util.reactive.whenTrue
import com.jetbrains.thinclient.PlatformFrontendSplitBundle
import com.jetbrains.thinclient.portForwarding.ThinClientPortForwardingManager
import java.util.UUID

class FrontendPortForwardingListener : RootExtListener<PortForwardingModel> {
  companion object {
    private val logger = Logger.getInstance(Companion::class.java)
  }

  override fun extensionCreated(lifetime: Lifetime, session: ClientAppSession, model: PortForwardingModel) {
    // Setup runs only if the extension's lifetime is still alive; otherwise nothing is subscribed.
    lifetime.executeIfAlive {
      val portForwardingEnabledProperty = ThinClientPortForwardingManager.getInstance(session).portForwardingEnabled
      model.enabled.flowInto(lifetime, portForwardingEnabledProperty)
      // whenTrue hands out a nested lifetime lt that ends when the property turns false. The
      // subscriptions below are dropped when forwarding is disabled and made again if it is
      // re-enabled.
      portForwardingEnabledProperty.whenTrue(lifetime) { lt ->
        logger.info("Port forwarding received state: enabled")
        model.openUrlInBrowser.advise(lt) { BrowserUtil.browse(it) }
        // view calls the handler for each port already present and each one added later. Its
        // portLifetime ends when that entry is removed or lt ends.
        model.ports.view(lt) { portLifetime, _, rdPort ->
          handleForwardedPort(session, portLifetime, rdPort)
        }
        // The backend's question is answered with the user's yes/no choice: the dialog's boolean
        // is the call's result.
        model.askReverseForwardingConfirmation.setSuspendPreserveClientId { _, port ->
          val hostName = try {
            // Any failure reading the backend name falls back to a fixed placeholder, so the
            // dialog can still be shown.
            ConnectionInfoProvider.backendName
          }
          catch (_: Throwable) {
            "..."
          }

          MessageDialogBuilder
            .yesNo(PlatformFrontendSplitBundle.message("dialog.port.forwarding.reverse.forwarding.confirmation.title"),
                   PlatformFrontendSplitBundle.message("dialog.port.forwarding.reverse.port.confirmation.text", hostName, port))
            .yesText(PlatformFrontendSplitBundle.message("dialog.port.forwarding.reverse.forwarding.confirmation.allow.button.text"))
            .noText(PlatformFrontendSplitBundle.message("dialog.port.forwarding.reverse.forwarding.confirmation.deny.button.text"))
            .ask(null)
        }
      }

      // This is registered outside the whenTrue block, so the persistence setting is sent whether
      // or not forwarding is enabled.
      ThinClientPortForwardingManager.getInstance(session).addPortForwardingRegistryChangeListener {
        model.allowPersistReversePorts.fire(it.asBoolean())
      }

      //init state on start
      model.allowPersistReversePorts.fire(ThinClientPortForwardingManager.getInstance(session).getStoreReverseEnabled())
    }
  }

  private fun handleForwardedPort(
    session: ClientAppSession,
    portLifetime: Lifetime,
    rdPort: RdForwardedPort,
  ) {
    when (rdPort.directionType) {
      RdPortDirectionType.DIRECT -> {
        handleDirectForwarding(session, portLifetime, rdPort)
      }
      RdPortDirectionType.REVERSED -> {
        handleReverseForwarding(session, portLifetime, rdPort)
      }
    }
  }

  private fun handleDirectForwarding(session: ClientAppSession, portLifetime: Lifetime, rdPort: RdForwardedPort) {
    logger.info("Port Forwarding Listener. Received new direct forwarding request for address: <${rdPort.desiredSocketAddress}>")
    try {
      ThinClientPortForwardingManager
        .getInstance(session)
        .initDirectForwarding(portLifetime, UUID.randomUUID().toString(), rdPort)
    }
    catch (t: Throwable) {
      val message = "Failed to process direct port forwarding on frontend. Failed with messages: ${t.message}"
      // Failures are not rethrown; the port's state becomes FAILED and carries the exception
      // message, so the failure is reported through the port itself.
      rdPort.rdPortState.set(RdPortState(SocketState.FAILED, null, message))
    }
  }

  private fun handleReverseForwarding(session: ClientAppSession, portLifetime: Lifetime, rdPort: RdForwardedPort) {
    logger.info("Port Forwarding Listener. Received new reverse forwarding request for address: <${rdPort.desiredSocketAddress}>")
    try {
      ThinClientPortForwardingManager
        .getInstance(session)
        .initReversedForwarding(portLifetime, rdPort)
    }
    catch (t: Throwable) {
      val message = "Failed to process reverse port forwarding on frontend. Failed with messages: ${t.message}"
      rdPort.rdPortState.set(RdPortState(SocketState.FAILED, null, message))
    }
  }
}
