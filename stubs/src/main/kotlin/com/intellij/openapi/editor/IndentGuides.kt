// Stand-in for the host platform's indent guides: a guide at an indent level over lines (with the
// line of its code construct, when that lies above), and the caret listener that shows the guide at
// the caret and a hint of its construct's start when that line is out of view.
package com.intellij.openapi.editor

import com.intellij.openapi.util.TextRange

class IndentGuideDescriptor(val indentLevel: Int, val codeConstructStartLine: Int, val startLine: Int, val endLine: Int) {
  constructor(indentLevel: Int, startLine: Int, endLine: Int) : this(indentLevel, startLine, startLine, endLine)

  override fun equals(other: Any?) = other is IndentGuideDescriptor && indentLevel == other.indentLevel &&
                                     codeConstructStartLine == other.codeConstructStartLine && startLine == other.startLine && endLine == other.endLine
  override fun hashCode() = (indentLevel * 31 + startLine) * 31 + endLine
  override fun toString() = "$indentLevel ($codeConstructStartLine) $startLine-$endLine"
}

/** The range of a marker (a highlighter), as a text range. */
val RangeMarker.asTextRange: TextRange get() = TextRange(startOffset, endOffset)
