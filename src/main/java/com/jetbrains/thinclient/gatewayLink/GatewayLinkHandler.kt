/*
 * Keeps the client side of a WebSocket link to the gateway named by gtwUri. It holds one current
 * WS client in a reactive property, replaces it after recoverable failures, and routes each
 * incoming gateway message to code that reconnects, switches or closes the project connection
 * loop. Outgoing messages are JSON-encoded and sent only while the current socket is open. All
 * work is bound to a nested handler lifetime; closing records GatewayClose as the last gateway
 * message, which then blocks further message handling and new clients, and the lifetime ends a
 * second later. Restart and log requests store one-shot callbacks that the matching gateway reply
 * invokes.
 */
package com.jetbrains.thinclient.gatewayLink

import com.intellij.ide.impl.ProjectUtil
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.rd.util.launchOnUi
import com.intellij.openapi.rd.util.lifetime
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.BuildNumber
import com.intellij.openapi.util.registry.Registry
import com.intellij.platform.diagnostic.telemetry.TelemetryManager
import com.intellij.platform.diagnostic.telemetry.helpers.use
import com.intellij.platform.frontend.split.connection.ConnectionCode
import com.intellij.platform.frontend.split.connection.exception.UnableToConnectException
import com.intellij.platform.frontend.split.connection.link.LinkFlowType
import com.intellij.platform.frontend.split.link.ConnectionFlowManager
import com.intellij.platform.frontend.split.link.LinkConnectionHandling
import com.intellij.platform.frontend.split.link.LinkConnectionLoop
import com.intellij.platform.split.connection.impl.exception.TerminalConnectionException
import com.intellij.platform.split.statistics.CodeWithMeLifecycleUsagesCollector
import com.intellij.remoteDev.thinClientLink.ClientToGtwMessage
import com.intellij.remoteDev.thinClientLink.ClientToGtwMessage.ClientAsksLogs
import com.intellij.remoteDev.thinClientLink.ClientToGtwMessage.ClientRestart
import com.intellij.remoteDev.thinClientLink.ClientToGtwMessage.ClientSelfRestart
import com.intellij.remoteDev.thinClientLink.GtwToClientMessage
import com.intellij.remoteDev.thinClientLink.GtwToClientMessage.GatewayCapabilities
import com.intellij.remoteDev.thinClientLink.GtwToClientMessage.GatewayClose
import com.intellij.remoteDev.thinClientLink.GtwToClientMessage.GatewayLogs
import com.intellij.remoteDev.thinClientLink.GtwToClientMessage.GatewayReconnecting
import com.intellij.remoteDev.thinClientLink.GtwToClientMessage.NetworkLatency
import com.intellij.remoteDev.thinClientLink.GtwToClientMessage.RequestWindowFocus
import com.intellij.remoteDev.thinClientLink.GtwToClientMessage.RestartReady
import com.intellij.remoteDev.thinClientLink.GtwToClientMessage.UpdateLink
import com.intellij.util.application
import com.intellij.util.fragmentParameters
import com.intellij.util.newURIWithFragmentParameters
import com.intellij.util.withFragment
import com.intellij.util.io.blockingDispatcher
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.viewNotNull
import com.jetbrains.rd.util.threading.coroutines.launch
import com.jetbrains.thinclient.PlatformFrontendSplitBundle
import com.jetbrains.thinclient.diagnostics.ThinClientDiagnosticsService
import com.jetbrains.thinclient.welcomeScreen.ThinClientWelcomeManager
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import java.net.URI
import java.time.Duration
import java.util.concurrent.atomic.AtomicLong

/**
 * Construction immediately starts the socket, the ping loop and a background coroutine, so
 * creating an instance opens the link at once.
 */
class GatewayLinkHandler(lifetime: Lifetime, val gtwUri: URI, val userName: String) {

  companion object {
    internal val logger = logger<GatewayLinkHandler>()
    private val serializer = ClientToGtwMessage.serializer()
    /**
     * Minimum spacing between client creations: createNewClient sets the epoch to now plus 1000
     * ms, and onWsFailure waits out the remainder, so a failure 300 ms after creation waits 700
     * ms.
     */
    private val createClientThresholdDuration = Duration.ofSeconds(1)
    /**
     * Read from the registry on every access, so a registry change affects later calls.
     */
    private val selfRestartSupported: Boolean get() = Registry.`is`("com.jetbrains.thinclient.selfRestartSupported")

    /**
     * Built anew on each access from the registry flag and the current process id.
     */
    private val clientCapabilities: ClientToGtwMessage.ClientCapabilities
      get() = ClientToGtwMessage.ClientCapabilities(
        isSelfRestartingSupported = selfRestartSupported,
        clientPid = ProcessHandle.current().pid()
      )
  }

  /**
   * Nested so it ends with the outer lifetime, but closeClient can also end it on its own.
   */
  private val handlerLifetimeDef = lifetime.createNested()
  val handlerLifetime: Lifetime = handlerLifetimeDef.lifetime

  /**
   * The gateway URI without its fragment, used in most log lines instead of gtwUri.
   */
  private val logUri = gtwUri.withFragment(null).toString()
  /**
   * Holds at most one client; setting a new value ends the previous client's view lifetime in
   * initSocketHandler, which closes it, and setting null closes it without a replacement.
   */
  private val wsClient: Property<GatewayLinkWsClient?> = Property(null)

  /**
   * Starts as GatewayReconnecting so nothing is blocked at first; it is updated after every
   * handled message, and once it is GatewayClose, onMessage and createNewClient refuse further
   * work.
   */
  private var lastMessageFromGateway: GtwToClientMessage = GtwToClientMessage.GatewayReconnecting

  /**
   * Epoch milliseconds before which no new client should be created; 0 means no wait.
   */
  private val createClientThresholdEpoch = AtomicLong(0)

  /**
   * Callback to call upon incoming [GtwToClientMessage.RestartReady]
   */
  private var restartHandler: (() -> Unit)? = null

  /**
   * One-shot callback set by askGtwForLogsPath and cleared after GatewayLogs arrives; a second
   * request before the reply replaces the first callback.
   */
  private var logsCollected: ((String) -> Unit)? = null

  /**
   * Treated as not self-restart aware until the gateway sends GatewayCapabilities.
   */
  private var gatewayCapabilities: GtwToClientMessage.GatewayCapabilities = GtwToClientMessage.GatewayCapabilities(false)

  /**
   * Failures of this loop come back to GtwLinkConnectionHandling below.
   */
  internal val linkConnectionLoop: LinkConnectionLoop = ConnectionFlowManager.getInstance().createConnectionLoop(userName, GtwLinkConnectionHandling())

  /**
   * A missing or unparsable gtw_build fragment parameter falls back to build 0, which never passes
   * the check in onWsOpen.
   */
  private val gatewayBuild: BuildNumber = (gtwUri.fragmentParameters["gtw_build"] ?: "0").let { BuildNumber.fromStringWithProductCode(it, "GW") ?: BuildNumber("GW", 0) }

  internal inner class GtwLinkConnectionHandling() : LinkConnectionHandling {
    /**
     * The first branch is tested before the terminal branch, so an initial
     * UnableToConnectException only reports ProjectOpenFailed and leaves the handler alive. A new
     * connection then comes only through joinLinkUpdated. Other terminal exceptions either run an
     * EDT closure chosen by connection code or close the client. Any other exception is logged as
     * an error before its EDT closure runs.
     */
    override suspend fun handleConnectionFailure(e: Throwable, isInitialConnection: Boolean) {
      // If project didn't open - re-request from Gateway for a new connection
      when (e) {
        is UnableToConnectException if isInitialConnection -> {
          logger.info("Gateway Link Handler. Project did not open, waiting for new link: ${e.message}")
          TelemetryManager.getTracer(GATEWAY_FLOW).spanBuilder("rdct.gateway.LinkHandler.requested.link").use {
            // The gateway is given the numeric connection code of the failure.
            sendMessage(ClientToGtwMessage.ProjectOpenFailed(error = e.connectionCode.value))
          }
        }
        is TerminalConnectionException -> {
          logger.info("Connection Loop. Connection is no longer possible (initial connection: $isInitialConnection). Reason: ${e.message}")

          when (e) {
            is UnableToConnectException if e.connectionCode == ConnectionCode.OTHER_CONTROLLER_LAUNCHED -> {
              withContext(Dispatchers.EDT, GatewayLinkHandlerGtwLinkConnectionHandlingHandleConnectionFailureClosure3(this))
            }
            is UnableToConnectException if e.connectionCode == ConnectionCode.CONNECTION_PROBLEM -> {
              withContext(Dispatchers.EDT, GatewayLinkHandlerGtwLinkConnectionHandlingHandleConnectionFailureClosure4(e, this))
            }
            else -> {
              // Ends the whole link through closeClient.
              terminate()
            }
          }
        }
        else -> {
          logger.error("Connection Loop. Unexpected exception. Close", e)
          withContext(Dispatchers.EDT, GatewayLinkHandlerGtwLinkConnectionHandlingHandleConnectionFailureClosure5(this))
        }
      }
    }

    override fun terminate() {
      closeClient()
    }
  }

  init {
    // The span covers the handler's whole life and is ended by the termination callback below.
    val span = TelemetryManager.getTracer(GATEWAY_FLOW).spanBuilder("rdct.gateway.LinkHandler").startSpan()
    handlerLifetime.onTermination {
      span.end()
    }
    logger.info("Gateway Link Handler. Starting GTW Link connection to $gtwUri")

    CodeWithMeLifecycleUsagesCollector.CodeWithMeLifecycleLogger.onLinkFlowInit(LinkFlowType.Gateway.toFusValue())
    // The view is installed before the first client is created, so that client is connected
    // through it.
    initSocketHandler(handlerLifetime)
    // Suppresses automatic client exit only while handlerLifetime lives.
    ThinClientWelcomeManager.suppressAutomaticClientExit(handlerLifetime, "GW Link is alive for $gtwUri")

    createNewClient()
    startBackgroundPingToGatewayLoop(handlerLifetime)

    // Launched on the outer lifetime rather than handlerLifetime.
    lifetime.launch(Dispatchers.IO, CoroutineStart.DEFAULT, GatewayLinkHandlerClosure2(this))
  }

  private fun initSocketHandler(lifetime: Lifetime) {
    // Each non-null client gets its own view lifetime, which ends when the property changes or the
    // handler lifetime ends, and that ending closes the client.
    wsClient.viewNotNull(lifetime) { clientLifetime, client ->
      logger.info("Gateway WS Client. Received a new WS client (state=${client.readyState.name}). Initiate the client and start connection.")

      clientLifetime.onTermination {
        logger.info("Gateway WS Client. Web Socket lifetime for Gateway Link Handler has been terminated. Client state (isClosed: ${client.isClosed}, isClosing: ${client.isClosing}). Explicitly close client.")
        client.close()
      }

      // Skips connect for a client whose socket is already connected, so a client is never
      // connected twice.
      if (client.socket?.isConnected == true) {
        logger.info("Gateway WS Client. Client is already connected. Ignore connect.")
        return@viewNotNull
      }

      client.connect()
    }
  }

  private fun startBackgroundPingToGatewayLoop(lifetime: Lifetime) {
    // Bound to handlerLifetime, so the ping loop stops when the handler is terminated.
    lifetime.launch(blockingDispatcher + CoroutineName("Gateway pings"), CoroutineStart.DEFAULT, GatewayLinkHandlerStartBackgroundPingToGatewayLoopClosure(lifetime, this))
  }

  /**
   * A recoverable failure waits out the creation threshold and then replaces the client. A
   * non-recoverable one shows a blocking error dialog and then closes the whole link.
   */
  internal suspend fun onWsFailure(recoverable: Boolean) {
    logger.warn("Gateway Link Handler. WS connection failed. Recoverable=${recoverable}")
    if (recoverable) {
      // With epoch 10000 and now 9400 the wait is 600 ms; at now 10200 the value is negative and
      // is clamped to 0.
      val threshold = createClientThresholdEpoch.get() - System.currentTimeMillis()
      val waitTime = if (threshold < 0L) 0L else threshold
      logger.debug { "Gateway Link Handler. Wait for create new client delay: $waitTime ms" }
      delay(waitTime)
      createNewClient()
    } else {
      Messages.showErrorDialog(
        PlatformFrontendSplitBundle.message("error.gateway.ws.disconnected"),
        PlatformFrontendSplitBundle.message("error.gateway.ws.disconnected.title")
      )
      closeClient()
    }
  }

  /**
   * Messages after GatewayClose are dropped; a GatewayClose message itself records GatewayClose in
   * closeClient and again at the end.
   */
  internal suspend fun onMessage(message: GtwToClientMessage) {
    if(lastMessageFromGateway is GatewayClose) {
      logger.debug { "Gateway Link Handler. The last message from Gateway was '${GatewayClose::class.java.simpleName}'. Ignore incoming message of type: '${message::class.java.simpleName}'." }
      return
    }

    when (message) {
      is GatewayClose -> closeClient()
      is RestartReady -> {
        // The stored callback runs once and is cleared; clientExit runs even if no callback was
        // pending.
        restartHandler?.invoke()
        logger.info("Gateway Link Handler. Thin client: restart handler invoked")
        restartHandler = null
        clientExit()
        logger.info("Gateway Link Handler. Thin client: client exit started")
      }
      is GatewayLogs -> {
        logsCollected?.invoke(message.gtwLogs)
        logsCollected = null
      }
      is GatewayReconnecting -> gatewayReconnecting()
      is UpdateLink -> joinLinkUpdated(message)
      is RequestWindowFocus -> focusProjectFrame()
      is GatewayCapabilities -> {
        gatewayCapabilities = message
        logger.info("Received gateway capabilities: $message")
      }
      is NetworkLatency -> currentProjectOrNull()?.let {
        ThinClientDiagnosticsService.getInstance(it).reportNetworkLatency(message.latency)
      }
    }

    // Recorded only after handling, so forceReconnect compares the new UpdateLink with the
    // previous message, not with itself.
    lastMessageFromGateway = message
  }

  /**
   * Refuses to create a client after GatewayClose and sets the property to null, which closes the
   * current client through its view.
   */
  private fun createNewClient() {
    logger.info("Gateway Link Handler. Creating new WS client to GTW: $logUri. Last message from Gateway: ${lastMessageFromGateway::class.java.simpleName}")
    val socket = wsClient.value
    logger.debug { "Gateway Link Handler. Current Gateway to JB Client socket ready state: ${socket?.readyState?.name}" }

    if (lastMessageFromGateway is GatewayClose) {
      logger.info("Gateway Link Handler. Gateway to Client last message is '${GatewayClose::class.java.simpleName}'. Skip creating new WS Client to GTW $logUri")
      wsClient.set(null)
      return
    }

    val newClient = GatewayLinkWsClient(
      uri = gtwUri,
      handler = this,
    )
    // The threshold is set before publishing the client, so a failure of the new client already
    // sees it.
    createClientThresholdEpoch.set(System.currentTimeMillis() + createClientThresholdDuration.toMillis())
    wsClient.set(newClient)
  }

  /**
   * A non-forced update hands the patched link straight to the connection loop without
   * disconnecting first.
   */
  internal suspend fun joinLinkUpdated(message: UpdateLink) {
    TelemetryManager.getTracer(GATEWAY_FLOW).spanBuilder("rdct.gateway.LinkHandler.received.new.link").startSpan().end()

    logger.info("Gateway Link Handler. Join link updated by Gateway to url: ${message.newLink} (force reconnect: ${message.forceReconnect}, from url: $logUri)")
    if (message.forceReconnect) {
      logger.info("Gateway Link Handler. Force reconnect to a project")
      forceReconnect(message)
    } else {
      val newConUri = URI.create(message.newLink)
      linkConnectionLoop.newConnection(patchConnectionLink(newConUri))
    }
  }

  /**
   * Skipped only when the previous message was an UpdateLink with the same link and an undisposed,
   * non-default project is open. Otherwise the current connection is dropped without closing, and
   * the new link is started.
   */
  internal suspend fun forceReconnect(message: UpdateLink) {
    logger.info("Gateway Link Handler. Perform force reconnect on gateway link update.")
    val lastMessage = lastMessageFromGateway
    if (lastMessage is UpdateLink) {
      val sameLink = lastMessage.newLink == message.newLink
      val currentProjectDefined = ProjectManager.getInstance().openProjects.any { project -> project.isDisposed.not() && project.isDefault.not() }
      logger.debug { "Gateway Link Handler. Update link for parameters (same link: $sameLink, current project defined: $currentProjectDefined)" }

      if (sameLink && currentProjectDefined) {
        return
      }
    }

    logger.info("Gateway Link Handler. Starting connection to ${message.newLink} for GTW Link $logUri")
    val newConUri = URI.create(message.newLink)
    linkConnectionLoop.requestDisconnect(false)
    linkConnectionLoop.newConnection(patchConnectionLink(newConUri))
  }

  /**
   * Copies the gateway's type fragment parameter onto a link that lacks one. For gtwUri with
   * type=X and a new link without type, type=X is added; a link that has its own type is returned
   * unchanged.
   */
  private fun patchConnectionLink(newConUri: URI): URI {
    val fromGtwType = gtwUri.fragmentParameters["type"]
    val fromLinkType = newConUri.fragmentParameters["type"]

    if (fromLinkType == null && fromGtwType != null) {
      val updatedUri = newConUri.newURIWithFragmentParameters(newConUri.fragmentParameters + ("type" to fromGtwType))
      logger.info("Gateway Link Handler. Patching connection link: $updatedUri")
      return updatedUri
    }

    return newConUri
  }

  /**
   * Disconnects the project but leaves the WS link and the handler alive.
   */
  private fun gatewayReconnecting() {
    logger.info("Gateway Link Handler. Closing project because Gateway is reconnecting (from $logUri)")
    linkConnectionLoop.requestDisconnect(close = false)
  }

  /**
   * Order matters: marking GatewayClose first stops new messages and clients, ClientClosing is
   * sent while the socket may still be open, and the handler lifetime is ended only after a 1000
   * ms delay. The delay runs on the eternal lifetime in any modality because handlerLifetime is
   * the one being terminated.
   */
  private fun closeClient() {
    logger.info("Gateway Link Handler. Closing client")
    lastMessageFromGateway = GtwToClientMessage.GatewayClose
    sendMessage(ClientToGtwMessage.ClientClosing)
    linkConnectionLoop.requestDisconnect(close = true)
    Lifetime.Eternal.launch(Dispatchers.EDT + ModalityState.any().asContextElement()) {
      // Terminate the handler after a short delay
      delay(1000)
      handlerLifetimeDef.terminate()
    }
  }

  /**
   * Disconnects and closes the project connection, then runs the exit closure on the application
   * lifetime on the EDT.
   */
  internal suspend fun clientExit() {
    linkConnectionLoop.requestDisconnect(close = true)
    application.lifetime.launch(Dispatchers.EDT + ModalityState.any().asContextElement(), CoroutineStart.DEFAULT, GatewayLinkHandlerClientExitClosure2())
  }

  /**
   * Pings are not logged. The message is silently dropped when there is no client or its socket is
   * not open.
   */
  internal fun sendMessage(message: ClientToGtwMessage) {
    if (message != ClientToGtwMessage.Ping) {
      logger.debug { "Gateway Link Handler. Sending message to $gtwUri: $message" }
    }

    @Suppress("JSON_FORMAT_REDUNDANT")
    val text = Json.encodeToString(serializer, message)

    wsClient.value?.takeIf { it.isOpen }?.send(text)
  }

  /**
   * With the registry flag on and a self-restart-aware gateway, the callback runs at once and a UI
   * closure follows. Otherwise the callback waits for the gateway's RestartReady reply to the
   * ClientRestart request.
   */
  fun askClientRestart(function: () -> Unit) {
    if (selfRestartSupported && gatewayCapabilities.clientSelfRestartAware) {
      logger.info("Gateway is client-self-restart aware, using that path")
      function()
      application.lifetime.launchOnUi(ModalityState.any().asContextElement(), CoroutineStart.DEFAULT, GatewayLinkHandlerAskClientRestartClosure())
    } else {
      restartHandler = function
      sendMessage(ClientRestart)
      logger.info("Gateway Link Handler. Client: firing ClientRestart")
    }
  }

  /**
   * The callback is stored before the request is sent, so a reply cannot arrive before it exists.
   */
  private fun askGtwForLogsPath(withHandler: (String) -> Unit) {
    logsCollected = withHandler
    sendMessage(ClientAsksLogs)
  }

  /**
   * The continuation is handed to the callback that onMessage invokes on GatewayLogs. If
   * sendMessage drops the request, nothing invokes it and the call stays suspended until
   * cancelled.
   */
  suspend fun receiveGatewayLogs(): String = suspendCancellableCoroutine { cont ->
    askGtwForLogsPath(GatewayLinkHandlerReceiveGatewayLogsClosure2x1(cont))
  }

  private fun focusProjectFrame() {
    val project = currentProjectOrNull()
    ProjectUtil.focusProjectWindow(project, stealFocusIfAppInactive = true)
  }

  /**
   * Returns the first open project that is neither disposed nor the default one, or null when none
   * exists.
   */
  private fun currentProjectOrNull(): Project? = ProjectManager.getInstance().openProjects.find { !it.isDisposed && !it.isDefault }

  /**
   * Unlike askClientRestart, this checks only the gateway's capability and ignores the registry
   * flag.
   */
  fun notifyClientRestart() {
    if (gatewayCapabilities.clientSelfRestartAware) {
      sendMessage(ClientSelfRestart)
      logger.info("Notified Gateway about client self-restart")
    } else {
      logger.warn("Client is self-restarting, but Gateway is unaware of this mechanism. Bug?")
    }
  }

  /**
   * Capabilities are sent only to gateways whose build is newer than the fixed build in the
   * comparison.
   */
  internal fun onWsOpen() {
    if (gatewayBuild > BuildNumber("GW", 233, 10527, 15)) {
      TelemetryManager.getTracer(GATEWAY_FLOW).spanBuilder("rdct.gateway.LinkHandler.reporting.capabilities").use {
        sendMessage(clientCapabilities)
      }
    }
  }
}
