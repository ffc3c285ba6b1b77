/*
 * Shows a console that lives in an existing editor. The model's editor id is resolved to an
 * editor, and the ConsoleViewImpl stored in that editor's user data becomes the component. If
 * either lookup fails, an error is logged and a placeholder label is shown instead.
 */
package com.jetbrains.rd.ui.bindable.views

import com.intellij.execution.impl.ConsoleViewImpl
import com.jetbrains.ide.model.uiautomation.BeConsoleViewImpl
import com.jetbrains.rd.ui.bindable.ViewBinder
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.editors.toEditorOrNull
import javax.swing.JComponent
import javax.swing.JLabel

class ConsoleViewImplControl : ViewBinder<BeConsoleViewImpl> {
  override fun bind(viewModel: BeConsoleViewImpl, lifetime: Lifetime): JComponent =
    getConsole(viewModel) ?: JLabel("Console is not found")

  private fun getConsole(viewModel: BeConsoleViewImpl): ConsoleViewImpl? {
    val editor = viewModel.editorId.toEditorOrNull()
    if (editor == null) {
      logger.error("Failed to get console editor for ${viewModel.editorId}")
      return null
    }
    return editor.getUserData(ConsoleViewImpl.CONSOLE_VIEW_IN_EDITOR_VIEW) ?: return run {
      logger.error("Failed to get a console from the editor for ${viewModel.editorId}")
      null
    }
  }
}
