// Stand-in for the protocol's patch items of live templates: the backend tells the frontend the
// range the user edits in a template (the active hotspot) and the ranges that mirror it, each with
// the document version its offsets belong to and the text expected there; or that none is active.
package com.jetbrains.rd.ide.model

abstract class RdHotspotRangesUpdateBase : RdPatchItem

class RdHotspotEmptyRangesUpdate : RdHotspotRangesUpdateBase()

data class RdHotspotRangesUpdate(val activeRange: RdHotspotRangeUpdate, val mirrors: List<RdHotspotRangeUpdate>) : RdHotspotRangesUpdateBase()

data class RdHotspotRangeUpdate(
  val documentId: RdDocumentId,
  val documentVersion: RdDocumentVersion,
  val startOffset: Int,
  val endOffset: Int,
  val text: String,
)
