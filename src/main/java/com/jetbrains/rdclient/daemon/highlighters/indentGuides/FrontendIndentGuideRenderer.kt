package com.jetbrains.rdclient.daemon.highlighters.indentGuides

import com.intellij.codeInsight.daemon.impl.indentGuide.IndentGuideRenderer
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.LogicalPosition
import com.intellij.openapi.editor.VisualPosition
import com.intellij.openapi.editor.markup.RangeHighlighter
import org.jetbrains.annotations.TestOnly
import java.awt.Graphics

/**
 * A renderer for the [IndentGuideRenderer] marker which render code indent guides in textarea.
 * It goes through the attached [RangeHighlighter] and canvas, and keeps highlighting the
 * appropriate area.
 */
@Suppress("UnstableApiUsage")
class FrontendIndentGuideRenderer : IndentGuideRenderer() {
  override fun isSelected(editor: Editor, endOffset: Int, off: Int, indentColumn: Int): Boolean {
    return IndentGuideRenderer.isCaretOnGuide(editor, endOffset, off, indentColumn)
  }

  override fun paint(editor: Editor, highlighter: RangeHighlighter, g: Graphics) {
    if (!editor.settings.isIndentGuidesShown) return

    if (FrontendIndentGuideHighlighterModelHandler.getIndentLevel(highlighter) == null) {
      // fall back to the base implementation
      super.paint(editor, highlighter, g)
      return
    }

    val resultCollector = FrontendIndentGuideRenderResultCollector { editorToPaint, p1, p2, offset1, offset2, doc ->
      paint(editorToPaint, p1, p2, offset1, offset2, doc, g)
    }
    doPaint(editor, highlighter, resultCollector)
  }


  /**
   * Retrieves the visual and logical positions of the start and end points for indent guide rendering.
   * It calculates these positions based on the provided editor and highlighter.
   */
  private fun doPaint(editor: Editor, highlighter: RangeHighlighter, resultCollector: FrontendIndentGuideRenderResultCollector) {
    // The null check in paint makes this assertion hold; callers of doPaintInTest must pass a
    // highlighter that has an indent level.
    val indentLevel = FrontendIndentGuideHighlighterModelHandler.getIndentLevel(highlighter)!!

    val startOffset = highlighter.startOffset
    val doc = highlighter.document

    // A highlighter at or past the document end has no line to start from, so nothing is drawn.
    if (startOffset >= doc.textLength) {
      // the highlighter starts past the end of the document
      return
    }
    val endOffset = highlighter.endOffset

    // Lines are taken from the highlighter's offsets, while the guide column comes from the indent
    // level added to the start line's first offset.
    val startLine = doc.getLineNumber(startOffset)
    val endLine = doc.getLineNumber(endOffset)

    // visual column of the indent guide, used for painting
    val off = editor.logicalPositionToOffset(LogicalPosition(startLine, 0)) + indentLevel
    val visualIndentLevel = editor.offsetToVisualPosition(off).column

    // logical column of the indent guide, used to check each line
    val logicalIndentLevel = editor.offsetToLogicalPosition(off).column

    // paint the indent guide by parts, split at lines where it must not be shown
    var currentPartStartLine: Int? = startLine
    // endLine is excluded from the check; the last part always runs to endLine.
    for (currentLine in startLine until endLine) {
      val shouldRenderIndentGuideOnLine = shouldRenderIndentGuideOnLine(editor, currentLine, logicalIndentLevel)
      if (shouldRenderIndentGuideOnLine)
        // A part restarts one line above the first renderable line, so it joins the line that
        // interrupted the previous part.
        currentPartStartLine = currentPartStartLine ?: (currentLine - 1)
      else {
        // Consecutive lines that block the guide produce no empty parts.
        if (currentPartStartLine == null) continue
        // the current part ends on this line, paint it
        paintPart(editor, indentLevel, visualIndentLevel, resultCollector, off, endOffset, doc, currentPartStartLine, currentLine)
        currentPartStartLine = null
      }
    }

    if (currentPartStartLine == null) {
      // everything is already drawn
      return
    }

    // Paints the trailing part, which reaches endLine; it also covers the case where no line
    // interrupted the guide.
    paintPart(editor, indentLevel, visualIndentLevel, resultCollector, off, endOffset, doc, currentPartStartLine, endLine)
  }

  @TestOnly
  fun doPaintInTest(editor: Editor, highlighter: RangeHighlighter, resultCollector: FrontendIndentGuideRenderResultCollector) {
    doPaint(editor, highlighter, resultCollector)
  }

  private fun paintPart(
    editor: Editor, indentLevel: Int, visualIndentLevel: Int,
    resultCollector: FrontendIndentGuideRenderResultCollector,
    off: Int, endOffset: Int, doc: Document,
    startLine: Int, endLine: Int
  ) {
    // Each part's ends are snapped to the shared visual column, so folded or soft-wrapped lines
    // keep a straight guide.
    val currentPartStartOffset = editor.logicalPositionToOffset(LogicalPosition(startLine, 0)) + indentLevel
    val currentPartStartVisualPosition = VisualPosition(
      editor.offsetToVisualPosition(currentPartStartOffset).line,
      visualIndentLevel
    )

    val currentPartEndOffset = editor.logicalPositionToOffset(LogicalPosition(endLine, 0)) + indentLevel
    val currentPartEndVisualPosition = VisualPosition(
      editor.offsetToVisualPosition(currentPartEndOffset).line,
      visualIndentLevel
    )
    // off and endOffset are the whole highlighter's values, not the part's, so every part reports
    // the same guide.
    resultCollector.collect(editor, currentPartStartVisualPosition, currentPartEndVisualPosition, off, endOffset, doc)
  }
}
