package com.jetbrains.rdclient.daemon.highlighters.inlays

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.impl.RangeMarkerImpl
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.util.SmartList
import com.jetbrains.rd.ide.model.HighlighterModel
import com.jetbrains.rd.ide.model.HintInlayHighlighterModel
import com.jetbrains.rd.ui.toSimpleText
import com.jetbrains.rdclient.daemon.IProtocolHighlighterModelHandler
import com.jetbrains.rdclient.daemon.util.HighlighterModelAgnosticComparator

/**
 * Handler for hint inlay models. It keeps the InlayInfo attached to the highlighter in sync and
 * flags inlays that have to move to the model's start.
 */
class FrontendHintInlayModelHandler : IProtocolHighlighterModelHandler {

  companion object {
    private val LOG = Logger.getInstance(FrontendHintInlayModelHandler::class.java)
  }

  override fun accept(model: HighlighterModel): Boolean = model is HintInlayHighlighterModel

  override fun initialize(model: HighlighterModel, highlighter: RangeHighlighter) {
    // accept() lets only HintInlayHighlighterModel through, so this cast holds for models routed
    // by accept().
    model as HintInlayHighlighterModel

    // Sync sticking properties
    (highlighter as RangeMarkerImpl).isStickingToRight = !model.relatesToPrecedingText

    // Request update of already existing inlays if any
    val inlayInfo = highlighter.inlayInfo

    // When no InlayInfo is attached yet, an empty list is used so that a fresh InlayInfo is still
    // attached below.
    val existingInlays = inlayInfo?.inlays ?: SmartList()

    // If inlay is going to be moved, we need to update it
    existingInlays.firstOrNull { it.offset != model.start }?.let {
      // Requests moving the inlay from its current offset to [model.start]
      highlighter.inlayUpdateRequest = model
      // Only the first inlay at a different offset is logged, and a single request covers all of
      // them.
      LOG.debug("Request inlay update '${model.text.toSimpleText()}' from ${it.offset} to ${model.start}")
    }

    // Always update attached model to sync all the properties
    highlighter.inlayInfo = InlayInfo(model, existingInlays)
  }


  override fun compare(model: HighlighterModel, highlighter: RangeHighlighter): Boolean {
    // The properties shared by all models are checked first, and the inlay-specific fields below
    // only matter when those match.
    if (!HighlighterModelAgnosticComparator.compare(model, highlighter)) {
      return false
    }

    model as HintInlayHighlighterModel

    // Compares by id and by the rendered text, icon and push-to-hint mode
    return highlighter.inlayInfo?.let {
      // A highlighter with no attached InlayInfo never matches.
      it.id == model.id
      && it.text == model.text
      && it.icon == model.icon
      && it.inlayProperties?.inPushToHintMode == model.inlayProperties.inPushToHintMode
    } ?: false
  }

  override fun move(startOffset: Int, endOffset: Int, model: HighlighterModel): HighlighterModel =
    (model as HintInlayHighlighterModel).move(startOffset, endOffset)
}
