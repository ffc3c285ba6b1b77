package com.jetbrains.rdserver.core

import com.intellij.codeWithMe.ClientId
import com.intellij.idea.AppMode
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientAppSessionImpl
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.components.service
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.openapi.util.Disposer
import com.jetbrains.rd.framework.IProtocol

/**
 * The host's session of one connected client: it lasts as long as the protocol of that client's
 * connection.
 */
class BackendAppSessionImpl private constructor(val protocol: IProtocol, clientId: ClientId, kind: ClientKind) :
  ClientAppSessionImpl(clientId, kind) {
  override fun toString() = "BackendAppSession(${clientId.value}, $kind)"

  companion object {
    /**
     * Starts the session of a client that connected over the protocol: it is registered with the
     * application and the listeners hear of it; when the connection ends, they hear it is about to
     * end, and it is disposed.
     */
    fun start(protocol: IProtocol, clientId: ClientId, kind: ClientKind): BackendAppSessionImpl = AppMode.runAsRemoteDevHost {
      val application = ApplicationManager.getApplication()
      val session = BackendAppSessionImpl(protocol, clientId, kind)
      // Nested in the protocol's lifetime, so it ends when the connection ends.
      val lifetime = protocol.lifetime.createNested()
      // Ties the session's disposal to the nested lifetime.
      Disposer.register(lifetime.createNestedDisposable(), session)
      application.service<ClientSessionsManager<ClientAppSession>>().registerSession(session, session)
      // Added after the disposal; the lifetime runs its actions in reverse order, so listeners
      // hear of the end before the session is disposed.
      lifetime.onTermination {
        // The callback runs later, outside the host-mode block above, so it enters host mode
        // again.
        AppMode.runAsRemoteDevHost { application.messageBus.syncPublisher(RemoteClientSessionListener.TOPIC).beforeAppSessionDestroyed(session) }
      }
      // Listeners get the nested lifetime, so what they bind to it ends with the session.
      application.messageBus.syncPublisher(RemoteClientSessionListener.TOPIC).appSessionInitialized(lifetime, session)
      session
    }
  }
}

/**
 * The protocol of the client's connection; fails for a session that is not the host's.
 */
val ClientAppSession.protocol: IProtocol
  get() = (this as? BackendAppSessionImpl)?.protocol ?: error("$this is no session of this host")
