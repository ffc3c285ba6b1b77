/*
 * Orders range highlighters by segment comparison, breaking ties by the placeholder text from
 * their folding info.
 */
package com.jetbrains.rdclient.daemon.util

import com.intellij.openapi.editor.markup.RangeHighlighter
import com.jetbrains.rdclient.daemon.highlighters.foldings.foldingInfo
import java.util.Comparator

object FoldingHighlighterComparator : Comparator<RangeHighlighter> {
  override fun compare(h1: RangeHighlighter, h2: RangeHighlighter): Int {
    SegmentComparator.compare(h1, h2).takeIf { it != 0 }?.let { return it }
    // Missing folding info gives empty text, which sorts before any nonempty placeholder.
    val r1Text = h1.foldingInfo?.placeholderText.orEmpty()
    val r2Text = h2.foldingInfo?.placeholderText.orEmpty()
    return r1Text.compareTo(r2Text)
  }
}
