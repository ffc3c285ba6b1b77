/*
 * Carries indent guides between protocol models and highlighters. initialize stores the model's
 * indent level in the highlighter's user data and attaches one renderer; compare reads that level
 * back, so a highlighter is reused only for a guide at the same level. move rebuilds the model at
 * a new range.
 */
package com.jetbrains.rdclient.daemon.highlighters.indentGuides

import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.openapi.util.Key
import com.jetbrains.rd.ide.model.HighlighterModel
import com.jetbrains.rd.ide.model.IndentGuideHighlighterModel
import com.jetbrains.rdclient.daemon.IProtocolHighlighterModelHandler
import com.jetbrains.rdclient.daemon.util.HighlighterModelAgnosticComparator

/**
 * Makes the backend's indent guides frontend highlighters that keep their indent level and paint
 * themselves with [FrontendIndentGuideRenderer].
 */
class FrontendIndentGuideHighlighterModelHandler : IProtocolHighlighterModelHandler {
  override fun accept(model: HighlighterModel): Boolean = model is IndentGuideHighlighterModel

  override fun initialize(model: HighlighterModel, highlighter: RangeHighlighter) {
    model as IndentGuideHighlighterModel
    // getIndentLevel and compare both depend on this key; a highlighter never initialized here has
    // no value under it.
    highlighter.putUserData(INDENT_LEVEL_KEY, model.indentLevel)
    highlighter.customRenderer = renderer
  }

  /**
   * A model of another kind stops at the type check; a highlighter without a stored level yields
   * null, which never equals the model's level.
   */
  override fun compare(model: HighlighterModel, highlighter: RangeHighlighter): Boolean =
    model is IndentGuideHighlighterModel && getIndentLevel(highlighter) == model.indentLevel &&
    HighlighterModelAgnosticComparator.compare(model, highlighter)

  override fun move(startOffset: Int, endOffset: Int, model: HighlighterModel): HighlighterModel {
    model as IndentGuideHighlighterModel
    return with(model) {
      // Every field but the range is copied, keeping the id, so the moved model is still the same
      // model.
      IndentGuideHighlighterModel(indentLevel, layer, isExactRange, documentVersion, isGreedyToLeft, isGreedyToRight, isThinErrorStripeMark,
                                  textToHighlight, textAttributesKey, id, properties, startOffset, endOffset)
    }
  }

  companion object {
    private val INDENT_LEVEL_KEY = Key.create<Int>("FrontendIndentGuideHighlighterModelHandler.INDENT_LEVEL_KEY")
    /**
     * Made once for the class and set on every indent guide highlighter.
     */
    private val renderer = FrontendIndentGuideRenderer()

    /** The indent level of an indent guide highlighter; null for any other highlighter. */
    fun getIndentLevel(highlighter: RangeHighlighter): Int? = highlighter.getUserData(INDENT_LEVEL_KEY)
  }
}
