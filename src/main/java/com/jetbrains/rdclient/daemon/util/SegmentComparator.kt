/*
 * Orders segments by ascending start offset, then by descending end offset.
 */
package com.jetbrains.rdclient.daemon.util

import com.intellij.openapi.util.Segment

object SegmentComparator : Comparator<Segment> {
  override fun compare(h1: Segment, h2: Segment): Int {
    val segmentResult = h1.startOffset.compareTo(h2.startOffset)
    if (segmentResult != 0) return segmentResult
    // For example, (5, 10) comes before (5, 8); equal segments give 0.
    return h2.endOffset.compareTo(h1.endOffset) // larger segments go first
  }
}
