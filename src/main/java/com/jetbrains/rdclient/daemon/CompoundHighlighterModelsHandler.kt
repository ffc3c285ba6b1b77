package com.jetbrains.rdclient.daemon

import com.intellij.openapi.editor.markup.RangeHighlighter
import com.jetbrains.rd.ide.model.HighlighterModel

/**
 * The handlers of one markup model; each model goes to the first handler that accepts it.
 */
class CompoundHighlighterModelsHandler(private val handlers: List<IProtocolHighlighterModelHandler>) : IProtocolHighlighterModelHandler {

  /**
   * Throws when no handler accepts the model.
   */
  fun getHandler(model: HighlighterModel): IProtocolHighlighterModelHandler {
    // The handler is looked up again on every call, and the first match in list order wins. Put
    // more specific handlers before general ones.
    return handlers.firstOrNull { it.accept(model) }
           ?: throw IllegalStateException("No handler for ${model.javaClass.simpleName} (id=${model.id})")
  }

  /**
   * When this is true, getHandler cannot throw, so callers that check accept first are safe from
   * the exception.
   */
  override fun accept(model: HighlighterModel): Boolean = handlers.any { it.accept(model) }

  override fun initialize(model: HighlighterModel, highlighter: RangeHighlighter) = getHandler(model).initialize(model, highlighter)

  override fun compare(model: HighlighterModel, highlighter: RangeHighlighter): Boolean = getHandler(model).compare(model, highlighter)

  override fun move(startOffset: Int, endOffset: Int, model: HighlighterModel): HighlighterModel = getHandler(model).move(startOffset, endOffset, model)
}
