package com.jetbrains.rd.ui.bindable.views.customControls

import com.intellij.openapi.editor.ex.EditorEx
import java.awt.BorderLayout
import javax.swing.BorderFactory
import javax.swing.JPanel

/**
 * A text field that shows an editor of the frontend, which the backend's model names; the editor
 * may change over time.
 */
class SynchronizedEditorTextField(shouldHaveBorder: Boolean) : JPanel(BorderLayout()) {
  var editor: EditorEx? = null
    private set

  init {
    if (shouldHaveBorder) border = BorderFactory.createEtchedBorder()
  }

  /** Shows the editor in place of the one shown before. */
  fun setEditor(editor: EditorEx) {
    // Only one editor is shown at a time, so the previous one's component is taken out first.
    removeAll()
    this.editor = editor
    add(editor.component, BorderLayout.CENTER)
    // Lays the panel out again for the new child.
    revalidate()
  }
}
