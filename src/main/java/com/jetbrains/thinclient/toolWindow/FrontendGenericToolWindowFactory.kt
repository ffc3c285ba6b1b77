/*
 * Mirrors a backend tool window model into an IntelliJ tool window and keeps the two in step in
 * both directions. createToolWindowContent builds one Content per backend tab, and its title,
 * icon, pin state, single-content supplier and navigator strip follow the tab model for the tab's
 * lifetime. The factory views the backend tab list, adding and removing Contents as tabs come and
 * go, and a content manager listener pushes local selection and removal back to the backend. A
 * shared processingContentChange flag keeps a change that started on one side from echoing back.
 * Tab actions issued while the backend's batchUpdate flag is true are queued and replayed once it
 * turns false.
 */
package com.jetbrains.thinclient.toolWindow

import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.impl.content.SingleContentSupplier
import com.intellij.ui.components.panels.Wrapper
import com.intellij.ui.content.Content
import com.intellij.ui.content.ContentFactory
import com.intellij.util.text.nullize
import com.jetbrains.ide.model.uiautomation.BeTab
import com.jetbrains.rd.platform.util.userData
import com.jetbrains.rd.ui.bindable.getView
import com.jetbrains.rd.ui.icons.fromModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.SequentialLifetimes

import java.awt.BorderLayout
import java.beans.PropertyChangeListener
import com.intellij.ide.actions.ToolWindowEmptyStateAction
import com.intellij.openapi.application.EDT
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.openapi.wm.ex.ToolWindowEx
import com.intellij.ui.content.ContentManager
import com.intellij.ui.content.ContentManagerEvent
import com.intellij.ui.content.ContentManagerListener
import com.jetbrains.ide.model.uiautomation.BeToolWindow
import com.jetbrains.rd.ide.model.BeIdeaToolWindow
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.reactive.adviseOnce
import com.jetbrains.rd.util.threading.coroutines.launch
import com.jetbrains.rdclient.util.idea.ui.bindToBeEmptyText
import kotlinx.coroutines.Dispatchers

const val BACKEND_BACKED_TOOLWINDOW_KEY = "BACKEND_BACKED_TOOLWINDOW_KEY"

/**
 * Links each Content to the backend tab it was built from. Contents without this link are
 * frontend-only and are left out of every index calculation.
 */
var Content.beModel by userData<BeTab>()

fun createToolWindowContent(contentFactory: ContentFactory,
                            project: Project,
                            tabModel: BeTab,
                            contentLifetime: Lifetime) : Content {
  val contentPanel = tabModel.content.getView(contentLifetime)
  val contentWrapper = Wrapper(contentPanel)
  // Wrapper holds the panel as child 0, so the navigator strip added at NORTH becomes child 1. A
  // false value removes child 1 only if such a child exists, and the panel is kept.
  tabModel.hasOccurenceNavigator.advise(contentLifetime) {
    when {
      it  -> contentWrapper.add(DeputyOccurenceNavigatorComponent(), BorderLayout.NORTH)
      contentWrapper.componentCount > 1 -> contentWrapper.remove(1)
    }
  }

  // nullize turns an empty tab name into null, so the content gets no title rather than an empty
  // one.
  val contentTitle = tabModel.tabName.text.value.nullize()
  val content = contentFactory.createContent(contentWrapper, contentTitle, true)
  content.icon = tabModel.tabName.icon.value?.fromModel()
  if (content.icon != null) content.putUserData(ToolWindow.SHOW_CONTENT_ICON, true)

  // Each next() ends the lifetime handed to the previous supplier, so only the most recent
  // supplier stays alive.
  val supplierModuleLifetimes = SequentialLifetimes(contentLifetime)

  tabModel.singleContentSupplier.advise(contentLifetime) {
    val supplier = when (it) {
      null -> null
      else -> FrontendToolWindowContentSupplier(project, supplierModuleLifetimes.next(), it)
    }
    // The property is stored on the wrapper under KEY.name. A null tab value stores null, which
    // drops the previous supplier.
    contentWrapper.putClientProperty(SingleContentSupplier.KEY.name, supplier)
  }

  content.isCloseable = tabModel.isCloseable

  // Only the "pinned" property is mirrored to the backend, and a newValue that is not exactly true
  // counts as unpinned.
  val propertyListener = PropertyChangeListener {
    if (it.propertyName == "pinned") {
      tabModel.isPinned.set(it.newValue == true)
    }
  }
  // The listener is attached only while contentLifetime is alive and is detached when it
  // terminates.
  contentLifetime.bracketIfAlive({
                                   content.addPropertyChangeListener(propertyListener)
                                 }, {
                                   content.removePropertyChangeListener(propertyListener)
                                 })

  tabModel.tabName.text.change.advise(contentLifetime) {
    content.displayName = it.nullize()
  }
  tabModel.tabName.icon.change.advise(contentLifetime) {
    content.icon = it?.fromModel()
    // The SHOW_CONTENT_ICON flag follows whether an icon is present, so clearing the icon also
    // hides the icon slot.
    content.putUserData(ToolWindow.SHOW_CONTENT_ICON, content.icon != null)
  }

  content.beModel = tabModel

  return content
}

class FrontendGenericToolWindowFactory(
  internal val toolWindowModel: BeIdeaToolWindow,
  internal val toolwindowLifetime: Lifetime,
) : ToolWindowFactory {
  /**
   * Reentrancy guard shared by updateSelection, tab removal and the listener, so a change applied
   * from one side is not sent back to it.
   */
  private var processingContentChange: Boolean = false

  /**
   * Queue filled by performTabAction while batchUpdate is true. It is replayed in insertion order
   * and cleared when the flag turns false, and it is also cleared when the tool window lifetime
   * ends.
   */
  private val batchUpdates = mutableListOf<() -> Unit>()

  init {
    toolwindowLifetime.onTermination {
      batchUpdates.clear()
    }
  }

  override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
    toolWindow.component.putClientProperty("BACKEND_BACKED_TOOLWINDOW_KEY", true)
    val contentManager = toolWindow.contentManager

    val beToolWindow = toolWindowModel.toolWindow
    // The body runs for every tab already in the list and for every tab added later.
    // contentLifetime ends when that tab leaves the list or when the tool window lifetime ends.
    beToolWindow.content.tabs.view(toolwindowLifetime) { contentLifetime, _, tab ->
      val factory = contentManager.factory
      val content = createToolWindowContent(factory, project, tab, contentLifetime)

      performTabAction {
        contentManager.addContent(content);
      }
      updateSelection(beToolWindow, contentManager)

      // When a tab leaves the backend list, its content is removed locally, unless the flag shows
      // the removal started in contentRemoved, where the content is already gone. The isAlive
      // check skips this step when the whole tool window is being torn down.
      contentLifetime.onTermination {
        if (toolwindowLifetime.isAlive) {
          if (!this.processingContentChange) {
            this.processingContentChange = true
            try {
              performTabAction {
                contentManager.removeContent(content, true);
              }
            }
            finally {
              this.processingContentChange = false;
            }
          }
          updateSelection(beToolWindow, contentManager)
        }
      }
    }

    setupEmptyContent(toolWindow, beToolWindow)

    beToolWindow.content.selectedIndex.view(toolwindowLifetime) { _, _ ->
      updateSelection(beToolWindow, contentManager)
    }

    // A false value ends the batch and flushes the deferred additions, removals and selections in
    // order.
    beToolWindow.content.batchUpdate.advise(toolwindowLifetime) {
      if (!it) {
        batchUpdates.forEach { updateFunction ->
          updateFunction()
        }
        batchUpdates.clear()
      }
    }

    // sync local tab changes to the backend
    contentManager.addContentManagerListener(object : ContentManagerListener {
      override fun selectionChanged(event: ContentManagerEvent) {
        if (!processingContentChange) {
          processingContentChange = true
          try {
            // Only selection events for an added selection are pushed, so the deselection half of
            // a switch does not change the backend index.
            if (event.operation == ContentManagerEvent.ContentOperation.add) {
              val content = event.content
              setSelectedIndex(content)
            }
          }
          finally {
            processingContentChange = false
          }
        }
      }

      override fun contentRemoved(event: ContentManagerEvent) {
        if (!processingContentChange) {
          processingContentChange = true
          try {
            val content = event.content
            // sync remove back to the host
            val tab = content.beModel ?: return
            beToolWindow.content.tabs.remove(tab)
            // The backend list has shrunk, so the current local selection is pushed again to keep
            // the backend index pointing at the same tab.
            val selectedContent = contentManager.selectedContent
            selectedContent?.let {
              setSelectedIndex(it)
            }
          }
          finally {
            processingContentChange = false
          }
        }
      }

      private fun setSelectedIndex(content: Content) {
        // Indices count backend-backed contents only, so frontend-only tabs do not shift them;
        // indexOf yields -1 when the content is not backend-backed, and that value is not pushed
        // either.
        val index = contentManager.getBackendContents().indexOf(content)
        if (index >= 0 && index < beToolWindow.content.tabs.size) {
          beToolWindow.content.selectedIndex.set(index)
        }
      }
    })

    // Sets an initial title action that reflects the access level. setUpToolWindow later replaces
    // it when the headerToolbar or titleActions lists arrive.
    toolWindow.setTitleActions(listOf(MyReadOnlyAction(toolWindowModel.accessLevel)))

    // The coroutine runs on the EDT and is bound to toolwindowLifetime, so it is cancelled if the
    // tool window ends before registration completes.
    toolwindowLifetime.launch(Dispatchers.EDT) { setUpToolWindow(toolWindow) }
  }

  /**
   * If a tab action is being submitted during batch update, the action will be deferred until batch update completes.
   */
  private fun performTabAction(action: () -> Unit) {
    if (toolWindowModel.toolWindow.content.batchUpdate.value) {
      batchUpdates.add(action)
    }
    else {
      action()
    }
  }

  private fun setupEmptyContent(
    toolWindow: ToolWindow,
    beToolWindow: BeToolWindow,
  ) {
    val toolWindowEx = toolWindow as? ToolWindowEx
    toolWindowEx?.emptyText?.let {
      bindToBeEmptyText(it, toolwindowLifetime, beToolWindow.content.emptyContent)
    }
    // Reacts only to the first emptyContent value. It applies the empty-state background only if
    // no content has been added by then.
    beToolWindow.content.emptyContent.adviseOnce(toolwindowLifetime) {
      val contentManager = toolWindow.contentManager
      if (contentManager.isEmpty) {
        ToolWindowEmptyStateAction.setEmptyStateBackground(toolWindow)
        ToolWindowEmptyStateAction.rebuildContentUi(toolWindow)
      }
    }
  }

  // contents that are backed by a backend tab model
  private fun ContentManager.getBackendContents(): List<Content> =
    contents.filter { it.beModel != null }

  private fun updateSelection(
    beToolWindow: BeToolWindow,
    contentManager: ContentManager,
  ) {
    if (!processingContentChange) {
      processingContentChange = true
      try {
        // A null index means the backend has no selection yet. The return still resets the flag
        // through finally.
        val index = beToolWindow.content.selectedIndex.valueOrNull

        index ?: return
        // The lookup runs inside the action, so a deferred selection uses the contents present
        // after the batch. For example, with index 1 and contents [A backend, F frontend, B
        // backend], B is selected.
        performTabAction {
          contentManager.getBackendContents().getOrNull(index)?.let { content ->
            contentManager.setSelectedContent(content)
          }
        }
      }
      finally {
        processingContentChange = false
      }
    }
  }
}
