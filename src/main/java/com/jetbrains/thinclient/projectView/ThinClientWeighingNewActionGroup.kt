/*
 * New-element action group that keeps the base enabling rules and, when a project is present, also
 * requires write access.
 */
package com.jetbrains.thinclient.projectView

import com.intellij.ide.actions.WeighingNewActionGroup
import com.intellij.openapi.actionSystem.AnActionEvent
import com.jetbrains.thinclient.services.ThinClientPermissionHost

private class ThinClientWeighingNewActionGroup : WeighingNewActionGroup() {
  override fun update(e: AnActionEvent) {
    super.update(e)
    // With no project, the base class result is left unchanged.
    e.project?.let {
      e.presentation.isEnabled = e.presentation.isEnabled &&
        ThinClientPermissionHost.getInstance().hasWriteAccess()
    }
  }
}
