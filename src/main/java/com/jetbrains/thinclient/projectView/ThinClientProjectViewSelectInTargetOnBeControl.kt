/*
 * Reveals a file in a backend-driven project view pane by asking the pane's model to expand the
 * file's path, and logs when the backend reports that the expansion failed.
 */
package com.jetbrains.thinclient.projectView

import com.intellij.ide.SelectInContext
import com.intellij.ide.SelectInTarget
import com.intellij.openapi.diagnostic.Logger
import com.intellij.util.concurrency.ThreadingAssertions
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.reactive.adviseOnce

class ThinClientProjectViewSelectInTargetOnBeControl(
  private val pane: ThinClientProjectViewPaneOnBeControl,
) : SelectInTarget {
  companion object {
    private val logger = Logger.getInstance(Companion::class.java)
  }

  override fun getMinorViewId() = pane.id

  /**
   * Every context is accepted, and a failure only shows up later in the log.
   */
  override fun canSelect(context: SelectInContext) = true

  override fun selectIn(context: SelectInContext, requestFocus: Boolean) {
    ThreadingAssertions.assertEventDispatchThread()
    // Nothing is started once the pane's lifetime has ended.
    if (!pane.lifetime.isAlive) return

    // The reply is observed only once and is dropped along with the pane's lifetime.
    pane.model.expandByPath.start(pane.lifetime, context.virtualFile.path).result.change.adviseOnce(pane.lifetime) {
      if (!it.unwrap()) {
        logger.info("Can not expand '${context.virtualFile.path}'")
      }
    }
  }

  override fun toString() = pane.title
}
