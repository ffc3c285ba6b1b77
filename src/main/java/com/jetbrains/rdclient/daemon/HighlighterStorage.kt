/*
 * Keeps the frontend's view of backend highlighters: a two-way map between backend ids and
 * registered RangeHighlighterEx instances, plus models that could not be registered.
 * Registrations, updates and deletions can be deferred into queues that callers drain with the
 * flush methods. Each highlighter can own a nested lifetime, created on demand and terminated when
 * the highlighter is queued for deletion, removed or cleared.
 */
package com.jetbrains.rdclient.daemon

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.RangeMarker
import com.intellij.openapi.editor.ex.RangeHighlighterEx
import com.jetbrains.rd.ide.model.HighlighterElement
import com.jetbrains.rd.ide.model.HighlighterModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdclient.daemon.util.prettyPrint

/**
 * Subclasses can override queueDeletion and flushNotDeleted and read queuedForDeletion directly.
 */
open class HighlighterStorage(private val lifetime: Lifetime) {

  companion object {
    private val logger = Logger.getInstance(HighlighterStorage::class.java)
  }

  /**
   * Kept in step with highlightersBackMap by addHighlighter, remove and clear.
   */
  private val highlightersMap = hashMapOf<Long, RangeHighlighterEx>()
  private val highlightersBackMap = hashMapOf<RangeHighlighterEx, Long>()

  /**
   * Holds highlighters which were not registered due to invalid state.
   * It means that range is corrupted, cannot be repaired or in disposed or in unexpected document.
   */
  private val invalidHighlighters = hashMapOf<Long, HighlighterModel>()
  /**
   * Re-queuing an id replaces its element but keeps its first position, so flushes come out in
   * first-queued order.
   */
  private val queuedForRegistration = LinkedHashMap<Long, HighlighterElement>(30) // queue with order
  /**
   * A later update for the same highlighter overwrites the earlier one.
   */
  private val queuedForUpdate = LinkedHashMap<RangeHighlighterEx, HighlighterElement>(30) // queue with order
  /**
   * A hash set, so duplicates collapse and flush order is unspecified.
   */
  protected val queuedForDeletion = hashSetOf<RangeHighlighterEx>() // queued changes to servicing markup model
  private val range2Lifetime = hashMapOf<RangeMarker, LifetimeDefinition>()

  /**
   * A live view of the map's values, not a copy.
   */
  val registeredHighlighters: Collection<RangeHighlighterEx> get() = highlightersMap.values

  /**
   * Hands out the backing map, which reflects later additions and removals.
   */
  fun getAll(): Map<Long, RangeHighlighterEx> = highlightersMap

  private fun getInvalidHighlightersCount() = invalidHighlighters.size

  /**
   * Counts registered and invalid models; queued registrations are not included.
   */
  fun getCount() = highlightersMap.size + getInvalidHighlightersCount()

  fun get(id: Long): RangeHighlighterEx? {
    return highlightersMap[id]
  }

  fun get(highlighter: RangeHighlighterEx): Long? {
    return highlightersBackMap[highlighter]
  }

  /**
   * Snapshots then clears, so each queued element is returned by one flush only.
   */
  fun flushNotRegistered(): List<HighlighterElement> {
    val queued = queuedForRegistration.values.toList()
    queuedForRegistration.clear()
    return queued
  }

  fun flushNotUpdated(): List<MutableMap.MutableEntry<RangeHighlighterEx, HighlighterElement>> {
    val queued = queuedForUpdate.entries.toList()
    queuedForUpdate.clear()
    return queued
  }

  open fun flushNotDeleted(): List<RangeHighlighterEx> {
    val queued = queuedForDeletion.toList()
    queuedForDeletion.clear()
    return queued
  }

  fun queueRegistration(model: HighlighterElement) {
    if (logger.isTraceEnabled)
      logger.trace("Deferred registration for ${model.highlighter.prettyPrint()}")
    queuedForRegistration[model.highlighter.id] = model
  }

  fun queueUpdate(highlighter: RangeHighlighterEx, model: HighlighterElement) {
    if (logger.isTraceEnabled)
      logger.trace("Deferred update for ${model.highlighter.prettyPrint()}")
    queuedForUpdate[highlighter] = model
  }

  /**
   * Only replaces an already pending registration; false tells the caller nothing was queued for
   * that id.
   */
  fun updateRegistration(model: HighlighterElement): Boolean {
    return if (queuedForRegistration.containsKey(model.highlighter.id)) {
      queuedForRegistration[model.highlighter.id] = model
      true
    } else false
  }

  /**
   * The highlighter's lifetime ends now, before the deletion itself is flushed.
   */
  open fun queueDeletion(highlighter: RangeHighlighterEx) {
    if (logger.isTraceEnabled)
      logger.trace("Deferred deletion from markup for ${highlighter.prettyPrint()}")
    queuedForDeletion.add(highlighter)
    terminateLifetime(highlighter)
  }

  fun addInvalidHighlighter(model: HighlighterModel) {
    invalidHighlighters[model.id] = model
  }

  fun addHighlighter(id: Long, highlighter: RangeHighlighterEx) {
    highlightersMap[id] = highlighter
    highlightersBackMap[highlighter] = id
  }

  /**
   * For a pending registration, dropping it cancels both operations and returns null, leaving
   * nothing for the caller to delete.
   */
  fun remove(id: Long): RangeHighlighterEx? {

    queuedForRegistration.remove(id)?.run {
      // whenever we have both registration and deletion in one frame, cancelling both
      return null
    }

    // For a registered id, both maps drop the entry, its lifetime ends, and the highlighter is
    // returned so the caller can remove it.
    return highlightersMap[id]?.also { highlighter ->
      highlightersMap.remove(id)
      highlightersBackMap.remove(highlighter)

      terminateLifetime(highlighter)
    }
    ?: run {
      // either -1 or uninitialized ids come
      if (id >= 0 && invalidHighlighters.isNotEmpty() && invalidHighlighters.remove(id) == null)
        logger.warn("Deleting non-existing highlighter $id")
      null
    }
  }


  fun clear() {
    highlightersMap.clear()
    highlightersBackMap.clear()
    invalidHighlighters.clear()
    queuedForRegistration.clear()
    queuedForDeletion.clear()
    queuedForUpdate.clear()
    // Nested lifetimes are terminated before their entries are dropped, so no holder outlives the
    // storage reset.
    range2Lifetime.values.forEach { it.terminate() }
    range2Lifetime.clear()
  }

  fun printQueued(): String {
    return queuedForDeletion.joinToString("\n", prefix = "Not Deleted: {\n", postfix = "},") { it.prettyPrint() } +
           queuedForRegistration.values.joinToString("\n", prefix = "Not Registered: {\n", postfix = "},") { it.highlighter.prettyPrint() } +
           queuedForUpdate.values.joinToString("\n", prefix = "Not Updated: {\n", postfix = "}") { it.highlighter.prettyPrint() }
  }

  /**
   * Pending updates are not considered.
   */
  fun isFlushed(): Boolean {
    return queuedForDeletion.isEmpty() && queuedForRegistration.isEmpty()
  }

  fun getLifetime(rangeMarker: RangeHighlighterEx): Lifetime {
    // Repeated calls return the same lifetime until it is terminated; after that, a fresh nested
    // lifetime is created.
    return range2Lifetime.getOrPut(rangeMarker) {
      lifetime.createNested()
    }
  }

  /**
   * Does nothing when getLifetime was never called for this marker.
   */
  private fun terminateLifetime(rangeMarker: RangeMarker) = range2Lifetime.remove(rangeMarker)?.terminate()

  override fun toString(): String {
    return "All=${getCount()}\n; Registered=${highlightersMap.size}; Invalid=${getInvalidHighlightersCount()}; NotRegistered=${queuedForRegistration.size}; NotDeleted=${queuedForDeletion.size}; NotUpdated=${queuedForUpdate.size}"
  }
}
