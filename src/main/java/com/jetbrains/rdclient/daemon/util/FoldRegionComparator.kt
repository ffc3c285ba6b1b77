/*
 * Orders fold regions by their segment comparison first, then breaks ties by comparing placeholder
 * text lexicographically.
 */
package com.jetbrains.rdclient.daemon.util

import com.intellij.openapi.editor.FoldRegion
import java.util.Comparator

object FoldRegionComparator : Comparator<FoldRegion> {
  override fun compare(r1: FoldRegion, r2: FoldRegion): Int {
    SegmentComparator.compare(r1, r2).takeIf { it != 0 }?.let { return it }
    val r1Text = r1.placeholderText
    val r2Text = r2.placeholderText
    return r1Text.compareTo(r2Text)
  }
}
