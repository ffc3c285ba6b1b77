package com.jetbrains.thinclient.projectView

import com.intellij.icons.AllIcons
import com.intellij.ide.dnd.DnDManager
import com.intellij.ide.projectView.impl.AbstractProjectViewPane
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataSink
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.actionSystem.UiDataProvider
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.ActionCallback
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.wm.IdeFocusManager
import com.intellij.ui.ScrollPaneFactory
import com.intellij.ui.tree.AsyncTreeModel
import com.intellij.ui.tree.TreeVisitor
import com.intellij.util.getApplication
import com.jetbrains.rd.ui.icons.fromModel
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.thinclient.projectView.dnd.ThinClientDnDSource
import com.jetbrains.thinclient.projectView.dnd.ThinClientDnDTarget
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.concurrency.Promise
import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.tree.TreePath

private val LOG = Logger.getInstance(ThinClientProjectViewPane::class.java)

/**
 * Only nodes that can navigate to source count, and nodes without an id are dropped.
 */
private fun getNavigatableIDs(e: AnActionEvent): List<Int> =
  e.dataContext.getThinClientNodes().filter { it.canNavigateToSource() }.mapNotNull { it.id }

/**
 * The project view pane of a backend tree: its nodes are the items of the [binding]'s pane model,
 * loaded as the tree expands them.
 */
class ThinClientProjectViewPane(val binding: ThinClientProjectViewPaneBinding) : AbstractProjectViewPane(binding.project), UiDataProvider {
  /**
   * The nodes of the tree; the tree shows them through an asynchronous model.
   */
  val model = ThinClientTreeModel(binding)
  private val asyncModel = AsyncTreeModel(model, this)

  /**
   * The tree, once the component of the pane is created.
   */
  val treeProperty = Property<ThinClientProjectViewTree?>(null)

  val selectInTarget = ThinClientProjectViewSelectInTarget(this)

  override fun getId(): String = binding.model.id
  override fun getTitle(): String = binding.model.name
  override fun getWeight(): Int = binding.model.weight
  override fun isDefaultPane(project: Project): Boolean = binding.model.isDefaultPane
  override fun getIcon(): Icon = binding.model.icon?.fromModel() ?: AllIcons.Toolwindows.ToolWindowProject

  override fun createSelectInTarget(): ThinClientProjectViewSelectInTarget = selectInTarget

  override fun createComponent(): JComponent {
    val tree = ThinClientProjectViewTree(myProject, asyncModel)
    tree.isRootVisible = false
    tree.showsRootHandles = true
    myTree = tree
    tree.addMouseListener(ThinClientProjectViewPaneFocusMouseAdapter())
    ThinClientProjectViewPaneTreeMouseListener(this, tree).installOn(tree)
    DnDManager.getInstance().registerSource(ThinClientDnDSource(this), tree, this)
    DnDManager.getInstance().registerTarget(ThinClientDnDTarget(this), tree, this)
    treeProperty.set(tree)
    LOG.debug("Created the tree of pane $id")
    return UiDataProvider.wrapComponent(ScrollPaneFactory.createScrollPane(tree, true), this)
  }

  /**
   * Loads the whole tree again.
   */
  override fun updateFromRoot(restoreExpandedPaths: Boolean): ActionCallback {
    model.invalidate()
    return ActionCallback.DONE
  }

  fun updateFromRoot(): ActionCallback = updateFromRoot(false)

  /**
   * Updates the presentations of the rows shown, leaving the structure as it is.
   */
  fun updatePresentationsFromRoot() {
    val tree = treeProperty.value ?: return
    model.refresh((0 until tree.rowCount).mapNotNull { tree.getPathForRow(it) }, false)
  }

  /**
   * Updates the loaded node the visitor finds (nothing is loaded for it): its presentation, and its
   * children when [structure] is true; the node is expanded first when [expand] is true.
   */
  fun refresh(visitor: TreeVisitor, expand: Boolean, structure: Boolean) {
    asyncModel.accept(visitor, false).onSuccess { path ->
      if (path == null) return@onSuccess
      if (expand) treeProperty.value?.expandPath(path)
      model.refresh(listOf(path), structure)
    }
  }

  /**
   * Selects the node of the id, loading the nodes on its way; the promise gets its path.
   */
  fun select(id: Int, requestFocus: Boolean): Promise<TreePath> {
    val result = AsyncPromise<TreePath>()
    asyncModel.accept(ThinClientTreeVisitor(binding.model, id), true).onSuccess { path ->
      if (path == null) {
        result.setError(IllegalStateException("No node $id in pane ${binding.model.id}"))
        return@onSuccess
      }
      getApplication().invokeLater {
        treeProperty.value?.let { tree ->
          tree.selectionPath = path
          if (requestFocus) IdeFocusManager.getInstance(myProject).requestFocus(tree, true)
        }
        result.setResult(path)
      }
    }
    return result
  }

  override fun select(element: Any?, file: VirtualFile?, requestFocus: Boolean) {
    if (file != null) {
      selectInTarget.selectIn(myProject, file, requestFocus)
    }
  }

  override fun uiDataSnapshot(sink: DataSink) {
    sink[CommonDataKeys.PROJECT] = myProject
    sink[PlatformCoreDataKeys.SELECTED_ITEMS] = selectedUserObjects
    sink[PlatformDataKeys.COPY_PROVIDER] = ThinClientCopyPasteProvider
    sink[PlatformDataKeys.CUT_PROVIDER] = ThinClientCopyPasteProvider
    sink[PlatformDataKeys.PASTE_PROVIDER] = ThinClientCopyPasteProvider
    sink[PlatformDataKeys.DELETE_ELEMENT_PROVIDER] = ThinClientCopyPasteProvider
  }
}
