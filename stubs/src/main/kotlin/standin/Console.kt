// Stand-in for the host's UI: a line console. "show" prints the open projects, the sessions and the
// connection state; "quit" closes the projects as the user would and waits for the session to end.
package standin

import com.intellij.ide.browsers.BrowserLauncher
import com.intellij.notification.Notification
import com.intellij.notification.Notifications
import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.ActionPopupMenu
import com.intellij.openapi.actionSystem.ActionUiKind
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.actionSystem.impl.PresentationFactory
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.actionSystem.impl.Utils
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileEditor.impl.EditorEmptyTextPainter
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.ui.DialogAnswer
import com.intellij.openapi.ui.Messages
import com.intellij.platform.frontend.split.connection.state.ClientConnectionStateService
import com.intellij.platform.split.connection.comms.state.ConnectionStateKind
import com.jetbrains.ide.model.loggers.LogEntryType
import com.jetbrains.ide.model.notifications.RdNotificationEntryType
import com.jetbrains.rd.ide.model.ActionCallStrategyKind
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.client.isConnected
import com.jetbrains.rdclient.connection.ClientSessionListener
import com.jetbrains.thinclient.portForwarding.ThinClientPortForwardingManager
import com.jetbrains.thinclient.unattendedHost.settings.TrustedDomainsSettings
import java.awt.EventQueue
import java.io.BufferedReader
import java.io.PrintStream
import javax.swing.JMenuItem
import javax.swing.JPanel

class Console(private val client: Client, private val out: PrintStream) {
  private val lux = ConsoleLux(client.backend.lux)
  private val documents = ConsoleDocuments(client, client.backend.folder)
  private val ui = ConsoleUi(client)
  private val markup = ConsoleMarkup(client.backend)
  private val settings = ConsoleSettings(client)
  private val navigation = ConsoleNavigation(client.backend) { runAction(it) }
  private val completion = ConsoleCompletion(client.backend)

  fun run(input: BufferedReader) {
    out.println("Commands: show, quit, backend control, backend open-url URL, backend exit-dialog TITLE|TEXT|BUTTON[|BUTTON], answer CHOICE [--remember], backend port PORT [LABEL], backend notify info|warn|error TITLE|TEXT, backend log error|warn|info TEXT, backend widget ID TEXT, backend dumb on|off, backend auth PROVIDER REQUEST, ${lux.commands}, action ID, backend action ID STRATEGY, ${documents.commands}, ${markup.commands}, ${ui.commands}, ${settings.commands}, ${navigation.commands}, ${completion.commands}")
    while (true) {
      when (val line = input.readLine()?.trim() ?: return) {
        "show" -> EventQueue.invokeAndWait(::show)
        "quit" -> return quit()
        "" -> {}
        else -> if (documents.command(line)?.also(out::println) == null && ui.command(line)?.onEach(out::println) == null && markup.command(line)?.also(out::println) == null && settings.command(line)?.also(out::println) == null && navigation.command(line)?.also(out::println) == null && completion.command(line)?.also(out::println) == null && !unattendedCommand(line) && !portCommand(line) && !servicesCommand(line) && !lux.command(line) && !actionsCommand(line)) out.println("Unknown command: $line")
      }
    }
  }

  /** The notifications the host was told, as its notification list shows them. */
  private val notifications = java.util.concurrent.CopyOnWriteArrayList<Notification>().also { list ->
    client.app.messageBus.connect(client.app).subscribe(Notifications.TOPIC, object : Notifications {
      override fun notify(notification: Notification) {
        list.add(notification)
      }
    })
  }

  fun show() {
    out.println("Projects: " + ProjectManager.getInstance().openProjects.joinToString { it.name }.ifEmpty { "none" })
    for (session in client.app.service<ClientSessionsManager<ClientAppSession>>().getSessions(ClientKind.FRONTEND)) {
      out.println("Session: $session, connected: ${session.isConnected.value}, projects: ${session.projectSessions.joinToString { it.project.name }}")
    }
    out.println("Connection: ${ClientConnectionStateService.getInstance().state.get()}")
    out.println("Backend projects: " + client.backend.openSolutions.joinToString { it.projectId.value }.ifEmpty { "none" })
    out.println("Editor area: " + EditorEmptyTextPainter.getInstance().paintEmptyText(JPanel()).joinToString(" | "))
    client.backend.unattended.describe().forEach(out::println)
    lux.describe().forEach(out::println)
    val sessions = client.app.service<ClientSessionsManager<ClientAppSession>>().getSessions(ClientKind.FRONTEND)
    out.println("Forwarded ports: " + client.backend.ports.published.joinToString { port ->
      val local = sessions.firstNotNullOfOrNull { ThinClientPortForwardingManager.getInstance(it).getPortMapping(port) }
      "$port -> " + (local?.let { "localhost:$it" } ?: "not listened on")
    }.ifEmpty { "none" })
    out.println("Opened URLs: " + BrowserLauncher.getInstance().opened.joinToString().ifEmpty { "none" })
    out.println("Trusted domains: " + TrustedDomainsSettings.getInstance().getDomains().sorted().joinToString().ifEmpty { "none" })
    out.println("Notifications: " + notifications.filterNot { it.isExpired }.joinToString().ifEmpty { "none" })
    for (project in ProjectManager.getInstance().openProjects) {
      val statusBar = com.intellij.openapi.wm.WindowManager.getInstance().getStatusBar(project) as? com.intellij.openapi.wm.impl.status.IdeStatusBarImpl
      out.println("Status bar of ${project.name}: " + statusBar?.describeWidgets().orEmpty().joinToString(" | ").ifEmpty { "none" })
      out.println("Dumb mode of ${project.name}: " + if (com.intellij.openapi.project.DumbService.isDumb(project)) "on" else "off")
    }
    out.println("Backend actions: " + client.backend.actions.publishedIds.joinToString().ifEmpty { "none" })
    out.println("Backend actions run: " + client.backend.actions.received.joinToString().ifEmpty { "none" })
    out.println("Popup menus: " + ActionPopupMenu.shownMenus.joinToString { menu ->
      menu.place + " [" + menu.component.components.filterIsInstance<JMenuItem>().joinToString { it.text } + "]"
    }.ifEmpty { "none" })
    documents.describe().forEach(out::println)
    ui.describe().forEach(out::println)
    markup.describe().forEach(out::println)
    navigation.describe().forEach(out::println)
    completion.describe().forEach(out::println)
    settings.describe().forEach(out::println)
    // The remote files are found through the session's model, so with no session there are none to show.
    out.println("Remote files: " + if (sessions.isEmpty()) "no session" else client.backend.files.listFiles().joinToString { path ->
      val file = kotlinx.coroutines.runBlocking { com.jetbrains.thinclient.fs.ThinClientVirtualFileManager.getInstance().findFileAsync(path, false) }
      if (file == null) "$path (not found)" else "${file.name} (${file.length} bytes${if (file.isWritable) "" else ", read-only"})"
    }.ifEmpty { "none" })
    out.println("Errors logged: ${Logger.errors.size}" + (Logger.errors.lastOrNull()?.let { ", last: $it" } ?: ""))
  }

  /**
   * The unattended host's commands: "backend control" opens a control session, "backend open-url URL"
   * asks the client to open the URL, "backend exit-dialog TITLE|TEXT|BUTTON[|BUTTON]" sets how the
   * client asks before exiting; "answer CHOICE [--remember]" answers the next dialog.
   */
  private fun unattendedCommand(line: String): Boolean {
    val (command, argument) = line.split(" ", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
    val unattended = client.backend.unattended
    when {
      command == "answer" && argument.isNotEmpty() ->
        Messages.answers.add(DialogAnswer(argument.removeSuffix("--remember").trim(), argument.endsWith("--remember")))
      line == "backend control" -> EventQueue.invokeAndWait { unattended.openControlSession() }
      line.startsWith("backend open-url ") -> EventQueue.invokeAndWait { unattended.openUrl(line.substringAfter("open-url ").trim()) }
      line.startsWith("backend exit-dialog ") -> {
        val parts = line.substringAfter("exit-dialog ").split("|").map { it.trim() }
        if (parts.size < 3) return false
        EventQueue.invokeAndWait { unattended.customizeExit(parts[0], parts[1], parts[2], parts.getOrNull(3)) }
      }
      else -> return false
    }
    return true
  }

  /** "backend port PORT [LABEL]": the backend forwards its port to the client, with the label when given. */
  private fun portCommand(line: String): Boolean {
    val arguments = line.takeIf { it.startsWith("backend port ") }?.removePrefix("backend port ")?.trim()?.split(" ", limit = 2) ?: return false
    val port = arguments[0].toIntOrNull() ?: return false
    EventQueue.invokeAndWait { client.backend.ports.publish(port, arguments.getOrNull(1)?.trim()) }
    out.println("Backend port $port published")
    return true
  }

  /**
   * "action ID" runs the action as a menu item would (the menu updates it, then it runs when enabled);
   * "backend action ID STRATEGY" makes the backend publish an editor action with the call strategy
   * (FrontendOnly, FrontendFirst, Backend, BackendWhenAvailableByHint, BackendWithFrontendUpdate).
   */
  private fun actionsCommand(line: String): Boolean {
    val words = line.split(" ").filter { it.isNotEmpty() }
    when {
      words.size == 2 && words[0] == "action" -> EventQueue.invokeAndWait { out.println(runAction(words[1])) }
      words.size == 4 && words[0] == "backend" && words[1] == "action" -> {
        val strategy = ActionCallStrategyKind.entries.firstOrNull { it.name.equals(words[3], ignoreCase = true) } ?: return false
        EventQueue.invokeAndWait { client.backend.actions.publish(words[2], strategy) }
        out.println("Backend action ${words[2]} published")
      }
      else -> return false
    }
    return true
  }

  /**
   * Runs the action as an item of the main menu would: in the data context given, else the one of the
   * focused component (with the project of the frame when it has none), the menu updates the action
   * through the action system, and the action runs when it is shown enabled.
   */
  fun runAction(actionId: String, context: DataContext = focusContext()): String = runMenuAction(actionId, context)

  private fun focusContext(): DataContext {
    val focused = DataManager.getInstance().dataContext
    val project = CommonDataKeys.PROJECT.getData(focused) ?: ProjectManager.getInstance().openProjects.firstOrNull()
    return SimpleDataContext.builder().setParent(focused).add(CommonDataKeys.PROJECT, project).build()
  }

  /** Closes every project through the Close Project action, then waits up to ten seconds for the session to end. */
  fun quit() {
    EventQueue.invokeAndWait {
      ProjectManager.getInstance().openProjects.forEach { performAction("CloseProject", it) }
    }
    val deadline = System.currentTimeMillis() + 10_000
    while (ClientConnectionStateService.getInstance().state.get() !is ConnectionStateKind.Terminated && System.currentTimeMillis() < deadline) {
      Thread.sleep(50)
    }
    out.println("Connection: ${ClientConnectionStateService.getInstance().state.get()}")
  }

  /** Runs the action as a click would: update, then perform when enabled. */
  private fun performAction(actionId: String, project: Project?): Boolean {
    val action = ActionManager.getInstance().getAction(actionId) ?: return false
    val dataContext = DataContext { if (it == CommonDataKeys.PROJECT.name) project else null }
    val event = AnActionEvent(dataContext, action.templatePresentation.clone(), "Console")
    action.update(event)
    if (!event.presentation.isEnabled) return false
    action.actionPerformed(event)
    return true
  }

  /**
   * The backend's services: "backend notify TYPE TITLE|TEXT" shows a notification of the backend
   * (TYPE: info, warn or error), "backend log SEVERITY TEXT" writes an entry to the backend's log,
   * "backend widget ID TEXT" shows a text widget on the status bar of the backend's project (or changes
   * its text), "backend dumb on|off" turns the dumb mode of the backend's project on or off, "backend
   * auth PROVIDER REQUEST" asks the frontend for a sign-in provider's credentials.
   */
  private fun servicesCommand(line: String): Boolean {
    val words = line.split(" ", limit = 4)
    if (words.size < 3 || words[0] != "backend" || words.size < 4 && words[1] != "dumb") return false
    val services = client.backend.services
    when (words[1]) {
      "notify" -> {
        val type = RdNotificationEntryType.entries.firstOrNull { it.name.equals(words[2], ignoreCase = true) } ?: return false
        val (title, text) = words[3].split("|", limit = 2).let { it[0].trim() to it.getOrElse(1) { "" }.trim() }
        EventQueue.invokeAndWait { services.notify(type, title, text) }
      }
      "log" -> {
        val severity = LogEntryType.entries.firstOrNull { it.name.equals(words[2], ignoreCase = true) } ?: return false
        EventQueue.invokeAndWait { services.log(severity, words[3]) }
      }
      "widget" -> EventQueue.invokeAndWait { services.widget(words[2], words[3]) }
      "dumb" -> EventQueue.invokeAndWait { services.dumbMode(words[2] == "on") }
      "auth" -> out.println("Auth answer: " + kotlinx.coroutines.runBlocking { services.auth(words[2], words[3]) })
      else -> return false
    }
    return true
  }

  companion object {
    /** Prints each session as it starts. */
    fun printer(out: PrintStream) = object : ClientSessionListener {
      override fun appSessionInitialized(lifetime: Lifetime, session: ClientAppSession) = out.println("Connected: $session")

      override fun projectSessionInitialized(lifetime: Lifetime, session: ClientProjectSession) =
        out.println("Opened project ${session.project.name}; session connected: ${session.appSession.isConnected.value}")
    }
  }
}

/** Runs the action as an item of the main menu would, in the data context: updated, then performed when enabled. */
fun runMenuAction(actionId: String, context: DataContext): String {
  val action = ActionManager.getInstance().getAction(actionId) ?: return "No action $actionId"
  val presentations = PresentationFactory()
  val shown = Utils.expandActionGroup(DefaultActionGroup(action), presentations, context, ActionPlaces.MAIN_MENU, ActionUiKind.MAIN_MENU)
  val presentation = presentations.getPresentation(action)
  if (action !in shown || !presentation.isEnabled) return "Action $actionId is not enabled here"
  ActionUtil.performAction(action, AnActionEvent(context, presentation, ActionPlaces.MAIN_MENU, ActionUiKind.MAIN_MENU))
  return "Action $actionId performed"
}
