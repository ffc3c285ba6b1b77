// Stand-in for the host platform's extended markup model and its implementation.
package com.intellij.openapi.editor.ex

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.markup.HighlighterTargetArea
import com.intellij.openapi.editor.markup.MarkupModel
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.util.UserDataHolderBase
import java.util.concurrent.CopyOnWriteArrayList

interface MarkupModelEx : MarkupModel {
  /** Calls the processor for each highlighter that overlaps [start, end], until it answers false. */
  fun processRangeHighlightersOverlappingWith(start: Int, end: Int, processor: (RangeHighlighter) -> Boolean): Boolean
}

/** Highlighters are range markers of the document, so they follow its changes. */
open class MarkupModelImpl(override val document: Document) : UserDataHolderBase(), MarkupModelEx {
  private val highlighters = CopyOnWriteArrayList<Highlighter>()

  override val allHighlighters: Array<RangeHighlighter>
    get() = highlighters.filter { it.isValid }.toTypedArray()

  override fun addRangeHighlighter(startOffset: Int, endOffset: Int, layer: Int, textAttributes: TextAttributes?, targetArea: HighlighterTargetArea): RangeHighlighter =
    Highlighter(document.createRangeMarker(startOffset, endOffset), layer, targetArea, textAttributes).also { highlighters.add(it) }

  override fun removeHighlighter(highlighter: RangeHighlighter) {
    if (highlighters.remove(highlighter)) highlighter.dispose()
  }

  override fun removeAllHighlighters() = allHighlighters.forEach(::removeHighlighter)

  override fun processRangeHighlightersOverlappingWith(start: Int, end: Int, processor: (RangeHighlighter) -> Boolean): Boolean =
    allHighlighters.filter { it.startOffset <= end && it.endOffset >= start }.all(processor)

  private inner class Highlighter(
    private val marker: com.intellij.openapi.editor.RangeMarker,
    override val layer: Int,
    override val targetArea: HighlighterTargetArea,
    override val textAttributes: TextAttributes?,
  ) : com.intellij.openapi.editor.RangeMarker by marker, RangeHighlighter {
    override fun dispose() {
      highlighters.remove(this)
      marker.dispose()
    }

    override fun toString() = "RangeHighlighter($startOffset,$endOffset, layer=$layer)"
  }
}
