/*
 * Shared helpers for block inlays. They keep a process-wide map from backend to frontend inlay
 * ids, mark highlighters as block inlays through user data, and filter highlighters by that mark.
 * They also look up the block-inlays protocol extension and copy a model with new offsets.
 */
package com.jetbrains.rdclient.daemon.highlighters.inlays

import com.intellij.openapi.editor.ex.RangeHighlighterEx
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.jetbrains.rd.ide.model.BlockInlayComponentsModel
import com.jetbrains.rd.ide.model.BlockInlayHighlighterModel
import com.jetbrains.rd.ide.model.RdMarkupModel
import com.jetbrains.rd.platform.util.userData
import com.jetbrains.rdclient.daemon.IFrontendProtocolMarkupExtension
import java.util.concurrent.ConcurrentHashMap

/**
 * Uses ConcurrentHashMap so callers on different threads can read and write it without their own
 * locking. The map is global, so it is not scoped to any editor.
 */
internal val backendToFrontendInlayIdMap = ConcurrentHashMap<Long, Long>() // backendId -> frontendId

/**
 * Null until FrontendBlockInlayModelHandler.initialize sets it; a non-null value is the
 * block-inlay mark.
 */
internal var RangeHighlighter.blockInlayInfo: BlockInlayInfo? by userData()

/**
 * Returns a new list in input order; an empty collection gives an empty list.
 */
internal fun getBlockInlays(highlighters: Collection<RangeHighlighterEx>) = highlighters.filter { it.blockInlayInfo != null }

/**
 * Resolved through getExtension on every access rather than cached.
 */
internal val RdMarkupModel.blockInlaysModel : BlockInlayComponentsModel
  get() = IFrontendProtocolMarkupExtension.getExtension(this, BlockInlaysModelExtension.BLOCK_INLAYS_MODEL_EXTENSION_KEY)

/**
 * Every field except the offsets is copied, so move(10, 15) on a model spanning 3..8 gives the
 * same model spanning 10..15. The arguments are positional and must follow the constructor's
 * order.
 */
internal fun BlockInlayHighlighterModel.move(startOffset: Int, endOffset: Int) : BlockInlayHighlighterModel {
  return BlockInlayHighlighterModel(
    this.showAbove,
    this.fullWidth,
    this.priority,
    this.focusOnShow,
    this.layer,
    this.isExactRange,
    this.documentVersion,
    this.isGreedyToLeft,
    this.isGreedyToRight,
    this.isThinErrorStripeMark,
    this.textToHighlight,
    this.textAttributesKey,
    this.id,
    this.properties,
    startOffset,
    endOffset
  )
}
