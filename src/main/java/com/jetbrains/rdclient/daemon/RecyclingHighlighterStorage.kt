package com.jetbrains.rdclient.daemon

import com.intellij.openapi.editor.ex.MarkupModelEx
import com.intellij.openapi.editor.ex.RangeHighlighterEx
import com.jetbrains.rd.ide.model.HighlighterModel
import com.jetbrains.rd.util.lifetime.Lifetime

/**
 * A highlighter storage that gives a highlighter waiting for deletion back to a new model that it
 * already shows, so the markup keeps it instead of removing one and adding an equal one.
 */
class RecyclingHighlighterStorage(
  private val handler: CompoundHighlighterModelsHandler,
  private val markup: MarkupModelEx,
  lifetime: Lifetime
) : HighlighterStorage(lifetime) {

  /**
   * Null when no highlighter queued for deletion matches the model; a match leaves the deletion
   * queue and is registered under the model's id.
   */
  fun recycle(model: HighlighterModel): RangeHighlighterEx? {
    // Exit early in two cases: nothing is waiting, or no handler accepts the model. In the second
    // case compare would throw in getHandler.
    if (queuedForDeletion.isEmpty() || !handler.accept(model)) return null

    var recycled: RangeHighlighterEx? = null
    // Only highlighters overlapping the model's range are scanned, and a candidate must also pass
    // compare.
    markup.processRangeHighlightersOverlappingWith(model.start, model.end) { highlighter ->
      if (highlighter in queuedForDeletion && handler.compare(model, highlighter)) {
        recycled = highlighter
        // Returning false stops the scan at the first match.
        false
      }
      else true
    }

    val highlighter = recycled ?: return null
    // Taking the highlighter off the queue means the pending deletion no longer covers it.
    queuedForDeletion.remove(highlighter)
    addHighlighter(model.id, highlighter)
    return highlighter
  }
}
