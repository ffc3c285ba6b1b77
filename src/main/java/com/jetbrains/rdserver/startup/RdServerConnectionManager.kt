package com.jetbrains.rdserver.startup

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.platform.split.connection.base.SelfSignedCertificate
import com.intellij.platform.split.connection.protocol.ICodeWithMeWire
import com.intellij.platform.split.connection.protocol.IPasswordAuthHandler
import com.intellij.platform.split.connection.protocol.wire.SessionTokenHandler
import com.intellij.platform.split.connection.protocol.wire.storage.WireStorage
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.connection.ClientAcceptState
import com.jetbrains.rdserver.core.BackendAppSessionImpl
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * Decides which clients may join the host, and as what: a subclass says which sessions it serves,
 * how a client proves itself and whether it controls the host. A client let in gets its session on
 * the host; a controller ends the connections of the controllers before it.
 */
abstract class RdServerConnectionManager(
  val lifetime: Lifetime,
  val hostCertificate: Lazy<SelfSignedCertificate.CertificateData>,
  val useAsymmetricEncryption: Boolean,
) {
  protected val logger: Logger = Logger.getInstance(RdServerConnectionManager::class.java)

  /** The projects the host shares with the clients it lets in. */
  val projects: MutableSet<Project> = ConcurrentHashMap.newKeySet()

  /** The wires of the clients let in. */
  val wireStorage: WireStorage = WireStorage()

  abstract fun isSessionAccepted(sessionId: String?): Boolean

  abstract fun createPasswordHandler(): IPasswordAuthHandler?

  abstract fun createSessionTokenHandler(): SessionTokenHandler?

  abstract fun isController(clientData: SecureClientData): Boolean

  abstract fun askForConfirmationIfNeeded(id: String, clientData: SecureClientData, wire: ICodeWithMeWire, futureToComplete: CompletableFuture<ClientAcceptState>)

  abstract fun terminateObsoleteConnections(clientId: ClientId)

  /**
   * A client asks, over its wire and protocol, to join the session it names; the password is the
   * one it gave, if any. Returns the answer: a client let in has its session on the host from now
   * on; one asked for the password may ask again with it.
   */
  fun acceptClient(sessionId: String?, clientData: SecureClientData, wire: ICodeWithMeWire, protocol: IProtocol, password: String?): ClientAcceptState {
    // Once the manager's lifetime has ended, every client is turned away before any confirmation
    // is asked.
    if (!lifetime.isAlive || !isSessionAccepted(sessionId)) {
      logger.info("Declining ${clientData.userName}: session $sessionId is not served here")
      return ClientAcceptState.Declined
    }
    val answer = CompletableFuture<ClientAcceptState>()
    // The subclass completes the answer, at once or after asking the host's user.
    askForConfirmationIfNeeded(wire.id, clientData, wire, answer)
    // Blocks the calling thread; with no answer within 60 seconds, get throws TimeoutException.
    var state = answer.get(CONFIRMATION_TIMEOUT_SECONDS, TimeUnit.SECONDS)
    // Password becomes Accepted only when a handler exists and the password matches; otherwise
    // Password goes back and the client may ask again.
    if (state == ClientAcceptState.Password && password != null) {
      val handler = createPasswordHandler()
      if (handler != null && handler.checkPassword(clientData.clientId, password)) state = ClientAcceptState.Accepted
    }
    // Declined, or Password left unresolved, returns before any wire or session is set up.
    if (state != ClientAcceptState.Accepted) return state

    val kind = if (isController(clientData)) ClientKind.CONTROLLER else ClientKind.FRONTEND
    // Earlier controller connections are ended before this client's wire is stored.
    if (kind == ClientKind.CONTROLLER) terminateObsoleteConnections(clientData.clientId)
    // Terminating the stored wire closes its transport.
    wireStorage.addWire(clientData.clientId, wire) { wire.transportInfo?.transport?.terminateTransport() }
    // Only when the stored wire is still this one; a newer wire under the same client id is left
    // alone.
    protocol.lifetime.onTermination { if (wireStorage.getWireOrNull(clientData.clientId)?.wireInfo?.wire === wire) wireStorage.terminateWire(clientData.clientId) }
    logger.info("Accepted ${clientData.userName} as $kind")
    // The session starts last, once the wire is stored.
    BackendAppSessionImpl.start(protocol, clientData.clientId, kind)
    return state
  }

  companion object {
    private const val CONFIRMATION_TIMEOUT_SECONDS = 60L
  }
}
