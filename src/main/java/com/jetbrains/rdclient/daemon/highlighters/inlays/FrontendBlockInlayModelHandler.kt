/*
 * Handles block-inlay highlighter models that arrive over the protocol. It claims only
 * BlockInlayHighlighterModel, records the model's display flags as a BlockInlayInfo on the
 * highlighter, matches existing highlighters against incoming models, and builds offset-shifted
 * copies. getBlockInlays filters on the stored info, so a highlighter counts as a block inlay only
 * after initialize has run on it.
 */
package com.jetbrains.rdclient.daemon.highlighters.inlays

import com.intellij.codeInsight.hints.BlockInlayRenderer
import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.jetbrains.rd.ide.model.BlockInlayHighlighterModel
import com.jetbrains.rd.ide.model.HighlighterModel
import com.jetbrains.rdclient.daemon.IProtocolHighlighterModelHandler
import com.jetbrains.rdclient.daemon.util.HighlighterModelAgnosticComparator

internal class FrontendBlockInlayModelHandler : IProtocolHighlighterModelHandler {
  override fun accept(model: HighlighterModel): Boolean {
    return model is BlockInlayHighlighterModel
  }

  /**
   * Casts without checking, so it relies on accept having filtered the model first.
   */
  override fun initialize(model: HighlighterModel, highlighter: RangeHighlighter) {
    val blockInlayHighlighterModel = model as BlockInlayHighlighterModel

    // The first BlockInlayInfo is kept: a later initialize with different showAbove, fullWidth,
    // priority or focusOnShow values leaves the stored info as it was.
    if (highlighter.blockInlayInfo != null) {
      return
    }

    highlighter.blockInlayInfo = BlockInlayInfo(
      model.id,
      blockInlayHighlighterModel.showAbove,
      blockInlayHighlighterModel.fullWidth,
      blockInlayHighlighterModel.priority,
      blockInlayHighlighterModel.focusOnShow
    )
  }

  override fun compare(model: HighlighterModel, highlighter: RangeHighlighter): Boolean {
    if (model !is BlockInlayHighlighterModel) return false

    // A match needs the highlighter to also be an Inlay whose renderer is a BlockInlayRenderer;
    // only then are the shared highlighter fields compared.
    val inlay = highlighter as? Inlay<*> ?: return false
    if (inlay.renderer !is BlockInlayRenderer) return false

    return HighlighterModelAgnosticComparator.compare(model, highlighter)
  }

  override fun move(startOffset: Int, endOffset: Int, model: HighlighterModel): HighlighterModel {
    return (model as BlockInlayHighlighterModel).move(startOffset, endOffset)
  }
}
