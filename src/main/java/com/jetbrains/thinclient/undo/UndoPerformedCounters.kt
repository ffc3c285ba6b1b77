package com.jetbrains.thinclient.undo

import com.jetbrains.rd.ide.model.RdFileId
import java.util.concurrent.ConcurrentHashMap

/** Per file: how many speculative undo/redo calls ran on it, and whether its speculative undo is out of step. */
class UndoPerformedCounters {
  private val counters = ConcurrentHashMap<RdFileId, Int>()
  private val corrupted = ConcurrentHashMap.newKeySet<RdFileId>()

  /**
   * merge updates each file atomically, so concurrent calls lose no counts.
   */
  fun incrementUndoCounter(fileIds: List<RdFileId>) = fileIds.forEach { counters.merge(it, 1, Int::plus) }

  /** The number of the latest call on the files (the highest count among them). */
  fun getUndoCounter(fileIds: List<RdFileId>): Int = fileIds.maxOfOrNull { counters[it] ?: 0 } ?: 0

  /**
   * A single out-of-step file makes the whole list count as out of step.
   */
  fun isUndoCorrupted(fileIds: List<RdFileId>): Boolean = fileIds.any { it in corrupted }

  /** Marks the files; false when each of them was marked already. */
  fun markUndoCorrupted(fileIds: List<RdFileId>): Boolean = fileIds.map { corrupted.add(it) }.any { it }

  fun resetUndoCorrupted(fileIds: List<RdFileId>) {
    // Files that were never marked are ignored.
    corrupted.removeAll(fileIds.toSet())
  }
}
