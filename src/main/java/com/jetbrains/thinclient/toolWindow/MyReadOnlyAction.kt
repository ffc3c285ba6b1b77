/*
 * Toolbar label that shows a read-only notice, with text and tooltip, beside a green-tinted eye
 * icon. It stays hidden unless the observed access level currently holds Readonly.
 */
package com.jetbrains.thinclient.toolWindow

import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.ex.ToolbarLabelAction
import com.intellij.ui.JBColor
import com.intellij.util.ui.ColorizeProxyIcon
import com.jetbrains.rd.ide.model.RdToolWindowAccessLevel
import com.jetbrains.rd.util.reactive.IOptProperty
import com.jetbrains.thinclient.PlatformFrontendSplitBundle

internal class MyReadOnlyAction(val accessLevel: IOptProperty<RdToolWindowAccessLevel>) : ToolbarLabelAction() {
  init {
    templatePresentation.icon = ColorizeProxyIcon.Simple(AllIcons.General.InspectionsEye, JBColor.GREEN)
    templatePresentation.text = PlatformFrontendSplitBundle.message("toolwindow.guest.read.only.label")
    templatePresentation.description = PlatformFrontendSplitBundle.message("toolwindow.guest.read.only.label.tooltip")
  }

  /**
   * Update is requested on the UI thread.
   */
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT

  /**
   * Makes the toolbar render the presentation text.
   */
  override fun displayTextInToolbar(): Boolean = true

  override fun update(e: AnActionEvent) {
    // An unset access level yields null here, so the label stays hidden.
    e.presentation.isVisible = accessLevel.valueOrNull == RdToolWindowAccessLevel.Readonly
  }
}
