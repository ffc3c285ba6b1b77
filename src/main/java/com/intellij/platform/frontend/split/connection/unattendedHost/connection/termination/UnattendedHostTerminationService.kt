package com.intellij.platform.frontend.split.connection.unattendedHost.connection.termination

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.jetbrains.codeWithMe.model.CodeWithMeUnattendedHostControlModel
import com.jetbrains.codeWithMe.model.HostTerminatedInfo
import com.jetbrains.rd.protocol.RootExtListener
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.ISource
import com.jetbrains.rd.util.reactive.Signal

/**
 * Tells when the unattended host this client controls is about to exit or restart, as the host
 * announces it on the control model of the connection.
 */
@Service(Service.Level.APP)
class UnattendedHostTerminationService {
  /**
   * One signal for the whole application, fed by the control model of every connection.
   * Subscribers hear announcements from any of them.
   */
  private val hostTerminatedSignal = Signal<HostTerminatedInfo>()

  val hostTerminated: ISource<HostTerminatedInfo> get() = hostTerminatedSignal

  /**
   * Called for each control model that a session creates.
   */
  class Listener : RootExtListener<CodeWithMeUnattendedHostControlModel> {
    override fun extensionCreated(lifetime: Lifetime, session: ClientAppSession, model: CodeWithMeUnattendedHostControlModel) {
      // Only announcements made while this connection lasts are passed on.
      model.hostTerminated.advise(lifetime) { instance.hostTerminatedSignal.fire(it) }
    }
  }

  companion object {
    /**
     * Looks the service up on each access, so the listener always feeds the application's single
     * signal.
     */
    val instance: UnattendedHostTerminationService
      get() = service()
  }
}
