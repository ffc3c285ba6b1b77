package com.jetbrains.rdclient.daemon

import com.intellij.openapi.editor.markup.RangeHighlighter
import com.jetbrains.rd.ide.model.HighlighterModel

/**
 * Turns the backend highlighter models it accepts into frontend highlighters.
 */
interface IProtocolHighlighterModelHandler {
  /**
   * Handlers' initialize and move cast the model without checking. A model this handler did not
   * accept makes them throw.
   */
  fun accept(model: HighlighterModel): Boolean

  /**
   * Gives the new (or reused) highlighter what the model says: attributes, renderers, tooltips.
   */
  fun initialize(model: HighlighterModel, highlighter: RangeHighlighter)

  /**
   * Called before the highlighter is removed from its markup model.
   */
  fun deinitialize(highlighter: RangeHighlighter) {}

  /**
   * True when the highlighter already shows the model as it is, so it can be reused for it.
   */
  fun compare(model: HighlighterModel, highlighter: RangeHighlighter): Boolean

  /**
   * The same model at another range.
   */
  fun move(startOffset: Int, endOffset: Int, model: HighlighterModel): HighlighterModel
}
