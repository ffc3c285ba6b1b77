/*
 * This selects files and nodes in a ThinClientProjectViewPane. The pane's binding first resolves a
 * file to a node id. Given an id, the project tool window is shown or activated, and then the pane
 * selects the node and expands its path. A null id or a missing tool window yields a cancelled
 * promise.
 */
package com.jetbrains.thinclient.projectView

import com.intellij.ide.SelectInContext
import com.intellij.ide.SelectInTarget
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.wm.ToolWindowId
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.util.getApplication
import javax.swing.tree.TreePath
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.Promises

class ThinClientProjectViewSelectInTarget(private val pane: ThinClientProjectViewPane) : SelectInTarget {
  override fun getMinorViewId(): String = pane.id
  override fun canSelect(context: SelectInContext): Boolean = true

  override fun selectIn(context: SelectInContext, requestFocus: Boolean) {
    pane.binding.select(context.virtualFile, requestFocus)
  }

  /**
   * A failure to resolve the file is only logged, and the id-based selection runs once an id
   * arrives.
   */
  fun selectIn(project: Project, virtualFile: VirtualFile, requestFocus: Boolean): Promise<TreePath> =
    pane.binding.expand(virtualFile).onError {
      logger.info("Can not select '$virtualFile': ${it.message}")
    }.thenAsync {
      logger.info("Select '$virtualFile': node id = $it...")
      selectIn(project, it, requestFocus)
    }

  fun selectIn(project: Project, nodeId: Int?, requestFocus: Boolean): Promise<TreePath> {
    if (nodeId != null) {
      // Without a UI, the tool window step is skipped and the pane selects the node directly.
      if (getApplication().isHeadlessEnvironment) {
        return pane.select(nodeId, requestFocus)
      }
      else {
        val result = AsyncPromise<TreePath>()
        val window = ToolWindowManager.getInstance(project).getToolWindow(ToolWindowId.PROJECT_VIEW)
                     ?: return Promises.cancelledPromise()
        // Activating moves focus to the tool window while showing only makes it visible, and both
        // select the node in their callback.
        if (requestFocus) {
          window.activate { selectAndExpand(nodeId, requestFocus, result) }
        }
        else {
          window.show { selectAndExpand(nodeId, requestFocus, result) }
        }
        return result
      }
    }
    return Promises.cancelledPromise()
  }

  override fun toString(): String = pane.title

  private fun selectAndExpand(id: Int, requestFocus: Boolean, result: AsyncPromise<TreePath>) {
    // The result is completed with the selected path only after that path has been expanded.
    pane.select(id, requestFocus).onProcessed {
      pane.tree.expandPath(it)
      result.setResult(it)
    }
  }

  companion object {
    private val logger = Logger.getInstance(ThinClientProjectViewPaneBinding::class.java)
  }
}
