/*
 * Hosts an LxFrame model as a modeless, resizable DialogWrapper with no parent window. Cancelling
 * the frame also asks LuxClientService to close the main window. Position synchronization through
 * the adapter is turned on only for frames that are not the main frame.
 */
package com.jetbrains.thinclient.lux.swing

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.jetbrains.rd.ide.model.LxFrame
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.thinclient.lux.LuxClientService
import com.jetbrains.thinclient.lux.adapter.LuxFrontendFrameAdapter

class LuxFrontendFrame(
  lifetime: Lifetime,
  project: Project?,
  model: LxFrame,
  panel: LuxFrontendPanel,
  isMainFrame: Boolean,
) : LuxFrontendDialogBase(lifetime, project, model, DialogWrapper.IdeModalityType.MODELESS, null, panel) {
  override val adapter = LuxFrontendFrameAdapter(lifetime, model, panel, this)

  init {
    isResizable = true
    pack()

    adapter.synchronizePosition = !isMainFrame
    init()
    // The callback reads the window's location at the moment it is invoked, not when it is
    // registered here.
    setInitialLocationCallback { location }
  }

  override fun init() {
    super.init()
    adapter.init()
  }

  override fun doCancelAction() {
    super.doCancelAction()
    LuxClientService.instance.closeMainWindow()
  }
}
