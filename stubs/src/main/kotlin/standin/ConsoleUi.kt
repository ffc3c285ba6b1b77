// Stand-in for the host's UI of the project view, tool windows and dialogs: "tree" prints the project
// view as the frontend holds it (loading each node's children as expanding it would), "backend
// toolwindow ID TITLE" and "backend dialog TITLE|TEXT" make the backend open them, and "show" tells
// the tool windows and the dialogs the frontend has open.
package standin

import com.intellij.ide.projectView.ProjectView
import com.intellij.ide.projectView.impl.ProjectViewImpl
import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.components.service
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.wm.impl.ToolWindowManagerImpl
import com.jetbrains.rdclient.ui.bindableUi.FrontendDialogHost
import com.jetbrains.thinclient.projectView.ThinClientProjectViewPane
import com.jetbrains.thinclient.toolWindow.GenericTreeModel
import java.awt.EventQueue

class ConsoleUi(private val client: Client) {
  val commands = "tree, backend toolwindow ID TITLE, backend dialog TITLE|TEXT"

  /** Runs the line if it is one of these commands; answers what to print (null when it is not one). */
  fun command(line: String): List<String>? {
    val words = line.split(" ", limit = 3)
    return when {
      line == "tree" -> tree()
      words.size == 3 && words[0] == "backend" && words[1] == "toolwindow" -> {
        val (id, title) = words[2].split(" ", limit = 2).let { parts -> parts[0] to parts.getOrElse(1) { parts[0] } }
        EventQueue.invokeAndWait { client.backend.ui.openToolWindow(id, title) }
        listOf("Backend tool window $id opened")
      }
      words.size == 3 && words[0] == "backend" && words[1] == "dialog" -> {
        val (title, text) = words[2].split("|", limit = 2).let { it[0].trim() to it.getOrElse(1) { "" }.trim() }
        EventQueue.invokeAndWait { client.backend.ui.openDialog(title, text) }
        listOf("Backend dialog $title opened")
      }
      else -> null
    }
  }

  /** The panes of each project's view, each node on a line under its parent (waiting up to ten seconds for a pane to come). */
  fun tree(): List<String> {
    val deadline = System.currentTimeMillis() + 10_000
    while (panes().isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(50)
    return panes().flatMap { (project, pane) ->
      listOf("Project view of ${project.name}, pane ${pane.title}:") + lines(pane.model, pane.model.root, 1)
    }
  }

  private fun panes() = ProjectManager.getInstance().openProjects.flatMap { project ->
    (ProjectView.getInstance(project) as ProjectViewImpl).allPanes.filterIsInstance<ThinClientProjectViewPane>().map { project to it }
  }

  private fun lines(model: GenericTreeModel, node: AbstractTreeNode<*>, depth: Int): List<String> =
    model.getChildrenAsync(node).blockingGet(10_000).orEmpty().flatMap { child ->
      listOf("  ".repeat(depth) + child.name) + if (child.isAlwaysLeaf) emptyList() else lines(model, child, depth + 1)
    }

  /** The open tool windows and dialogs, as "show" prints them. */
  fun describe(): List<String> {
    val toolWindows = ProjectManager.getInstance().openProjects.map { project ->
      val manager = ToolWindowManager.getInstance(project) as ToolWindowManagerImpl
      "Tool windows of ${project.name}: " + manager.ids.mapNotNull(manager::getToolWindow).joinToString { window ->
        val state = if (window.isActive) "active" else if (window.isVisible) "visible" else "hidden"
        "${window.id} (${window.stripeTitle}, $state, tabs: ${window.contentManager.contents.joinToString { it.displayName.orEmpty() }})"
      }.ifEmpty { "none" }
    }
    val sessions = client.app.service<ClientSessionsManager<ClientAppSession>>().getSessions(ClientKind.FRONTEND)
    val dialogs = sessions.flatMap { it.service<FrontendDialogHost>().openDialogs }
    return toolWindows + ("Dialogs: " + dialogs.joinToString { "[${it.title}]" }.ifEmpty { "none" })
  }
}
