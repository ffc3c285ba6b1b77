// Stand-in for the host platform's editor fragments: a component that shows some lines of an
// editor (headless, as their text).
package com.intellij.codeInsight.hint

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.TextRange
import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JTextArea

object EditorFragmentComponent {
  /** Shows lines startLine..endLine (both included, clamped to the document) of the editor. */
  @JvmStatic
  fun createEditorFragmentComponent(editor: Editor, startLine: Int, endLine: Int, showFolding: Boolean, showGutter: Boolean): JComponent {
    // This stub ignores showFolding and showGutter, which the platform honours.
    val document = editor.document
    val last = minOf(endLine, document.lineCount - 1)
    val text = if (last < startLine) "" else document.getText(TextRange(document.getLineStartOffset(startLine), document.getLineEndOffset(last)))
    return JPanel(BorderLayout()).apply { add(JTextArea(text).apply { isEditable = false }, BorderLayout.CENTER) }
  }
}
