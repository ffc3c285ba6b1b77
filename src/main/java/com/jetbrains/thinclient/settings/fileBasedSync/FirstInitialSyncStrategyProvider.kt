/*
 * Maps two hashes to an initial sync action, copying toward whichever side is empty and leaving it
 * to the user when both are non-empty and differ.
 */
package com.jetbrains.thinclient.settings.fileBasedSync

object FirstInitialSyncStrategyProvider : InitialSyncStrategyProvider {
  override fun getStrategy(localHash: String, remoteHash: String): InitialSyncStrategy {
    return when {
      localHash == remoteHash -> InitialSyncStrategy.NOT_REQUIRED
      remoteHash.isEmpty() -> InitialSyncStrategy.COPY_TO_BACKEND
      localHash.isEmpty() -> InitialSyncStrategy.COPY_TO_FRONTEND
      else -> InitialSyncStrategy.MANUAL_CONFLICT_RESOLUTION
    }
  }
}
