/*
 * Holds a window of a copied document: textRange selects the text sent for filtering, and
 * highlightRange is the base that returned highlighter offsets are added to.
 */
package com.jetbrains.rdclient.filters

import com.intellij.openapi.editor.Document
import com.intellij.openapi.util.TextRange

open class FrontendHeavyFilterFrame(
    private val fragment: Document,
    private val textRange: TextRange,
    val highlightRange: TextRange
) {
    fun getText(): String {
        return fragment.getText(textRange)
    }

    fun getNavigationContext(rangeStart: Int, rangeEnd: Int): FrontendFilterNavigationContext {
        val offset = highlightRange.startOffset
        val hyperlink = TextRange(offset + rangeStart, offset + rangeEnd)
        assert(highlightRange.contains(hyperlink.startOffset))

        // Builds a reduced context to be analyzed by backend:
        // the hyperlink lines plus a few surrounding lines.

        val overlay = 5

        val lineStart = maxOf(fragment.getLineNumber(hyperlink.startOffset) - overlay, 0)
        val offsetStart = fragment.getLineStartOffset(lineStart)

        val lineEnd = minOf(fragment.getLineNumber(hyperlink.endOffset) + overlay, fragment.lineCount - 1)
        val offsetEnd = fragment.getLineEndOffset(lineEnd)

        // Gives the highlight start's position inside the reduced text.
        val delta = highlightRange.startOffset - offsetStart

        val reducedText = fragment.getText(TextRange(offsetStart, offsetEnd))

        return FrontendFilterNavigationContext(reducedText, delta)
    }
}
