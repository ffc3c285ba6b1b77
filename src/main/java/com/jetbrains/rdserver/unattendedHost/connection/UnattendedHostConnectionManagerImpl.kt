/*
 * Server-side connection manager for an unattended host. It accepts sessions by optional id,
 * tracks attached projects while they live, and authenticates clients by password only, with no
 * session token handler. It decides controller status from a certificate flag plus token or
 * password history, and accepts controllers without prompting. When a new controller arrives, it
 * force-terminates every other stored wire.
 */
package com.jetbrains.rdserver.unattendedHost.connection

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.util.lifetime
import com.intellij.platform.split.connection.ConnectionDeclineReason
import com.intellij.platform.split.connection.base.SelfSignedCertificate
import com.intellij.platform.split.connection.protocol.ICodeWithMeWire
import com.intellij.platform.split.connection.protocol.IPasswordAuthHandler
import com.intellij.platform.split.connection.protocol.channel.frame.FrameFactory
import com.intellij.platform.split.connection.protocol.wire.SessionTokenHandler
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.connection.ClientAcceptState
import com.jetbrains.rdserver.connection.remoteDevHostCertificate
import com.jetbrains.rdserver.startup.RdServerConnectionManager
import com.jetbrains.rdserver.startup.SecureClientData
import java.util.concurrent.CompletableFuture

/**
 * Built with remoteDevHostCertificate and symmetric encryption; isController later reads that same
 * certificate through hostCertificate.
 */
class UnattendedHostConnectionManagerImpl(
  lifetime: Lifetime,
  val sessionId: String?,
) : RdServerConnectionManager(
  lifetime = lifetime,
  hostCertificate = remoteDevHostCertificate,
  useAsymmetricEncryption = false
) {
  /**
   * A null sessionId set at construction accepts any session. Otherwise only an exact match
   * passes: created with "abc", it accepts "abc" and rejects "xyz" and null.
   */
  override fun isSessionAccepted(sessionId: String?): Boolean {
    return this.sessionId == null || this.sessionId == sessionId
  }

  /**
   * The assertions only run when JVM assertions are enabled.
   */
  fun attachProject(project: Project) {
    assert(!project.isDefault) { "Can't attach to default project: $project" }
    assert(!project.isDisposed) { "Can't attach to disposed project: $project" }
    // The project stays in projects only while its lifetime is alive. If that lifetime has already
    // ended, nothing is added.
    project.lifetime.bracketIfAlive(
      openAction = { projects.add(project) },
      closeAction = { projects.remove(project) }
    )
  }

  /**
   * Without a password request from the token service, no password handler is returned.
   */
  override fun createPasswordHandler(): IPasswordAuthHandler? {
    val passwordRequest = UnattendedHostTokenService.instance.createPasswordRequest()
    return if (passwordRequest != null) {
      RdServerPasswordAuthHandler(passwordRequest)
    }
    else {
      null
    }
  }

  override fun createSessionTokenHandler(): SessionTokenHandler? = null

  /**
   * Casting hostCertificate.value throws if the certificate is not SelfSignedCertificateData.
   */
  override fun isController(clientData: SecureClientData): Boolean {
    @Suppress("TransitiveDependencyUsageIsProhibited")
    val productInfo = (this.hostCertificate.value as SelfSignedCertificate.SelfSignedCertificateData).productInfo
    // A missing productInfo, or isSet(1) not being true, means no client is treated as a
    // controller.
    if (productInfo?.isSet(1) != true) {
      return false
    }
    val tokenService = UnattendedHostTokenService.instance
    // Checks run in order and stop at the first true: joined via token, a previously used valid
    // token, then joined via password.
    return tokenService.wasClientJoinedViaToken(clientData.clientId) ||
           tokenService.hasClientUsedValidTokenPreviously(clientData) ||
           UnattendedModeManagerImpl.instance.wasClientJoinedViaPassword(clientData.clientId)
  }

  /**
   * No user is asked. The accept state comes straight from the unattended mode manager.
   */
  override fun askForConfirmationIfNeeded(
    id: String,
    clientData: SecureClientData,
    wire: ICodeWithMeWire,
    futureToComplete: CompletableFuture<ClientAcceptState>,
  ) {
    try {
      val acceptResult = UnattendedModeManagerImpl.instance.shouldAutomaticallyAcceptController(clientData)
      futureToComplete.complete(acceptResult)
    }
    catch (e: Throwable) {
      // The failure goes into the future so its waiter sees it rather than never getting a result.
      futureToComplete.completeExceptionally(e)
    }
  }

  override fun terminateObsoleteConnections(clientId: ClientId) {
    logger.info("Terminate active controller connections if any")
    // Collects stored wires whose key differs from the given clientId, so the incoming client's
    // own wire is spared.
    val controllerWires = wireStorage.filterWires { id, _ ->
      clientId != id
    }
    if (controllerWires.isEmpty()) {
      logger.info("Active controller connections not found. Skip termination.")
      return
    }

    logger.info("Active controller connection has been detected. Terminate existing connection.")
    // More than one wire is logged as an error, but all of them are still terminated.
    if (controllerWires.size > 1) {
      logger.error("Controller have <${controllerWires.size}> active wires at the same time. Invalid state. All wires will be terminated.")
    }

    controllerWires.forEach { wire ->
      terminateExistingConnection(wire.wireInfo.wire)
    }
    logger.info("All <${controllerWires.size}> previous controller connections has been successfully terminated")
  }

  private fun terminateExistingConnection(wire: ICodeWithMeWire) {
    val activeTransportInfo = wire.transportInfo
    logger.debug { "Start terminating controller wire: (id: ${wire.id})" }
    // The OtherControllerLaunched frame is sent only when a transport exists. The wire is removed
    // from storage either way.
    if (activeTransportInfo != null) {
      val frameToSend = FrameFactory.createForceTerminateWireFrame(ConnectionDeclineReason.OtherControllerLaunched)
      logger.debug { "Send frame to client: <${frameToSend.name}>" }
      activeTransportInfo.transport.send(frameToSend)
    }
    logger.debug { "Terminating controller wire: (id: ${wire.id})" }
    wireStorage.terminateWire(wire.clientId)
  }
}
