/*
 * Handles live-template highlighter models on the frontend. accept picks out
 * LiveTemplateHighlighterModel instances, and initialize sets up a new RangeHighlighter for one.
 * compare delegates to the shared model-agnostic comparator, and move rebuilds the model at new
 * offsets. The handler holds no state, so one instance can serve any number of models.
 */
package com.jetbrains.rdclient.daemon.highlighters.liveTemplates

import com.intellij.codeInsight.template.impl.TemplateState
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.jetbrains.rd.ide.model.HighlighterModel
import com.jetbrains.rd.ide.model.LiveTemplateHighlighterModel
import com.jetbrains.rd.platform.daemon.TextAttributesRegistrationHost
import com.jetbrains.rdclient.daemon.IProtocolHighlighterModelHandler
import com.jetbrains.rdclient.daemon.util.HighlighterModelAgnosticComparator

class FrontendLiveTemplateHighlighterModelHandler : IProtocolHighlighterModelHandler {
  override fun accept(model: HighlighterModel) =
    model is LiveTemplateHighlighterModel

  override fun initialize(model: HighlighterModel, highlighter: RangeHighlighter) {
    // A null key leaves the highlighter's attributes untouched; otherwise the protocol key is
    // mapped to a platform TextAttributesKey through the registration host.
    model.textAttributesKey?.let { highlighter.textAttributesKey = TextAttributesRegistrationHost.getInstance().getTextAttributesKey(it) }
    highlighter.putUserData(TemplateState.TEMPLATE_RANGE_HIGHLIGHTER_KEY, true)
  }

  override fun compare(model: HighlighterModel, highlighter: RangeHighlighter): Boolean {
    return HighlighterModelAgnosticComparator.compare(model, highlighter)
  }

  /**
   * The model is rebuilt rather than changed, copying every field and swapping only the two
   * offsets; a model that is not a LiveTemplateHighlighterModel fails the cast.
   */
  override fun move(startOffset: Int, endOffset: Int, model: HighlighterModel): HighlighterModel {
    with(model as LiveTemplateHighlighterModel) {
      return LiveTemplateHighlighterModel(
        layer,
        isExactRange,
        documentVersion,
        isGreedyToLeft,
        isGreedyToRight,
        isThinErrorStripeMark,
        textToHighlight,
        textAttributesKey,
        id,
        properties,
        startOffset,
        endOffset)
    }
  }
}
