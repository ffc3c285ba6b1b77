// Stand-in for the host's renderer of inline-completion text: pieces of text in their colours,
// shown in an inlay. No painting.
package com.intellij.codeInsight.inline.completion.render

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorCustomElementRenderer
import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.editor.markup.TextAttributes

data class InlineCompletionRenderTextBlock(val text: String, val attributes: TextAttributes)

class InlineCompletionLineRenderer(val editor: Editor, val blocks: List<InlineCompletionRenderTextBlock>) : EditorCustomElementRenderer {
  /**
   * Fixed column width here; the platform measures with font metrics.
   */
  override fun calcWidthInPixels(inlay: Inlay<*>): Int = blocks.sumOf { it.text.length } * EditorImpl.COLUMN_WIDTH
  override fun toString() = blocks.joinToString("") { it.text }
}
