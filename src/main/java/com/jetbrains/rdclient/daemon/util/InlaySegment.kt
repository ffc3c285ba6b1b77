/*
 * Adapts an inlay to a zero-length segment at its offset, so segment comparators can order it.
 */
package com.jetbrains.rdclient.daemon.util

import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.util.Segment

class InlaySegment(val inlay: Inlay<*>) : Segment {
  override val startOffset: Int get() = inlay.offset
  override val endOffset: Int get() = inlay.offset
}
