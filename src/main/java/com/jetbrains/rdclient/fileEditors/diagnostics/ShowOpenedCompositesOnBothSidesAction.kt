/*
 * An action that appears only when the project has a frontend project session, and shows the
 * opened composites popup from that session's collector service.
 */
package com.jetbrains.rdclient.fileEditors.diagnostics

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction
import com.jetbrains.rdclient.client.frontendProjectSessionOrNull

class ShowOpenedCompositesOnBothSidesAction : DumbAwareAction() {
  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.BGT
  }

  override fun update(e: AnActionEvent) {
    e.presentation.isEnabledAndVisible = e.project?.frontendProjectSessionOrNull != null
  }

  override fun actionPerformed(e: AnActionEvent) {
    val session = e.project?.frontendProjectSessionOrNull ?: return
    // The collector is looked up per session, and a missing service fails with an error naming the
    // session.
    val service = session.getService(FrontendOpenedCompositesCollector::class.java)
                  ?: error("Can't find service for $session")
    service.showOpenedCompositePopup()
  }
}
