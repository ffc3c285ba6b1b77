/*
 * Shared base for Lux dialogs and frames: a DialogWrapper whose center panel is the given
 * LuxFrontendPanel, with no cancel action and no content pane border. Termination of the lifetime
 * closes the dialog with the OK exit code. Subclasses supply the frame adapter, which
 * subscribeVisibilityChange forwards to.
 */
package com.jetbrains.thinclient.lux.swing

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.jetbrains.rd.ide.model.LxWindow
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.thinclient.lux.adapter.LuxFrontendFrameAdapter
import java.awt.Window

abstract class LuxFrontendDialogBase(
  lifetime: Lifetime,
  project: Project?,
  model: LxWindow,
  modality: DialogWrapper.IdeModalityType,
  parent: Window?,
  private val panel: LuxFrontendPanel,
) : DialogWrapper(project, parent, true, modality, false) {

  protected abstract val adapter: LuxFrontendFrameAdapter

  init {
    lifetime.onTermination {
      close(OK_EXIT_CODE)
    }

    // Tags the root pane as a Lux dialog root through a boolean client property.
    rootPane.putClientProperty(ROOT_PANE_PROPERTY, true)
    window.setRoundedCornerParams(model)
    panel.eventSynchronizer.attachDialog(lifetime, this@LuxFrontendDialogBase)
  }

  override fun createCenterPanel():
  LuxFrontendPanel = panel

  override fun createContentPaneBorder() = null

  override fun createCancelAction() = null

  fun subscribeVisibilityChange() = adapter.subscribeVisibilityChange()

  companion object {
    const val ROOT_PANE_PROPERTY = "FRONTEND_LUX_DIALOG_ROOT_PANE"
  }
}
