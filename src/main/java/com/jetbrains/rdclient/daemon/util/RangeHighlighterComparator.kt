/*
 * Orders highlighters by segment position first, then by attribute key name.
 */
package com.jetbrains.rdclient.daemon.util

import com.intellij.openapi.editor.markup.RangeHighlighter

object RangeHighlighterComparator : Comparator<RangeHighlighter> {
  override fun compare(h1: RangeHighlighter, h2: RangeHighlighter): Int {
    val segmentResult = SegmentComparator.compare (h1, h2)
    if (segmentResult != 0) return segmentResult

    // A missing key compares as an empty name, so it sorts before named keys.
    val first = h1.attributeKey?.externalName ?: ""
    val other = h2.attributeKey?.externalName ?: ""
    return first.compareTo(other)
  }
}
