// Stand-in for the host platform's extended document and range marker interfaces.
package com.intellij.openapi.editor.ex

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.RangeMarker

interface DocumentEx : Document {

  /** Calls the processor for each live marker that overlaps [start, end], until it answers false. */
  fun processRangeMarkersOverlappingWith(start: Int, end: Int, processor: (RangeMarker) -> Boolean): Boolean
}

interface RangeMarkerEx : RangeMarker {
  val id: Long
}
