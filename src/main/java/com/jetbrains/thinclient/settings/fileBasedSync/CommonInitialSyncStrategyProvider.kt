/*
 * Maps two hashes to an initial sync action, and never copies to the frontend.
 */
package com.jetbrains.thinclient.settings.fileBasedSync

object CommonInitialSyncStrategyProvider : InitialSyncStrategyProvider {
  override fun getStrategy(localHash: String, remoteHash: String): InitialSyncStrategy {
    return when {
      localHash == remoteHash -> InitialSyncStrategy.NOT_REQUIRED
      // This is checked only after equality, so two empty hashes give NOT_REQUIRED.
      localHash.isEmpty() -> InitialSyncStrategy.DELETE_ON_BACKEND
      else -> InitialSyncStrategy.COPY_TO_BACKEND
    }
  }
}
