package com.jetbrains.thinclient.settings.fileBasedSync

/**
 * This sealed contract turns a local and a remote hash into an initial sync strategy.
 */
sealed interface InitialSyncStrategyProvider {
  fun getStrategy(localHash: String, remoteHash: String): InitialSyncStrategy
}
