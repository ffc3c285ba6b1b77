/*
 * Shows a line range of an editor as a fragment component. The editor model is resolved through
 * EditorImplControl.getEditor, which also applies that editor's settings. If no editor is found, a
 * warning with a stack trace is logged and a placeholder label is shown.
 */
package com.jetbrains.rd.ui.bindable.views

import com.intellij.codeInsight.hint.EditorFragmentComponent
import com.intellij.openapi.diagnostic.logger
import com.jetbrains.ide.model.uiautomation.BeEditorFragment
import com.jetbrains.rd.ui.bindable.ViewBinder
import com.jetbrains.rd.util.lifetime.Lifetime
import javax.swing.JComponent
import javax.swing.JLabel

class EditorFragmentControl : ViewBinder<BeEditorFragment> {
  override fun bind(viewModel: BeEditorFragment, lifetime: Lifetime): JComponent {
    val editor = EditorImplControl().getEditor(viewModel.editor, lifetime)
    if (editor == null) {
      logger<EditorImplControl>().warn(Throwable("Editor not found"))
      return JLabel("Editor not found")
    }
    return EditorFragmentComponent.createEditorFragmentComponent(editor, viewModel.startLine, viewModel.endLine, viewModel.showFolding, viewModel.showGutter)
  }
}
