/*
 * Holds a highlighter's offsets, tag name and optional extra text as a sortable Segment.
 */
package com.jetbrains.rdclient.daemon.util

import com.intellij.openapi.util.Segment
import java.util.Comparator

class HighlighterDumpData(
  private val start: Int,
  private val end: Int,
  val tagName: String,
  val additionalText: String?
) : Segment {

  override val startOffset: Int get() = start

  override val endOffset: Int get() = end

  /**
   * Orders by segment comparison, then by tag name; additionalText is ignored, so entries with the
   * same range and tag compare as 0.
   */
  companion object HighlightersDumpDataComparator : Comparator<HighlighterDumpData> {
    override fun compare(h1: HighlighterDumpData, h2: HighlighterDumpData): Int =
      SegmentComparator.compare(h1, h2).takeIf { it != 0 } ?: h1.tagName.compareTo(h2.tagName)
  }
}
