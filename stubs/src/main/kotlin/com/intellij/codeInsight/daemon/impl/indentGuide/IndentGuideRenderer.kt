// Stand-in for the host platform's painter of an indent guide highlighter: a vertical line at the
// guide's column from its start to its end line, the selected guide (caret on it) in another colour.
package com.intellij.codeInsight.daemon.impl.indentGuide

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.VisualPosition
import com.intellij.openapi.editor.markup.CustomHighlighterRenderer
import com.intellij.openapi.editor.markup.RangeHighlighter
import java.awt.Color
import java.awt.Graphics

open class IndentGuideRenderer : CustomHighlighterRenderer {
  /** Paints the guide of the highlighter's lines at the column of its start. */
  override fun paint(editor: Editor, highlighter: RangeHighlighter, g: Graphics) {
    val doc = highlighter.document
    val start = editor.offsetToVisualPosition(highlighter.startOffset)
    val end = VisualPosition(editor.offsetToVisualPosition(highlighter.endOffset).line, start.column)
    paint(editor, start, end, highlighter.startOffset, highlighter.endOffset, doc, g)
  }

  protected open fun isSelected(editor: Editor, endOffset: Int, off: Int, indentColumn: Int): Boolean =
    isCaretOnGuide(editor, endOffset, off, indentColumn)

  protected fun paint(editor: Editor, start: VisualPosition, end: VisualPosition, off: Int, endOffset: Int, doc: Document, g: Graphics) {
    g.color = if (isSelected(editor, endOffset, off, start.column)) Color.GRAY else Color.LIGHT_GRAY
    // A fixed 7-pixel column here; the platform takes x from the editor's font, so wide or
    // proportional fonts land elsewhere.
    val x = start.column * COLUMN_WIDTH
    g.drawLine(x, editor.visualLineToY(start.line), x, editor.visualLineToY(end.line + 1))
  }

  companion object {
    private const val COLUMN_WIDTH = 7

    /** The caret is on the guide when it stands at the guide's column between its start and end. */
    @JvmStatic
    fun isCaretOnGuide(editor: Editor, endOffset: Int, off: Int, indentColumn: Int): Boolean {
      val caret = editor.caretModel.offset
      return caret in off..endOffset && editor.offsetToVisualPosition(caret).column == indentColumn
    }
  }
}
