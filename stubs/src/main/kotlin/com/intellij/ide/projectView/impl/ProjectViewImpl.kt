// Stand-in for the host platform's project view of a project: the panes in order of weight; the
// first pane added is shown; showing a pane creates its component and tells the listeners.
package com.intellij.ide.projectView.impl

import com.intellij.ide.projectView.ProjectView
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.util.messages.Topic
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JComponent

interface ProjectViewListener {
  fun paneShown(current: AbstractProjectViewPane, previous: AbstractProjectViewPane?) {}

  companion object {
    @JvmField
    val TOPIC = Topic(ProjectViewListener::class.java)
  }
}

@Service(Service.Level.PROJECT)
class ProjectViewImpl(private val project: Project) : ProjectView(), Disposable {
  private val panes = CopyOnWriteArrayList<AbstractProjectViewPane>()
  private val components = HashMap<AbstractProjectViewPane, JComponent>()

  /** The panes, in order of weight. */
  val allPanes: List<AbstractProjectViewPane> get() = panes.sortedBy { it.weight }

  override var currentProjectViewPane: AbstractProjectViewPane? = null
    private set

  override fun addProjectPane(pane: AbstractProjectViewPane) = addProjectPane(pane, false)

  /** Adds the pane, creating its component at once when asked; it is shown when no other is. */
  fun addProjectPane(pane: AbstractProjectViewPane, createComponent: Boolean) {
    panes.add(pane)
    Disposer.register(this, pane)
    if (createComponent) components.getOrPut(pane) { pane.createComponent() }
    if (currentProjectViewPane == null) changeView(pane.id)
  }

  override fun removeProjectPane(pane: AbstractProjectViewPane) {
    panes.remove(pane)
    components.remove(pane)
    if (currentProjectViewPane == pane) currentProjectViewPane = null
    Disposer.dispose(pane)
  }

  override fun getProjectViewPaneById(id: String): AbstractProjectViewPane? = panes.firstOrNull { it.id == id }

  override fun changeView(viewId: String) {
    val pane = getProjectViewPaneById(viewId) ?: return
    val previous = currentProjectViewPane
    components.getOrPut(pane) { pane.createComponent() }
    currentProjectViewPane = pane
    project.messageBus.syncPublisher(ProjectViewListener.TOPIC).paneShown(pane, previous)
  }

  override fun dispose() {}
}
