package com.jetbrains.rdclient.filters

import com.intellij.openapi.editor.Document
import com.intellij.openapi.util.TextRange

class FrontendHeavyFilterFrameBuffer(private val fragment: Document) : Sequence<FrontendHeavyFilterFrame> {
  /**
   * Read once when the buffer is built, so every iterator uses this count.
   */
  private val documentLineCount = fragment.lineCount

  override fun iterator(): Iterator<FrontendHeavyFilterFrame> = object : Iterator<FrontendHeavyFilterFrame> {
    private var currentFrameStartLine = 0

    override fun hasNext(): Boolean {
      return currentFrameStartLine < documentLineCount
    }

    override fun next(): FrontendHeavyFilterFrame {
      val startOffset = fragment.getLineStartOffset(currentFrameStartLine)
      val textRange: TextRange
      val highlightRange: TextRange
      if (currentFrameStartLine + FRAME_LENGTH < documentLineCount) {
        // Consecutive frames overlap by OVERLAP_LENGTH lines; only the part before the overlap is highlighted
        textRange = TextRange(startOffset, fragment.getLineEndOffset(currentFrameStartLine + FRAME_LENGTH - 1))
        highlightRange = TextRange(startOffset,
                                   fragment.getLineEndOffset(currentFrameStartLine + FRAME_LENGTH - OVERLAP_LENGTH - 1))

        currentFrameStartLine += FRAME_LENGTH - OVERLAP_LENGTH
      }
      else {
        assert(documentLineCount > 0)
        textRange = TextRange(startOffset, fragment.textLength)
        highlightRange = textRange

        // Ends the iteration after the final frame.
        currentFrameStartLine = documentLineCount
      }

      return FrontendHeavyFilterFrame(fragment, textRange, highlightRange)
    }
  }

  companion object {
    const val FRAME_LENGTH = 100
    const val OVERLAP_LENGTH = 5
  }
}
