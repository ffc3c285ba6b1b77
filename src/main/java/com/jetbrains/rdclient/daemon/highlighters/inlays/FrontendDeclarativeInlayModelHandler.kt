package com.jetbrains.rdclient.daemon.highlighters.inlays

import com.intellij.codeInsight.hints.declarative.InlayActionData
import com.intellij.codeInsight.hints.declarative.impl.InlayData
import com.intellij.codeInsight.hints.declarative.impl.InlayPayload
import com.intellij.codeInsight.hints.declarative.impl.inlayRenderer.DeclarativeInlayRenderer
import com.intellij.codeInsight.hints.declarative.impl.views.TextInlayPresentationEntry
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.openapi.util.Disposer
import com.jetbrains.rd.ide.model.DeclarativeInlayHighlighterModel
import com.jetbrains.rd.ide.model.DeclarativeInlayHintEventsModel
import com.jetbrains.rd.ide.model.HighlighterModel
import com.jetbrains.rdclient.daemon.IProtocolHighlighterModelHandler
import com.jetbrains.rdclient.daemon.util.HighlighterModelAgnosticComparator

/**
 * Shows a declarative hint model's hints in one inline inlay. Each hint carries the payload that ties
 * it to the highlighter and [eventsModel]; its clickable nodes send their clicks through the frontend's
 * action handler.
 */
class FrontendDeclarativeInlayModelHandler(private val editor: Editor,
                                           private val eventsModel: DeclarativeInlayHintEventsModel) : IProtocolHighlighterModelHandler {

  override fun accept(model: HighlighterModel): Boolean = model is DeclarativeInlayHighlighterModel

  override fun initialize(model: HighlighterModel, highlighter: RangeHighlighter) {
    // This is an unchecked cast: any other model type throws ClassCastException here.
    model as DeclarativeInlayHighlighterModel
    // The hints are rebuilt as a whole: an inlay already there is replaced.
    highlighter.inlay?.let { Disposer.dispose(it) }
    // The inline element sits at the model's start and relates to the preceding text. It is kept
    // on the highlighter so a later initialize or compare finds it.
    highlighter.inlay = editor.inlayModel.addInlineElement(model.start, true, DeclarativeInlayRenderer(inlayData(model)))
  }

  /**
   * The hint index and model id tie each click back to one hint of one model.
   */
  private fun inlayData(model: DeclarativeInlayHighlighterModel): List<InlayData> = model.hints.mapIndexed { hintIndex, hint ->
    val hintPayload = FrontendDeclarativeHintActionPayload(hintIndex, model.id, eventsModel)
    // The node index is narrowed to a byte when it goes into the payload.
    val entries = hint.nodes.mapIndexed { nodeIndex, node ->
      val action = InlayActionData(FrontendDeclarativeNodeActionPayload(nodeIndex.toByte(), hintPayload), FrontendDeclarativeInlayActionHandler.HANDLER_ID)
      // Nodes that are not clickable get no action, so clicks on them send nothing.
      TextInlayPresentationEntry(node.text, action.takeIf { node.clickable })
    }
    // The source id marks hints that came over the protocol, the only ones the interaction handler serves.
    InlayData("rd.deserialized.inlay.data", listOf(InlayPayload(FRONTEND_DECLARATIVE_ACTION_PAYLOAD_NAME, hintPayload)), entries)
  }

  override fun compare(model: HighlighterModel, highlighter: RangeHighlighter): Boolean {
    // The cheap shared check runs first, before the inlay data is rebuilt.
    if (!HighlighterModelAgnosticComparator.compare(model, highlighter)) return false
    // A highlighter with no inlay, or with another renderer, is never reused.
    val renderer = highlighter.inlay?.renderer as? DeclarativeInlayRenderer ?: return false
    // The data is rebuilt exactly as initialize builds it, so the same model gives data that
    // compares equal.
    return renderer.inlayData == inlayData(model as DeclarativeInlayHighlighterModel)
  }

  override fun move(startOffset: Int, endOffset: Int, model: HighlighterModel): HighlighterModel {
    model as DeclarativeInlayHighlighterModel
    // Hints, id and all other fields are copied; only the range changes. The inlay itself is not
    // moved here.
    return DeclarativeInlayHighlighterModel(model.hints, model.layer, model.isExactRange, model.documentVersion, model.isGreedyToLeft,
                                            model.isGreedyToRight, model.isThinErrorStripeMark, model.textToHighlight,
                                            model.textAttributesKey, model.id, model.properties, startOffset, endOffset)
  }
}
