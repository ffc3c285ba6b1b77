/*
 * Decides, line by line, whether an indent guide at a given logical column may pass through a
 * document line; the renderer's loop that splits a guide into parts calls
 * shouldRenderIndentGuideOnLine for each line. A line lets the guide through when its text ends
 * before the column, when the guide position is folded, when the token there is whitespace or
 * NEW_LINE, or when all text on one side of the column is whitespace.
 */
@file:JvmName("FrontendIndentGuideRendererKt")

package com.jetbrains.rdclient.daemon.highlighters.indentGuides

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.LogicalPosition
import com.intellij.openapi.editor.highlighter.EditorHighlighter
import com.intellij.psi.TokenType
import com.intellij.psi.tree.IElementType
import com.jetbrains.rdclient.document.getCharAt

private fun LogicalPosition.translateToColumn(column: Int) = LogicalPosition(line, column)

/**
 * Checks whether the indent guide at the logical column [indentLevel] may pass through the document line [docLine].
 */
internal fun shouldRenderIndentGuideOnLine(editor: Editor, docLine: Int, indentLevel: Int): Boolean {
  val document = editor.document
  val fm = editor.foldingModel
  val eh: EditorHighlighter = editor.highlighter

  val currentLineStartOffset = document.getLineStartOffset(docLine)
  val currentLineEndOffset = document.getLineEndOffset(docLine)
  val lineLength = currentLineEndOffset - currentLineStartOffset
  val logicalLineEndPosition = editor.offsetToLogicalPosition(currentLineEndOffset)


  // The line's text ends left of the guide, e.g. a line ending at column 2 under a guide at column
  // 4, so nothing overlaps the guide.
  if (logicalLineEndPosition.column < indentLevel)
    return true

  val indentGuideOffset = editor.logicalPositionToOffset(logicalLineEndPosition.translateToColumn(indentLevel))

  if (fm.isOffsetCollapsed(indentGuideOffset))
    return true

  // whitespace at the guide column does not interrupt the guide
  val tokenType = eh.createIterator(indentGuideOffset).tokenType!!
  if (isWhiteSpaceToken(tokenType))
    return true

  // Both ranges include their end offset, so the character at the guide offset is checked on each
  // side; a null from getCharAt counts as whitespace.
  return allCharactersAreWhiteSpace(editor, currentLineStartOffset, indentGuideOffset) ||
         allCharactersAreWhiteSpace(editor, indentGuideOffset, currentLineEndOffset)
}

/**
 * `NEW_LINE` tokens are matched by their debug name.
 */
private fun isWhiteSpaceToken(tokenType: IElementType) =
  tokenType == TokenType.WHITE_SPACE ||
  tokenType.debugName == "NEW_LINE"

private fun allCharactersAreWhiteSpace(editor: Editor, startOffset: Int, endOffset: Int): Boolean {
  val document = editor.document
  return (startOffset..endOffset).map { document.getCharAt(it) }.all { it?.isWhitespace() ?: true }
}
