// Stand-in for the host's UI: a line console. "show" prints the open projects, the sessions and the
// connection state; "quit" closes the projects as the user would and waits for the session to end.
package standin

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.impl.EditorEmptyTextPainter
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.platform.frontend.split.connection.state.ClientConnectionStateService
import com.intellij.platform.split.connection.comms.state.ConnectionStateKind
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.client.isConnected
import com.jetbrains.rdclient.connection.ClientSessionListener
import java.awt.EventQueue
import java.io.BufferedReader
import java.io.PrintStream
import javax.swing.JPanel

class Console(private val client: Client, private val out: PrintStream) {
  fun run(input: BufferedReader) {
    out.println("Commands: show, quit")
    while (true) {
      when (val line = input.readLine()?.trim() ?: return) {
        "show" -> EventQueue.invokeAndWait(::show)
        "quit" -> return quit()
        "" -> {}
        else -> out.println("Unknown command: $line")
      }
    }
  }

  fun show() {
    out.println("Projects: " + ProjectManager.getInstance().openProjects.joinToString { it.name }.ifEmpty { "none" })
    for (session in client.app.service<ClientSessionsManager<ClientAppSession>>().getSessions(ClientKind.FRONTEND)) {
      out.println("Session: $session, connected: ${session.isConnected.value}, projects: ${session.projectSessions.joinToString { it.project.name }}")
    }
    out.println("Connection: ${ClientConnectionStateService.getInstance().state.get()}")
    out.println("Backend projects: " + client.backend.openSolutions.joinToString { it.projectId.value }.ifEmpty { "none" })
    out.println("Editor area: " + EditorEmptyTextPainter.getInstance().paintEmptyText(JPanel()).joinToString(" | "))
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

  companion object {
    /** Prints each session as it starts. */
    fun printer(out: PrintStream) = object : ClientSessionListener {
      override fun appSessionInitialized(lifetime: Lifetime, session: ClientAppSession) = out.println("Connected: $session")

      override fun projectSessionInitialized(lifetime: Lifetime, session: ClientProjectSession) =
        out.println("Opened project ${session.project.name}; session connected: ${session.appSession.isConnected.value}")
    }
  }
}
