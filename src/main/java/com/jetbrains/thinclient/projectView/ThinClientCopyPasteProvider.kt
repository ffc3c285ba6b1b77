/*
 * Sends Project View copy, cut, paste and delete to the session's async action host by wrapping
 * the data context in an action event and running the matching IDE action. Cut also records the
 * ids of the selected thin-client nodes in the registered cut marker and refreshes the current
 * pane, so those nodes can be drawn as cut. Every enabled check needs a project, write access and
 * at least one selected thin-client node.
 */
package com.jetbrains.thinclient.projectView

import com.intellij.ide.CopyProvider
import com.intellij.ide.CutProvider
import com.intellij.ide.DeleteProvider
import com.intellij.ide.PasteProvider
import com.intellij.ide.projectView.ProjectView
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.IdeActions
import com.intellij.openapi.ide.CutElementMarker
import com.jetbrains.rd.platform.util.project
import com.jetbrains.rdclient.actions.cwm.FrontendAsyncActionHost
import com.jetbrains.rdclient.client.frontendAppSession
import com.jetbrains.rdclient.client.frontendProjectSession
import com.jetbrains.thinclient.copyPaste.FrontendCopyPasteManagerHolder
import com.jetbrains.thinclient.projectView.nodes.ThinClientProjectViewNode
import com.jetbrains.thinclient.services.ThinClientPermissionHost

internal object ThinClientCopyPasteProvider : CopyProvider, CutProvider, PasteProvider, DeleteProvider {
  class CutMarker : CutElementMarker {
    /**
     * Holds node ids, which may be null, added by performCut; entries are removed only by clear.
     */
    private val nodes = hashSetOf<Int?>()

    fun add(nodeList: List<ThinClientProjectViewNode>) = nodeList.forEach { nodes.add(it.id) }

    fun any(): Boolean = nodes.isNotEmpty()

    fun clear() = nodes.clear()

    override fun isCutElement(element: Any?): Boolean {
      // Elements are matched as node ids, so any non-Int element, including a node object, is
      // never reported as cut.
      val elementId = element as? Int ?: return false
      return nodes.contains(elementId)
    }
  }

  fun getCutMarker(): CutMarker {
    // single() throws if no CutMarker, or more than one, is registered as a CutElementMarker
    // extension.
    val markers = CutElementMarker.EP_NAME.extensions.filterIsInstance<CutMarker>()
    return markers.single()
  }

  override fun performCopy(dataContext: DataContext) {
    val session = dataContext.frontendAppSession ?: return
    val event = AnActionEvent.createFromDataContext("ProjectViewPopup", null, dataContext)
    FrontendAsyncActionHost.getInstance(session).execute(IdeActions.ACTION_COPY, event)
  }

  override fun performCut(dataContext: DataContext) {
    // Cut needs a project session rather than only an app session, because it also refreshes that
    // project's Project View; without one it returns silently.
    val session = dataContext.frontendProjectSession ?: return
    val event = AnActionEvent.createFromDataContext("ProjectViewPopup", null, dataContext)
    FrontendAsyncActionHost.getInstance(session.appSession).execute(IdeActions.ACTION_CUT, event)
    // add does not clear earlier ids, so the ids of successive cuts accumulate in the marker.
    getCutMarker().add(dataContext.getThinClientNodes())
    val pane = ProjectView.getInstance(session.project).currentProjectViewPane
    // Rebuilding from the root re-renders the nodes so the new cut ids take effect; nothing is
    // refreshed when no pane is current.
    pane?.updateFromRoot(true)
  }

  override fun performPaste(dataContext: DataContext) {
    val session = dataContext.frontendAppSession ?: return
    val event = AnActionEvent.createFromDataContext("ProjectViewPopup", null, dataContext)
    // The clipboard sync is requested before the paste action is dispatched.
    FrontendCopyPasteManagerHolder.getInstance().syncClipboard()
    FrontendAsyncActionHost.getInstance(session).execute(IdeActions.ACTION_PASTE, event)
  }

  override fun deleteElement(dataContext: DataContext) {
    val session = dataContext.frontendAppSession ?: return
    val event = AnActionEvent.createFromDataContext("ProjectViewPopup", null, dataContext)
    FrontendAsyncActionHost.getInstance(session).execute(IdeActions.ACTION_DELETE, event)
  }

  /**
   * Enabled checks run on a background thread, where hasThinClientNodes reads permissions and the
   * current selection.
   */
  override fun getActionUpdateThread() = ActionUpdateThread.BGT

  override fun isPastePossible(dataContext: DataContext) = dataContext.hasThinClientNodes()

  override fun isPasteEnabled(dataContext: DataContext) = dataContext.hasThinClientNodes()

  /**
   * Copy and cut are always visible, but they are enabled only when hasThinClientNodes holds.
   */
  override fun isCopyVisible(dataContext: DataContext) = true

  override fun isCopyEnabled(dataContext: DataContext) = dataContext.hasThinClientNodes()

  override fun isCutVisible(dataContext: DataContext) = true

  override fun isCutEnabled(dataContext: DataContext) = dataContext.hasThinClientNodes()

  override fun canDeleteElement(dataContext: DataContext) = dataContext.hasThinClientNodes()

  private fun DataContext.hasThinClientNodes(): Boolean {
    // Without a project every enabled check fails, even if nodes are selected.
    project ?: return false
    val hasPermissions = ThinClientPermissionHost.getInstance().hasWriteAccess()
    return hasPermissions && this.getThinClientNodes().any()
  }
}
