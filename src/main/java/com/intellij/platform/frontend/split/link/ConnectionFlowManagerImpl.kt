package com.intellij.platform.frontend.split.link

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.openapi.rd.util.lifetime
import com.intellij.openapi.util.Disposer
import com.intellij.platform.frontend.split.connection.ClientConnectionStorageService
import com.intellij.platform.frontend.split.connection.ConnectionCode
import com.intellij.platform.frontend.split.connection.FrontendApplicationKeys
import com.intellij.platform.frontend.split.connection.ProtocolConnectionData
import com.intellij.platform.frontend.split.connection.ThinClientInfo
import com.intellij.platform.frontend.split.connection.config.ClientConnectionConfiguration
import com.intellij.platform.frontend.split.connection.diagnostics.PingTracker
import com.intellij.platform.frontend.split.connection.exception.UnableToConnectException
import com.intellij.platform.frontend.split.connection.link.ConnectionFlowArguments
import com.intellij.platform.frontend.split.connection.link.LinkConnectionFlowHandler
import com.intellij.platform.frontend.split.connection.link.LinkFlowType
import com.intellij.platform.frontend.split.connection.link.remDevLinkFlowType
import com.intellij.platform.frontend.split.connection.state.ClientConnectionStateService
import com.intellij.platform.frontend.split.connection.termination.ConnectionTerminationCustomizer
import com.intellij.platform.frontend.split.connection.termination.ThinClientConnectionTerminationAction
import com.intellij.platform.split.connection.TransportType
import com.intellij.platform.split.connection.impl.CodeWithMeConnectionData
import com.intellij.platform.split.connection.impl.config.ConnectionConfiguration
import com.intellij.platform.split.connection.protocol.CodeWithMeWire
import com.intellij.platform.split.connection.protocol.transport.creator.Transport
import com.intellij.platform.split.connection.protocol.transport.creator.TransportInfo
import com.intellij.util.application
import com.intellij.util.fragmentParameters
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.platform.protocol.EdtScheduler
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdclient.client.FrontendAppSessionImpl
import com.jetbrains.rdclient.connection.ClientSessionListener
import com.jetbrains.thinclient.connection.ThinClientRdProjectViewSession
import java.net.ConnectException
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.time.TimeSource

/**
 * Connects this process to the backend of a join link. The link's authority is the address the
 * backend listens at; its fragment parameters "type" and "build" tell the kind of connection and the
 * backend's build.
 */
internal class ConnectionFlowManagerImpl : ConnectionFlowManager {
  /**
   * A connection that cannot be made, or that fails, ends in the CONNECTION_PROBLEM state.
   */
  override suspend fun connect(connectionFlowArgs: ConnectionFlowArguments) {
    // Failures of a flow and of a direct connection are both caught below.
    try {
      // A link of a kind that a flow handler knows (such as the gateway's) goes to that handler's flow.
      val flow = LinkConnectionFlowHandler.EP_NAME.extensionList.firstNotNullOfOrNull { it.createFlow(connectionFlowArgs) }
      if (flow != null) {
        // An unknown flow name records null. The type is recorded before connect, so it stays even
        // when connect fails.
        remDevLinkFlowType = LinkFlowType.entries.firstOrNull { it.name == flow.name }
        flow.connect()
        // A handled link is not also connected here.
        return
      }
      connectInThisProcess(connectionFlowArgs)
    }
    catch (e: CancellationException) {
      // Rethrown, so a cancelled connect is not recorded as a connection problem and the caller's
      // cancellation goes on.
      throw e
    }
    catch (e: Exception) {
      // Every other failure, an UnableToConnectException too, ends in CONNECTION_PROBLEM with the
      // exception's message.
      thisLogger().warn("Connection to ${connectionFlowArgs.url} failed", e)
      ClientConnectionStateService.setTerminalState(ConnectionCode.CONNECTION_PROBLEM.value, e.message)
    }
  }

  /**
   * Suspends for the whole session: it ends when a termination customizer asks for it (then its
   * action runs after the session is closed), when the backend goes away, or when cancelled.
   */
  override suspend fun connectInThisProcess(connectionFlowArgs: ConnectionFlowArguments) {
    val url = connectionFlowArgs.url
    // Nested in the application's lifetime, so the session also ends when the application shuts
    // down.
    val sessionLifetime = application.lifetime.createNested()
    val termination = try {
      // The protocol lives in this nested lifetime. The wire can end it without ending the session
      // first; the finally block ends both.
      val connection = sessionLifetime.createNested()
      val protocol = try {
        Protocol.connect(connection, url.authority, "Frontend of ${connectionFlowArgs.userName}", EdtScheduler)
      }
      catch (e: ConnectException) {
        // Only ConnectException is turned into UnableToConnectException. Other failures reach
        // connect's catch as they are.
        throw UnableToConnectException(ConnectionCode.CONNECTION_PROBLEM, e.message ?: "Cannot connect to $url", e)
      }
      val parameters = url.fragmentParameters
      // True only when "type" is present and is not "code_with_me" in any case.
      // "#type=CODE_WITH_ME" gives false, "#type=remote" true, and no type false.
      val isRemoteDev = parameters["type"]?.equals("code_with_me", ignoreCase = true) == false
      // A new random id for each connection. The build is null when the link has none.
      val connectionData = CodeWithMeConnectionData(url, UUID.randomUUID().toString(), parameters["build"], isRemoteDev)
      // Set before the session is registered, so code reacting to the registration sees this
      // connection's data.
      ThinClientInfo.connectionDataOrNull = connectionData
      storeWire(protocol, connection, isRemoteDev)

      // The connection's health is measured for as long as the session lasts.
      application.putUserData(FrontendApplicationKeys.pingTrackerKey, PingTracker(sessionLifetime, protocol))

      // Order: the session is registered, then the state is Connected, then listeners are told.
      // Listeners find the session already registered.
      val appSession = FrontendAppSessionImpl(protocol)
      // The session is disposed when the session lifetime ends.
      Disposer.register(sessionLifetime.createNestedDisposable(), appSession)
      application.service<ClientSessionsManager<ClientAppSession>>().registerSession(appSession, appSession)
      ClientConnectionStateService.setConnected()
      application.messageBus.syncPublisher(ClientSessionListener.TOPIC).appSessionInitialized(sessionLifetime, appSession)

      coroutineScope {
        // Projects are viewed while termination is awaited. Once it is decided they are cancelled
        // and waited for, so no project work outlives the session.
        val projects = launch { ThinClientRdProjectViewSession.viewSolutions(ProtocolConnectionData(protocol, connectionData)) }
        awaitTermination(protocol).also { projects.cancelAndJoin() }
      }
    }
    finally {
      // Runs on success, failure and cancellation alike. It ends the ping tracker, the app session
      // and the connection.
      sessionLifetime.terminate()
    }
    // Null means the protocol ended before any customizer asked to end it.
    if (termination == null) {
      ClientConnectionStateService.setTerminalState(ConnectionCode.CONNECTION_PROBLEM.value, "The backend closed the connection")
      return
    }
    thisLogger().info("Connection to $url terminated: ${termination.message}")
    // The state shows CLIENT_DISCONNECTED before the action runs.
    ClientConnectionStateService.setTerminalState(ConnectionCode.CLIENT_DISCONNECTED.value, termination.message)
    termination.runAfterTermination()
  }

  /**
   * Keeps the connection's wire for this client until the connection ends; the wire itself, when
   * terminated, ends the connection. A terminated transport leaves the wire disconnected until a new
   * transport is ready, or ends the connection when none is ready in time (see [reconnect]).
   */
  private fun storeWire(protocol: Protocol, connection: LifetimeDefinition, isRemoteDev: Boolean) {
    // Wires are stored by the local client id, so a later connection in this process uses the same
    // key.
    val clientId = ClientId.localId
    val wire = CodeWithMeWire(UUID.randomUUID().toString(), clientId, null, protocol.wire)
    fun newTransport(): TransportInfo = TransportInfo(Transport {
      // Runs when the transport ends. The wire shows no transport and is marked disconnected until
      // a new one is ready.
      wire.transportInfo = null
      // Queued on the protocol's scheduler, like every change of the wire's state.
      protocol.scheduler.queue { protocol.setWireConnected(false) }
      connection.coroutineScope.launch {
        // Passes newTransport itself, so a new transport that drops again reconnects the same way.
        // Null ends the connection.
        val transport = reconnect(isRemoteDev, ::newTransport) ?: return@launch connection.terminate()
        wire.transportInfo = transport
        protocol.scheduler.queue { protocol.setWireConnected(true) }
      }
    }, TransportType.Direct)
    wire.transportInfo = newTransport()
    val wireStorage = ClientConnectionStorageService.instance.wireStorage
    // Terminating the wire from the storage ends the connection.
    wireStorage.addWire(clientId, wire) { connection.terminate() }
    // Removes the wire only if it is still this one. A newer connection's wire under the same
    // client id is left alone.
    protocol.lifetime.onTermination { if (wireStorage.getWireOrNull(clientId)?.wireInfo?.wire === wire) wireStorage.terminateWire(clientId) }
  }

  /**
   * A new transport, or null when none gets ready: each attempt may take the transport-ready timeout
   * (in one process a transport is ready at once, so only a zero timeout fails it), and a failed one
   * is tried again after the retry delay, up to the retry limit and until the wire's lifetime timeout
   * has passed since the drop.
   */
  private suspend fun reconnect(isRemoteDev: Boolean, createTransport: () -> TransportInfo): TransportInfo? {
    // Time counts from the drop, not from each attempt.
    val dropped = TimeSource.Monotonic.markNow()
    // Limit + 1 attempts: the first at once, then one after each retry delay. A guest with limit
    // 10 and a 5 s delay makes 11, the last starting about 50 s after the drop.
    repeat(ClientConnectionConfiguration.getConnectionRetriesLimit(isRemoteDev).value + 1) { attempt ->
      if (attempt > 0) delay(ClientConnectionConfiguration.getDelayBetweenConnectionRetry().value)
      // Checked before each attempt, so none starts once the wire's lifetime timeout has passed.
      if (dropped.elapsedNow() > ConnectionConfiguration.getWireLifetimeTimeout(isRemoteDev).value) return null
      // The first transport made in time is returned at once.
      withTimeoutOrNull(ConnectionConfiguration.transportReadyTimeout) { createTransport() }?.let { return it }
    }
    return null
  }

  /**
   * The first termination action asked for, or null when the connection is lost first.
   */
  private suspend fun awaitTermination(protocol: IProtocol): ThinClientConnectionTerminationAction? = coroutineScope {
    // Completes with null when the protocol's lifetime ends.
    val lost = CompletableDeferred<ThinClientConnectionTerminationAction?>()
    protocol.lifetime.onTermination { lost.complete(null) }
    // Every customizer is awaited at once, each in a child coroutine.
    val requested = ConnectionTerminationCustomizer.EP_NAME.extensionList.map { async { it.getTerminationActionSuspending() } }
    select {
      lost.onAwait { it }
      requested.forEach { action -> action.onAwait { it } }
    }.also { coroutineContext.cancelChildren() }
  }

  /**
   * The loop connects through this manager.
   */
  override fun createConnectionLoop(userName: String, handling: LinkConnectionHandling): LinkConnectionLoop =
    LinkConnectionLoopImpl(userName, handling, this)
}
