package com.jetbrains.rd.ui.bindable.views

import com.intellij.openapi.editor.Editor
import java.awt.BorderLayout
import javax.swing.JPanel

/**
 * A console of the backend shown on the frontend: the editor of its output above the editor of the
 * command line it takes input from.
 */
class ThinClientConsoleEditorPanel(val editor: Editor, val commandEditor: Editor) : JPanel(BorderLayout()) {
  /**
   * The output editor in the centre takes the room left over, and the command line keeps its
   * preferred height at the bottom.
   */
  init {
    add(editor.component, BorderLayout.CENTER)
    add(commandEditor.component, BorderLayout.SOUTH)
  }
}
