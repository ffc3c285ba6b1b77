/*
 * Shows an LxDialog model as a DialogWrapper that is IDE-modal or modeless according to
 * model.modality, and optionally undecorated. The constructor sets modality and decoration first
 * and only then calls init(), which runs the base DialogWrapper setup before the frame adapter's
 * init.
 */
package com.jetbrains.thinclient.lux.swing

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.jetbrains.rd.ide.model.LxDialog
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.protocol.IPermittedModalities
import com.jetbrains.thinclient.lux.adapter.LuxFrontendFrameAdapter
import java.awt.Window
import javax.swing.JRootPane

class LuxFrontendDialog(
  lifetime: Lifetime,
  project: Project?,
  model: LxDialog,
  panel: LuxFrontendPanel,
  parent: Window?,
) : LuxFrontendDialogBase(
  lifetime, project,
  model,
  if (model.modality) DialogWrapper.IdeModalityType.IDE else DialogWrapper.IdeModalityType.MODELESS, parent, panel
) {
  override val adapter = LuxFrontendFrameAdapter(lifetime, model, panel, this)

  init {
    isModal = model.modality

    if (model.modality) {
      // let the protocol keep pumping while this modal dialog is shown
      IPermittedModalities.getInstance().allowPumpProtocolForComponent(rootPane, disposable)
    }

    isUndecorated = model.undecorated
    if (model.undecorated) {
      rootPane.border = null
      rootPane.windowDecorationStyle = JRootPane.NONE
    }
    // The adapter declared above is already assigned when this runs, because property initializers
    // and init blocks execute in declaration order.
    init()
  }

  override fun init() {
    super.init()
    adapter.init()
  }
}
