/*
 * Mirrors backend highlighter changes into a frontend markup model, holding them back while a
 * suppressor asks for it. bind routes each protocol signal to a handler, and every handler runs
 * inside update, which sets isUpdating and then republishes whether storage still holds pending
 * work. Suppressed additions, updates and deletions are queued in RecyclingHighlighterStorage. A
 * debounced MergingUpdateQueue task, or the suppressor's release, then runs flushHighlighters to
 * apply them. Every incoming model first passes through HighlighterRangeRepairer, and models it
 * cannot repair are dropped or recorded as invalid.
 */
package com.jetbrains.rdclient.daemon

import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.getOrLogException
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.editor.ex.RangeHighlighterEx
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.util.application
import com.intellij.util.ui.update.MergingUpdateQueue
import com.intellij.util.ui.update.Update
import com.jetbrains.ide.model.highlighterRegistration.IdeaTextAttributesKey
import com.jetbrains.ide.model.highlighterRegistration.TextAttributesKeyModel
import com.jetbrains.rd.ide.editor.markup.getBackendId
import com.jetbrains.rd.ide.editor.markup.getBackendProperties
import com.jetbrains.rd.ide.model.GutterMarkHighlighterModel
import com.jetbrains.rd.ide.model.HighlighterElement
import com.jetbrains.rd.ide.model.HighlighterModel
import com.jetbrains.rd.ide.model.ImageIconModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rdclient.daemon.suppressors.ProtocolSuppressableMarkupModel
import com.jetbrains.rdclient.daemon.util.isBackendHighlighter
import com.jetbrains.rdclient.daemon.util.prettyPrint
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.jetbrains.annotations.TestOnly

/**
 * Owns no highlighters itself: markup changes go through markupAdapter, and the mapping from
 * backend ids to highlighters lives in storage.
 */
class FrontendMarkupContributor(
  val lifetime: Lifetime,
  val markupAdapter: FrontendMarkupAdapter,
  private val highlighterRepairer: HighlighterRangeRepairer,
  val storage: RecyclingHighlighterStorage,
  private val suppressor: FrontendMarkupSuppressor
) {

  /**
   * Merges queued flush requests over a 50 ms span; the queue is disposed through a disposable
   * nested in the contributor lifetime.
   */
  private val mergingUpdateQueue = MergingUpdateQueue(
    "FrontendMarkupContributor.mergingUpdateQueue",
    50,
    true,
    null,
    lifetime.createNestedDisposable()
  )

  /**
   * Holds false while an update block runs, and afterwards holds storage.isFlushed(), so observers
   * can wait until queued work has been applied.
   */
  private val isFlushedFlowMutable = MutableStateFlow(false)
  val isFlushedFlow: StateFlow<Boolean> = isFlushedFlowMutable.asStateFlow()

  /**
   * True only while an update block is running; reset in a finally clause, so an exception cannot
   * leave it set.
   */
  var isUpdating = false
    private set

  /**
   * All handlers are subscribed before protocolMarkup.bind(lifetime) is called, so they are in
   * place by the time the protocol model is bound. Everything is scoped to the given lifetime, not
   * to the constructor lifetime.
   */
  internal fun bind(lifetime: Lifetime, protocolMarkup: ProtocolSuppressableMarkupModel) {
    protocolMarkup.highlightersRemoved.advise(lifetime) {
      if (LOG.isTraceEnabled) {
        LOG.trace("RdMarkupModel.highlightersRemoved fired: markup=$markupAdapter, count=${it.size}")
      }
      highlightersRemoved(it)
    }

    protocolMarkup.highlightersAdded.advise(lifetime) {
      if (LOG.isTraceEnabled) {
        // The breakdown string is built only when trace logging is on, because it walks every
        // added item and its attribute key chain.
        val highlightersBreakdown = buildString {
          append("RdMarkupModel.highlightersAdded fired: markup=$markupAdapter, count=${it.size}")
          appendLine()
          appendLine("Received highlighters from backend.  Highlighter breakdown:")
          for (item in it) {
            val highlighter = item.highlighter
            append("id=${highlighter.id}; ")
            append("(${highlighter.start}, ${highlighter.end}); ")
            append("${highlighter.properties.attributeId}:")
            if (highlighter is GutterMarkHighlighterModel) {
              // Only image icons expose a path; any other icon model prints null here.
              append(" icon path=${(highlighter.gutterMarkRenderer.icon as? ImageIconModel)?.id?.path}; ")
            }
            highlighter.textAttributesKey.prettyPrint(this)
          }
        }
        LOG.trace(highlightersBreakdown)
      }
      highlightersAdded(it)
    }

    protocolMarkup.highlightersUpdated.advise(lifetime) {
      if (LOG.isTraceEnabled) {
        LOG.trace("RdMarkupModel.highlightersUpdated fired: markup=$markupAdapter, count=${it.size}")
      }
      highlightersUpdated(it)
    }

    protocolMarkup.highlightersCleared.advise(lifetime) {
      if (LOG.isTraceEnabled) {
        LOG.trace("RdMarkupModel.highlightersCleared fired, markup=$markupAdapter. call removeAllHighlighters()")
      }
      removeAllHighlighters()
    }

    // Once suppression ends, everything queued while it was active is applied in a single flush.
    suppressor.released(lifetime) {
      if (LOG.isTraceEnabled) {
        LOG.trace("suppressor is released, markup=$markupAdapter. call flushHighlighters()")
      }

      flushHighlighters()
    }

    // Ending the binding lifetime removes every backend highlighter from the markup, including
    // those still queued for deletion.
    lifetime.onTermination {
      if (LOG.isTraceEnabled) {
        LOG.trace("RdMarkupModel lifetime is terminated, markup=$markupAdapter. call removeAllHighlighters()")
      }

      removeAllHighlighters()
    }

    protocolMarkup.bind(lifetime)
  }

  @TestOnly
  fun isSuppressed(): MarkupSuppressionKind {
    return suppressor.isSuppressed()
  }

  /**
   * Flushes on the application thread under the modality captured at queue time. Suppression and
   * lifetime are checked again there, because either may have changed since the task was queued.
   */
  private inner class MergingUpdateTask(private val modality: ModalityState) : Update(modality) {
    override fun run() {
      application.invokeLater({
        if (suppressor.isSuppressed() == MarkupSuppressionKind.NONE && lifetime.isAlive) {
          if (LOG.isTraceEnabled) {
            LOG.trace("MergingUpdateTask.run&invokeLater: call flushHighlighters(). modality: $modality")
          }
          flushHighlighters()
        }
      }, modality)
    }

    /**
     * A task whose modality equals or dominates the other's absorbs it, so a burst of changes
     * results in a single flush.
     */
    override fun canEat(update: Update): Boolean {
      return update is MergingUpdateTask && update.modality.let {
        modality == it || modality.dominates(it)
      }
    }
  }

  /**
   * Nothing is queued while suppressed; the suppressor's released callback performs the flush
   * instead.
   */
  private fun queueUpdateIfNeed() {
    if (suppressor.isSuppressed() == MarkupSuppressionKind.NONE) {
      mergingUpdateQueue.queue(MergingUpdateTask(ModalityState.current()))
    }
  }

  /**
   * Applies pending work in a fixed order. First come deferred updates to existing highlighters,
   * then deferred registrations, which are repaired and recycled where possible. Deferred
   * deletions follow, then a bulk add of registrations that could not be recycled. Finally the
   * repairer's history is shrunk.
   */
  private fun flushHighlighters() = update {
    if (LOG.isDebugEnabled) {
      LOG.debug("highlighter flush triggered!")
    }
    if (LOG.isTraceEnabled) {
      LOG.trace("highlighters in $markupAdapter: ${markupAdapter.allHighlighters.size}")
    }

    run {
      // Each entry pairs an already registered highlighter with the latest model received for it
      // while updates were suppressed.
      val notUpdated = storage.flushNotUpdated()
      if (notUpdated.isNotEmpty()) {
        for ((highlighter, element) in notUpdated) {
          val (highlighterModel, extensions) = element
          highlighterRepairer.repair(highlighterModel)?.let {
            markupAdapter.updateHighlighter(highlighter, HighlighterElement(it, extensions))
          } ?: LOG.warn("Received unrepairable update for highlighter during flush. " +
                        "Model: ${highlighterModel.prettyPrint()}")
        }
      }
    }

    val notReused = mutableListOf<HighlighterElement>()
    run {
      val notRegistered = storage.flushNotRegistered()
      if (notRegistered.isNotEmpty()) {
        if (LOG.isTraceEnabled) {
          LOG.trace("Flushing to markup ${notRegistered.size} not registered highlighters")
        }
        for (element in notRegistered) {
          val (highlighter, extensions) = element
          // Unrepairable registrations are recorded in storage as invalid, then skipped.
          val repaired = repair(highlighter, trackInvalid = true)
          if (repaired == null) {
            LOG.warn("Invalid highlighters are presented in notRegistered highlighters during flush")
            continue
          }
          val repairedElement = HighlighterElement(repaired, extensions)
          // A null result means storage had no highlighter to reuse, so a new one must be created
          // in the final step.
          if (recycle(repairedElement) == null) {
            notReused.add(repairedElement)
          }
        }
        if (LOG.isTraceEnabled) {
          LOG.trace("Reused ${notRegistered.size - notReused.size} highlighters during flush")
        }
      }
    }

    run {
      val notDeleted = storage.flushNotDeleted()
      if (notDeleted.isNotEmpty()) {
        if (LOG.isTraceEnabled) {
          LOG.trace("Deleting ${notDeleted.size} highlighters from markup")
        }
        markupAdapter.bulkRemoveHighlighters(notDeleted)
      }
    }

    run {
      if (notReused.isNotEmpty()) {
        if (LOG.isTraceEnabled) {
          LOG.trace("Registering last portion of ${notReused.size} highlighters which have failed at reusing")
        }
        // The adapter returns the created highlighters; each must carry a backend id, otherwise
        // the !! throws. Each one is registered in storage under that id.
        markupAdapter.bulkAddHighlighters(notReused).forEach { highlighter ->
          storage.addHighlighter(highlighter.getBackendId()!!, highlighter)
        }
      }
    }

    highlighterRepairer.shrinkHistory()
  }

  private fun highlightersAdded(added: List<HighlighterElement>) = update {
    val highlightersElements = mutableListOf<HighlighterElement>()
    for (item in added) {
      val (highlighter, extensions) = item
      // A Kotlin assert, checked only when JVM assertions are enabled; it flags an id that storage
      // already maps.
      assert(storage.get(highlighter.id) == null) {
        "Multiple highlighter registration on IDEA-side! id: ${highlighter.id} model: ${highlighter.prettyPrint()}"
      }

      // Unrepairable models are recorded as invalid. Models claimed by a
      // FrontendHighlighterSuppressionHandler extension are dropped without being queued.
      val repaired = repair(highlighter, trackInvalid = true) ?: continue
      if (isReplaced(highlighter)) continue

      val result = HighlighterElement(repaired, extensions)

      // For a suppressed addition, an existing highlighter is reused at once if storage has one.
      // Otherwise the original, unrepaired item is queued, and the flush repairs it again.
      if (suppressor.shouldSuppressAddition(highlighter.properties)) {
        if (recycle(result) == null) {
          storage.queueRegistration(item)
          queueUpdateIfNeed()
        }
      }
      else {
        highlightersElements.add(result)
      }
    }
    // All unsuppressed additions in the batch are added in one bulk call.
    if (highlightersElements.isNotEmpty()) {
      markupAdapter.bulkAddHighlighters(highlightersElements).forEach { highlighter ->
        storage.addHighlighter(highlighter.getBackendId()!!, highlighter)
      }
    }
  }

  /**
   * Returns true when any registered FrontendHighlighterSuppressionHandler claims the model for
   * this document; the first match is logged at trace level.
   */
  private fun isReplaced(highlighterModel: HighlighterModel): Boolean {
    val relevantSuppressor = FrontendHighlighterSuppressionHandler.EP_NAME.findFirstSafe {
      it.shouldSuppress(highlighterModel, markupAdapter.document)
    }
    if (relevantSuppressor != null) {
      if (LOG.isTraceEnabled) {
        LOG.trace("Suppressing ${highlighterModel.javaClass.simpleName} highlighter " +
                  "${highlighterModel.prettyPrint()} by ${relevantSuppressor.javaClass.simpleName}")
      }
      return true
    }
    return false
  }

  /**
   * A true result from storage.updateRegistration means storage has taken the update, so nothing
   * further is done for that item. An update for an id with no registered highlighter is logged
   * and ignored.
   */
  private fun highlightersUpdated(updated: List<HighlighterElement>) = update {
    for (item in updated) {
      if (storage.updateRegistration(item)) continue

      val highlighter = storage.get(item.highlighter.id)
      if (highlighter == null) {
        LOG.warn("Received update for not registered highlighter ${item.highlighter.prettyPrint()}")
        continue
      }

      // While updates are suppressed, the latest model is queued against the existing highlighter
      // for flushHighlighters to apply.
      if (suppressor.shouldSuppressUpdate()) {
        storage.queueUpdate(highlighter, item)
        queueUpdateIfNeed()
      }
      else {
        // Failed updates are not recorded as invalid. For verifiable properties the failure is
        // logged only at trace level; otherwise it is a warning.
        val repaired = repair(item.highlighter, trackInvalid = false)
        if (repaired != null) {
          markupAdapter.updateHighlighter(highlighter, HighlighterElement(repaired, item.extensions))
        }
        else {
          if (item.highlighter.properties.isVerifiable) {
            LOG.trace("Received unrepairable update for highlighter. Model: ${item.highlighter.prettyPrint()}")
          }
          else {
            LOG.warn("Received unrepairable update for highlighter. Model: ${item.highlighter.prettyPrint()}")
          }
        }
      }
    }
  }

  /**
   * Returns the repaired model, or null; with trackInvalid set, the failing model is also stored
   * as invalid.
   */
  private fun repair(model: HighlighterModel, trackInvalid: Boolean): HighlighterModel? {
    highlighterRepairer.repair(model)?.let { return it }
    if (trackInvalid) {
      storage.addInvalidHighlighter(model)
    }
    return null
  }

  /**
   * When storage hands back a reusable highlighter, it is retargeted to the new element in place,
   * with no remove and add.
   */
  private fun recycle(element: HighlighterElement): RangeHighlighterEx? {
    val recycled = storage.recycle(element.highlighter)
    if (recycled != null) {
      markupAdapter.updateHighlighter(recycled, element)
    }
    return recycled
  }

  /**
   * Ids that storage does not know are skipped. Each id runs in its own runCatching, so a failure
   * is logged and the remaining ids are still processed.
   */
  private fun highlightersRemoved(removed: List<Long>) = update {
    val highlighters = mutableListOf<RangeHighlighterEx>()
    for (id in removed) {
      runCatching {
        val highlighter = storage.remove(id) ?: return@runCatching
        if (suppressor.shouldSuppressDeletion(getBackendProperties(highlighter))) {
          storage.queueDeletion(highlighter)
          queueUpdateIfNeed()
        }
        else {
          highlighters += highlighter
        }
      }.getOrLogException(LOG)
    }
    if (highlighters.isNotEmpty()) {
      markupAdapter.bulkRemoveHighlighters(highlighters)
    }
  }

  /**
   * Highlighters queued for deletion are no longer among the registered ones, so they are added
   * explicitly to be removed from markup as well. Storage is cleared only after the markup
   * removal.
   */
  private fun removeAllHighlighters() = update {
    val highlighters = buildList {
      addAll(storage.registeredHighlighters)
      addAll(storage.flushNotDeleted())
    }

    if (LOG.isDebugEnabled) {
      LOG.debug("Cleaning highlighter storage. Total amount ${highlighters.size}")
    }

    markupAdapter.bulkRemoveHighlighters(highlighters)
    storage.clear()

    if (LOG.isTraceEnabled) {
      LOG.trace("storage: $storage")
    }

    // A backend highlighter left in the markup after clearing is logged as an error; nothing is
    // thrown.
    if (markupAdapter.allHighlighters.any {
        it.isBackendHighlighter
      }) {
      LOG.error("backend highlighters present in Markup model after cleaning")
    }
  }

  /**
   * isFlushedFlow is set to false before the block runs and recomputed from storage afterwards,
   * even if the block throws.
   */
  private fun update(block: () -> Unit) {
    try {
      isUpdating = true
      isFlushedFlowMutable.value = false

      block()
    }
    finally {
      isUpdating = false
      isFlushedFlowMutable.value = storage.isFlushed()
    }
  }

  companion object {
    private val LOG: Logger = logger<FrontendMarkupContributor>()

    /**
     * Prints the fallback chain recursively, indenting by depth. For key A whose fallback is B,
     * where B has none, the output is "A (", "  fallback: B (", "    fallback: NULL", "  )", ")",
     * each on its own line.
     */
    fun TextAttributesKeyModel?.prettyPrint(result: StringBuilder, depth: Int = 0) {
      if (this == null) {
        result.append("[NULL KEY]").appendLine()
        return
      }
      if (this !is IdeaTextAttributesKey) {
        result.append("[NON-IDEA KEY]").appendLine()
        return
      }
      val indent = "  "
      result.append(externalName)
        .append(" (")
        .appendLine()
        .append(indent.repeat(depth + 1))
        .append("fallback: ")
      val fallbackKey = fallback
      if (fallbackKey == null) {
        result.append("NULL").appendLine()
      }
      else {
        fallbackKey.prettyPrint(result, depth + 1)
      }
      result.append(indent.repeat(depth))
        .append(")")
        .appendLine()
    }
  }
}
