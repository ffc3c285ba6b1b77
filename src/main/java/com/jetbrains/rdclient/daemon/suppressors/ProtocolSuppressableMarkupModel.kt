/*
 * Sits between an RdMarkupModel and its listeners, passing on highlighter adds, updates, removals
 * and clears through its own signals. It holds back any element that some suppressor rejects, and
 * any removal whose add is still held back. Held-back items wait in three pending collections.
 * When any suppressor fires flush, they are replayed through the same handlers and tested again.
 * While anything is pending, the document log is not allowed to shrink; none of this happens until
 * bind is called.
 */
package com.jetbrains.rdclient.daemon.suppressors

import com.intellij.openapi.diagnostic.trace
import com.jetbrains.rd.ide.document.DocumentLog
import com.jetbrains.rd.ide.document.DocumentLogShrinkingSuppressor
import com.jetbrains.rd.ide.model.HighlighterElement
import com.jetbrains.rd.ide.model.RdDocumentVersion
import com.jetbrains.rd.ide.model.RdMarkupModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.ISignal
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rd.util.reactive.fire
import org.jetbrains.annotations.TestOnly

class ProtocolSuppressableMarkupModel(
  private val protocolMarkup: RdMarkupModel,
  private val supressors: List<HighlighterElementSuppressor>
) {

  /**
   * Keyed by highlighter id, so a later suppressed add with the same id replaces the earlier
   * pending element.
   */
  private val pendingAddHighlighters = mutableMapOf<Long, HighlighterElement>()
  private val pendingUpdateHighlighters = mutableListOf<HighlighterElement>()
  private val pendingRemoveHighlighters = mutableListOf<Long>()

  val highlightersAdded: ISignal<List<HighlighterElement>> = Signal()
  val highlightersUpdated: ISignal<List<HighlighterElement>> = Signal()
  val highlightersRemoved: ISignal<List<Long>> = Signal()
  val highlightersCleared: ISignal<Unit> = Signal()

  fun bind(lifetime: Lifetime) {
    protocolMarkup.highlightersRemoved.advise(lifetime) { highlightersRemoved(it.elements) }
    protocolMarkup.highlightersAdded.advise(lifetime) { highlightersAdded(it.elements) }
    protocolMarkup.highlightersUpdated.advise(lifetime) { highlightersUpdated(it.elements) }
    protocolMarkup.highlightersCleared.advise(lifetime) { highlightersCleared() }

    // Pending highlighters refer to document state that must stay in the log until they are
    // flushed, so shrinking is vetoed while any collection holds items.
    DocumentLog.registerSuppressor(lifetime, object : DocumentLogShrinkingSuppressor {
      override fun canShrink(documentVersion: RdDocumentVersion): Boolean {
        return pendingAddHighlighters.isEmpty() && pendingUpdateHighlighters.isEmpty() && pendingRemoveHighlighters.isEmpty()
      }
    })

    for (supressor in supressors) {
      // Any single suppressor's flush replays everything pending, not only the elements that
      // suppressor rejected.
      supressor.flush.advise(lifetime) { flush() }
    }
  }

  private fun highlightersUpdated(elements: List<HighlighterElement>) {
    if (elements.isEmpty()) return

    val (suppressed, toUpdate) =
      splitBySuppressors(elements) { isSuppressed(supressors, it) }

    logger.trace { "highlightersUpdated: ${suppressed.size} suppressed, ${toUpdate.size} toUpdate" }

    // Deferred updates keep arrival order and duplicates. Unlike adds, the signal fires even when
    // every element was suppressed, carrying an empty list.
    pendingUpdateHighlighters += suppressed
    highlightersUpdated.fire(toUpdate)
  }

  private fun highlightersAdded(elements: List<HighlighterElement>) {
    if (elements.isEmpty()) return

    val (suppressed, toAdd) =
      splitBySuppressors(elements) { isSuppressed(supressors, it) }

    logger.trace { "highlightersAdded: ${suppressed.size} suppressed, ${toAdd.size} toAdd" }

    for (it in suppressed) {
      pendingAddHighlighters[it.highlighter.id] = it
    }
    // Listeners are notified only when at least one element passed.
    if (toAdd.isNotEmpty()) {
      highlightersAdded.fire(toAdd)
    }
  }

  private fun highlightersRemoved(idsToRemove: List<Long>) {
    if (idsToRemove.isEmpty()) return

    // removals of highlighters whose addition is still pending are deferred as well
    val (suppressed, toRemove) =
      splitBySuppressors(idsToRemove) { pendingAddHighlighters.containsKey(it) }

    logger.trace { "highlightersRemoved: ${suppressed.size} suppressed, ${toRemove.size} toRemove" }

    // Example: id 7 is added while suppressed, then removed. The removal waits here, and on flush
    // the add of 7 is replayed before the removal. If the add is still suppressed at that point,
    // the removal is deferred again.
    pendingRemoveHighlighters += suppressed
    highlightersRemoved.fire(toRemove)
  }

  private fun highlightersCleared() {
    logger.trace("highlightersCleared")
    // A clear discards all deferred work, so nothing queued before it is replayed later.
    pendingAddHighlighters.clear()
    pendingUpdateHighlighters.clear()
    pendingRemoveHighlighters.clear()
    highlightersCleared.fire()
  }

  private fun flush() {
    if (pendingAddHighlighters.isNotEmpty()) {
      // A copy is taken and the map cleared first, because replaying may put still-suppressed
      // elements back into this same map.
      val pendingAddList = arrayListOf<HighlighterElement>().apply { addAll(pendingAddHighlighters.values) }
      pendingAddHighlighters.clear()
      highlightersAdded(pendingAddList)
    }

    if (pendingUpdateHighlighters.isNotEmpty()) {
      val pendingUpdateList = arrayListOf<HighlighterElement>().apply { addAll(pendingUpdateHighlighters) }
      pendingUpdateHighlighters.clear()
      highlightersUpdated(pendingUpdateList)
    }

    // Removals run last, after pending adds have been re-evaluated, so the check against
    // pendingAddHighlighters sees the current state.
    if (pendingRemoveHighlighters.isNotEmpty()) {
      val pendingRemoveList = arrayListOf<Long>().apply { addAll(pendingRemoveHighlighters) }
      pendingRemoveHighlighters.clear()
      highlightersRemoved(pendingRemoveList)
    }
  }

  /**
   * The first list of the pair is held back and the second is forwarded. With no suppressors,
   * every item is forwarded without evaluating the predicate.
   */
  private fun <T> splitBySuppressors(
    list: List<T>,
    predicate: (T) -> Boolean
  ): Pair<List<T>, List<T>> =
    if (supressors.isEmpty()) emptyList<T>() to list else list.partition(predicate)

  /**
   * One rejecting suppressor is enough to suppress; an empty list never suppresses.
   */
  private fun isSuppressed(suppressors: List<HighlighterElementSuppressor>, element: HighlighterElement): Boolean =
    suppressors.any { it.shouldSuppress(element) }

  @TestOnly
  fun getActiveSuppressors(): List<HighlighterElementSuppressor> {
    return supressors
  }
}
