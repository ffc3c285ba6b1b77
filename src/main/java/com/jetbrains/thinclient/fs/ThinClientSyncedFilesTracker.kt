package com.jetbrains.thinclient.fs

import com.jetbrains.rd.ide.model.RdFileId
import java.util.concurrent.ConcurrentHashMap

/**
 * Tracks which files have synced content on the client side.
 */
internal class ThinClientSyncedFilesTracker {
  /**
   * Concurrent set, so marking, clearing and collecting may run from different threads without
   * extra locking.
   */
  private val syncedFiles = ConcurrentHashMap.newKeySet<RdFileId>()

  /**
   * Marks a file as synced if not already.
   */
  fun markSyncStarted(fileId: RdFileId): Boolean {
    // True only for the first caller per file id, which lets exactly one caller start a sync.
    return syncedFiles.add(fileId)
  }

  /**
   * Clear all synced files
   */
  fun clear() {
    syncedFiles.clear()
  }

  /**
   * Collects synced files that are absent from [currentFiles] and stops tracking them.
   */
  fun collectStaleSyncedFiles(currentFiles: Set<RdFileId>): List<RdFileId> {
    // Snapshot of ids missing from currentFiles; an id marked after this snapshot is not removed.
    val staleFiles = syncedFiles.filterNot { it in currentFiles }
    syncedFiles.removeAll(staleFiles)
    return staleFiles
  }
}
