/*
 * Connects folding highlighter models that arrive over the protocol to local range highlighters.
 * `accept` claims only `FoldingHighlighterModel` instances, and `initialize`, `compare` and `move`
 * then cast to that type. `initialize` attaches or refreshes folding info on a highlighter,
 * `compare` decides whether an existing highlighter already matches a model, and `move` produces a
 * relocated copy of a model.
 */
package com.jetbrains.rdclient.daemon.highlighters.foldings

import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.jetbrains.rd.ide.model.FoldingHighlighterModel
import com.jetbrains.rd.ide.model.HighlighterModel
import com.jetbrains.rd.util.string.printToString
import com.jetbrains.rdclient.daemon.IProtocolHighlighterModelHandler

class FrontendCodeFoldingModelHandler: IProtocolHighlighterModelHandler {
  override fun accept(model: HighlighterModel): Boolean = model is FoldingHighlighterModel

  /**
   * If the highlighter already has folding info, only its placeholder text and collapsed flag are
   * updated in place; otherwise new `FoldingInfo` is built from the model, unless the range is
   * empty or reversed (start 10, end 10 logs a warning and leaves the highlighter without folding
   * info).
   */
  override fun initialize(model: HighlighterModel, highlighter: RangeHighlighter) {
    model as FoldingHighlighterModel
    val foldingInfo = highlighter.foldingInfo
    if (foldingInfo != null) {
      foldingInfo.placeholderText = (model as FoldingHighlighterModel).placeholderText;
      foldingInfo.collapsedByDefault = (model as FoldingHighlighterModel).collapsedByDefault;
    } else {
      //We have invalid folding in our model
      if (model.start >= model.end) {
        LOG.warn("Folding have invalid length, ignore it: " + model.printToString());
        return;
      }

      highlighter.foldingInfo = FoldingInfo(model);
    }
  }

  /**
   * A match needs a valid highlighter with the same start and end offsets, plus equal placeholder
   * text and attribute id; with no folding info on the highlighter both sides compare against
   * null.
   */
  override fun compare(model: HighlighterModel, highlighter: RangeHighlighter): Boolean {
    model as FoldingHighlighterModel
    if (!highlighter.isValid) return false
    if (highlighter.startOffset == model.start && highlighter.endOffset == model.end) {
      return (model as FoldingHighlighterModel).placeholderText == highlighter.foldingInfo?.placeholderText &&
             model.properties.attributeId == highlighter.foldingInfo?.attributeId
    }
    return false
  }

  /**
   * Builds a new model from the listed fields of the given one, replacing only the offsets, so the
   * passed model itself is not modified.
   */
  override fun move(startOffset: Int, endOffset: Int, model: HighlighterModel): HighlighterModel {
    val foldingProxyModel = model as FoldingHighlighterModel
    return FoldingHighlighterModel(
      foldingProxyModel.placeholderText,
      foldingProxyModel.collapsedByDefault,
      foldingProxyModel.groupId,
      foldingProxyModel.neverExpands,
      foldingProxyModel.layer,
      foldingProxyModel.isExactRange,
      foldingProxyModel.documentVersion,
      foldingProxyModel.isGreedyToLeft,
      foldingProxyModel.isGreedyToRight,
      foldingProxyModel.isThinErrorStripeMark,
      foldingProxyModel.textToHighlight,
      foldingProxyModel.textAttributesKey,
      foldingProxyModel.id,
      foldingProxyModel.properties,
      startOffset,
      endOffset
    )
  }

  companion object {
    private val LOG = logger<FrontendCodeFoldingModelHandler>()
  }
}
