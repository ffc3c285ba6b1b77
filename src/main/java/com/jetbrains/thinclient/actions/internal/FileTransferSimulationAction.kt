/*
 * Shows a dialog that collects a transfer direction and a size in megabytes, then starts a
 * simulated file transfer for the current project. The dialog is bound to the action's two fields,
 * so a choice made in one run becomes the default shown in the next.
 */
package com.jetbrains.thinclient.actions.internal

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.ui.dsl.builder.bindIntText
import com.intellij.ui.dsl.builder.bindItem
import com.intellij.ui.dsl.builder.comboBox
import com.intellij.ui.dsl.builder.intTextField
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.dsl.builder.toNullableProperty
import com.jetbrains.thinclient.PlatformFrontendSplitBundle

private class FileTransferSimulationAction : DumbAwareAction() {
  /**
   * Starting choice; only F2B sets the transfer flag to true.
   */
  private var direction: TransferDirection = TransferDirection.B2F
  private var fileSize: Int = 1000

  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override fun update(e: AnActionEvent) {
    // Hidden without a project, because actionPerformed needs one.
    e.presentation.isEnabledAndVisible = e.project != null
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    object : DialogWrapper(project) {
      init {
        title = e.presentation.text
        // init() builds the content through createCenterPanel, so it runs after the title is set.
        init()
      }

      override fun createCenterPanel(): DialogPanel = panel {
        row(PlatformFrontendSplitBundle.message("file.transfer.dialog.direction")) {
          comboBox(TransferDirection.entries).bindItem(::direction.toNullableProperty())
        }
        row(PlatformFrontendSplitBundle.message("file.transfer.dialog.size")) {
          // Input is limited to 0..1000000 megabytes, so the largest size becomes 1048576000000
          // bytes.
          intTextField(0..1000000)
            .bindIntText(::fileSize)
        }
      }

      override fun doOKAction() {
        // super.doOKAction writes the bound values into direction and fileSize, so it must run
        // before they are read.
        super.doOKAction()
        // fileSize is entered in megabytes
        FrontendFileTransferSimulation.launchTransfer(project, direction == TransferDirection.F2B, fileSize * 1024L * 1024L)
      }
    }.show()
  }
}
