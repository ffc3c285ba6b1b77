/*
 * Binds an editor text field model to a SynchronizedEditorTextField created with the model's
 * border flag. Each time the editor property emits, the editor is resolved through
 * EditorImplControl.getEditor and placed into the field. If it cannot be found, a warning is
 * logged and setEditor is not called.
 */
package com.jetbrains.rd.ui.bindable.views

import com.intellij.openapi.diagnostic.logger
import com.jetbrains.ide.model.uiautomation.BeEditorTextField
import com.jetbrains.rd.ui.bindable.ViewBinder
import com.jetbrains.rd.ui.bindable.views.customControls.SynchronizedEditorTextField
import com.jetbrains.rd.ui.bindable.views.utils.bindDefaultProperties
import com.jetbrains.rd.util.lifetime.Lifetime
import javax.swing.JComponent

class EditorTextFieldControl : ViewBinder<BeEditorTextField> {
  override fun bind(viewModel: BeEditorTextField, lifetime: Lifetime): JComponent {
    val editorTextField = SynchronizedEditorTextField(viewModel.shouldHaveBorder)
    viewModel.bindDefaultProperties(lifetime, editorTextField)
    viewModel.editor.advise(lifetime) {
      val editor = EditorImplControl().getEditor(it, lifetime)
      if (editor != null) {
        editorTextField.setEditor(editor)
      } else {
        logger<EditorTextFieldControl>().warn(Throwable("Editor not found"))
      }
    }
    return editorTextField
  }
}
