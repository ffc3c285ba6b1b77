// Stand-in for the backend's unattended-host control: the backend, as the host a client controls,
// opens a control session and keeps what the client tells it there (its OS, theme, colour scheme,
// keymap, screens, font metrics); it asks the client to open URLs, sets how the client asks about
// exiting, and announces that it terminates. The console gives the values.
// It also runs the backend's host part: the host's start, a host session for each client that joins
// by the launcher's link (that client controls the backend), unattended mode with its own listener
// for direct links, and the host's metrics.
package standin

import com.jetbrains.codeWithMe.model.BuiltInServerPortChange
import com.jetbrains.codeWithMe.model.CodeWithMeUnattendedHostControlModel
import com.jetbrains.codeWithMe.model.HostBuiltInServerModel
import com.jetbrains.codeWithMe.model.HostBuiltInServerState
import com.jetbrains.codeWithMe.model.HostTerminatedInfo
import com.jetbrains.codeWithMe.model.HtmlMessage
import com.jetbrains.codeWithMe.model.HtmlMessageModel
import com.jetbrains.codeWithMe.model.HtmlMessagePlace
import com.jetbrains.codeWithMe.model.OpenUrlParameters
import com.jetbrains.codeWithMe.model.RemoteControlEditorColorScheme
import com.jetbrains.codeWithMe.model.RemoteControlKeymap
import com.jetbrains.codeWithMe.model.RemoteControlSession
import com.jetbrains.codeWithMe.model.RemoteControlThemeInfo
import com.jetbrains.codeWithMe.model.RemoteControlUiTheme
import com.jetbrains.codeWithMe.model.UnattendedHostTerminationReason
import com.intellij.codeWithMe.ClientId
import com.intellij.ide.ApplicationActivity
import com.intellij.idea.AppMode
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.rd.createNestedDisposable
import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.platform.codeWithMe.unattendedHost.metrics.providers.MetricProvider
import com.jetbrains.rd.protocol.ProtocolExtListeners
import com.jetbrains.rdserver.core.BackendAppSessionImpl
import com.jetbrains.rdserver.core.RemoteClientSessionListener
import com.jetbrains.rdserver.core.protocol
import com.jetbrains.rdserver.startup.RdServerPort
import com.jetbrains.rdserver.unattendedHost.connection.UnattendedModeManagerImpl
import java.net.InetAddress
import kotlinx.coroutines.runBlocking
import com.jetbrains.rd.ide.model.GatewayExitCustomizationInfo
import com.jetbrains.rd.ide.model.RdOptional
import com.jetbrains.rd.ide.model.getGatewayCustomizationModel
import com.jetbrains.rd.ide.model.solutionModel
import com.jetbrains.rd.util.lifetime.Lifetime

class BackendUnattended(private val protocol: Protocol, private val lifetime: Lifetime) {
  private val metricProviders by lazy {
    MetricProvider.EP_NAME.extensionList.onEach { provider -> AppMode.runAsRemoteDevHost { provider.initialize(lifetime) } }
  }

  /** Starts the host part; direct links go to the port after the main address's. */
  fun startHost(mainAddress: String) = AppMode.runAsRemoteDevHost {
    val application = ApplicationManager.getApplication()
    runBlocking { ExtensionPointName<ApplicationActivity>("com.intellij.applicationActivity").extensionList.forEach { it.execute() } }
    application.messageBus.connect(lifetime.createNestedDisposable()).subscribe(RemoteClientSessionListener.TOPIC, object : RemoteClientSessionListener {
      override fun appSessionInitialized(lifetime: Lifetime, session: ClientAppSession) =
        ProtocolExtListeners.hostRootCreated(lifetime, session, session.protocol)
    })
    protocol.clientConnected.advise(lifetime) { BackendAppSessionImpl.start(it.protocol, ClientId(it.protocol.name), ClientKind.CONTROLLER) }
    val port = mainAddress.substringAfterLast(':').toInt() + 1
    UnattendedModeManagerImpl.instance.initUnattendedMode(InetAddress.getLoopbackAddress(), RdServerPort(port))
    lifetime.onTermination { UnattendedModeManagerImpl.instance.exitUnattendedMode() }
  }

  /** The link by which a controller joins the host directly, with the current join token. */
  fun directLink(): String? = AppMode.runAsRemoteDevHost { UnattendedModeManagerImpl.instance.remoteDevDirectLink() }

  /** The host's metrics, by provider: each metric's name and value. */
  fun metrics(): Map<String, Map<String, String>> = AppMode.runAsRemoteDevHost {
    metricProviders.associate { provider -> provider.id to provider.getMetrics().mapValues { it.value.toString() } }
  }

  val model: CodeWithMeUnattendedHostControlModel
    get() = protocol.getOrCreateExtension(CodeWithMeUnattendedHostControlModel::class, ::CodeWithMeUnattendedHostControlModel)

  val session: RemoteControlSession? get() = model.session.value

  var theme: RemoteControlThemeInfo? = null
    private set
  var colorScheme: RemoteControlEditorColorScheme? = null
    private set
  var keymap: RemoteControlKeymap? = null
    private set
  var compactMode: Boolean? = null
    private set
  /** The ports the client proposed for the host's built-in server, in order. */
  val builtInServerPorts: MutableList<Int> = java.util.concurrent.CopyOnWriteArrayList()

  /** The button the client's user chose in the exit dialog the backend customized. */
  var exitChoice: String? = null
    private set

  /** Opens a new control session, ending the one before. */
  fun openControlSession(): RemoteControlSession {
    model.session.value = null
    val session = RemoteControlSession()
    session.setHostTheme.advise(lifetime) { theme = it }
    session.setHostEditorColorScheme.advise(lifetime) { colorScheme = it }
    session.setHostKeymap.advise(lifetime) { keymap = it }
    session.setCompactMode.advise(lifetime) { compactMode = it }
    // The host's built-in server is on, and its controller may move it to a port of its choice.
    session.hostBuiltInServer.value = HostBuiltInServerModel().apply {
      getHostBuiltInServerState.set { _ -> HostBuiltInServerState(isEnabled = true, isPortUpdateAllowed = true) }
      setHostPort.advise(lifetime) { port ->
        builtInServerPorts.add(port)
        hostPortChanged.fire(BuiltInServerPortChange(isChanged = true, port = port, errorMessage = null, hostPortCheckGuid = null))
      }
    }
    model.session.value = session
    return session
  }

  fun openUrl(url: String) {
    val session = session ?: error("No control session; open one first")
    session.openUrl.fire(OpenUrlParameters(url, null, ""))
  }

  /** How the client asks before it exits: the dialog's title, text and buttons (null: no such button). */
  fun customizeExit(title: String, text: String, primary: String, secondary: String?) {
    val info = GatewayExitCustomizationInfo(
      key = "backend", title = title, text = text, exitSilently = false,
      primaryActionButtonText = primary, secondaryActionButtonText = secondary, thirdActionButtonText = null,
      primaryActionWillExit = RdOptional(true), secondaryActionWillExit = RdOptional(false), thirdActionWillExit = null,
    )
    for (solution in protocol.solutionModel.solutions.values) {
      val customization = getGatewayCustomizationModel(solution)
      customization.exitPrimaryAction.advise(lifetime) { exitChoice = primary }
      customization.exitSecondaryAction.advise(lifetime) { exitChoice = secondary }
      customization.exitCustomizationInfo.value = info
    }
  }

  /** Shows the users of the backend's projects an HTML message, in an editor tab or as a message. */
  fun showHtmlMessage(title: String, html: String, place: HtmlMessagePlace) {
    for (solution in protocol.solutionModel.solutions.values) {
      solution.getOrCreateExtension(HtmlMessageModel::class, ::HtmlMessageModel).showMessage.fire(HtmlMessage(title, html, place))
    }
  }

  fun terminate(reason: UnattendedHostTerminationReason, message: String?) =
    model.hostTerminated.fire(HostTerminatedInfo(reason, message))

  /** What the client told in the control session, one line each. */
  fun describe(): List<String> {
    val session = session ?: return listOf("Unattended host link: ${directLink()}", "Control session: none")
    val theme = (theme as? RemoteControlUiTheme)?.let { "${it.name} (${it.id}), font ${it.fontFace} ${it.fontSize}" }
    return listOf(
      "Unattended host link: ${directLink()}",
      "Host metrics: " + metrics().entries.joinToString("; ") { (id, values) -> "$id " + values.entries.joinToString { "${it.key}=${it.value}" } },
      "Control session: client ${session.clientOsInfo.value}",
      "Client theme: $theme; colour scheme: ${colorScheme?.name}; keymap: ${keymap?.name}; compact: $compactMode",
      "Exit answer: ${exitChoice ?: "none"}; built-in server ports proposed: $builtInServerPorts",
    )
  }
}
