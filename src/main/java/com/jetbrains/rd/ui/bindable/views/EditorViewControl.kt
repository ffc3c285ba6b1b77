/*
 * Turns a backend editor model into a Swing component by showing the frontend editor its id names,
 * with a placeholder label when that editor cannot be found.
 */
package com.jetbrains.rd.ui.bindable.views

import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.editor.ex.EditorEx
import com.jetbrains.ide.model.uiautomation.BeEditor
import com.jetbrains.rd.ui.bindable.ViewBinder
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.editors.toEditorOrNull
import javax.swing.JComponent
import javax.swing.JLabel

/**
 * Shows an editor of the frontend that backend-defined UI names by its text control id.
 */
class EditorViewControl : ViewBinder<BeEditor> {
  override fun bind(viewModel: BeEditor, lifetime: Lifetime): JComponent {
    val editor = getEditor(viewModel, lifetime)
    if (editor == null) {
      logger<EditorViewControl>().warn(Throwable("Editor not found"))
      return JLabel("Editor not found")
    }
    return editor.component
  }

  /**
   * Null both when the id names no editor and when the editor found is not an EditorEx.
   */
  fun getEditor(viewModel: BeEditor, lifetime: Lifetime): EditorEx? = viewModel.editorId.toEditorOrNull() as? EditorEx
}
