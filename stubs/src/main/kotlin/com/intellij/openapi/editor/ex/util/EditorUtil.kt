// Stand-in for the host platform's editor helpers: headless, every character is one column wide.
package com.intellij.openapi.editor.ex.util

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.EditorImpl

object EditorUtil {
  /** The width of a space in the font style, in pixels. */
  @JvmStatic
  fun getPlainSpaceWidth(editor: Editor): Int = EditorImpl.COLUMN_WIDTH

  /** The visual position of the offset, after the inline inlays at it. */
  fun inlayAwareOffsetToVisualPosition(editor: Editor, offset: Int): com.intellij.openapi.editor.VisualPosition {
    val position = editor.offsetToVisualPosition(offset)
    return com.intellij.openapi.editor.VisualPosition(position.line, position.column + editor.inlayModel.getInlineElementsInRange(offset, offset).size)
  }

  /**
   * Both space widths are one fixed column width here, whatever the font type. The host measures a
   * space in the editor's font of that style.
   */
  fun getSpaceWidth(fontType: Int, editor: Editor): Int = EditorImpl.COLUMN_WIDTH

  /** The logical line shown at the height y, counted from 0. */
  @JvmStatic
  fun yPositionToLogicalLine(editor: Editor, y: Int): Int = (y / editor.lineHeight).coerceIn(0, maxOf(editor.document.lineCount - 1, 0))

  /** Whether the point of the content component is over the text of a line, not past its end. */
  @JvmStatic
  fun isPointOverText(editor: Editor, point: java.awt.Point): Boolean {
    val position = editor.xyToLogicalPosition(point)
    if (position.line >= editor.document.lineCount) return false
    val line = position.line
    return position.column < editor.document.getLineEndOffset(line) - editor.document.getLineStartOffset(line)
  }

  /** The start of the offset's line, before any collapsed region that reaches into the line. */
  @JvmStatic
  fun getNotFoldedLineStartOffset(editor: Editor, offset: Int): Int {
    var start = editor.document.getLineStartOffset(editor.document.getLineNumber(offset))
    while (true) {
      val region = editor.foldingModel.allFoldRegions.firstOrNull { !it.isExpanded && it.startOffset < start && it.endOffset >= start } ?: return start
      start = editor.document.getLineStartOffset(editor.document.getLineNumber(region.startOffset))
    }
  }

  /** The end of the offset's line, after any collapsed region that starts in the line. */
  @JvmStatic
  fun getNotFoldedLineEndOffset(editor: Editor, offset: Int): Int {
    var end = editor.document.getLineEndOffset(editor.document.getLineNumber(offset))
    while (true) {
      val region = editor.foldingModel.allFoldRegions.firstOrNull { !it.isExpanded && it.startOffset <= end && it.endOffset > end } ?: return end
      end = editor.document.getLineEndOffset(editor.document.getLineNumber(region.endOffset))
    }
  }

  /** Whether breakpoints show on the line numbers (the new UI's choice); not here. */
  @JvmStatic
  fun isBreakPointsOnLineNumbers(): Boolean = false
}
