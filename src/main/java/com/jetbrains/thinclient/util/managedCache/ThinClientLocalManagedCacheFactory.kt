/*
 * Defines the cache factory type plugged into the thin-client extension point and selects one
 * implementation: the first registered extension whose accept returns true, or null if none
 * accepts.
 */
package com.jetbrains.thinclient.util.managedCache

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.util.io.cache.ManagedCacheFactory

/**
 * Implementations should be registered into com.intellij.thinClient.localManagedCacheFactory extension point
 */
interface ThinClientLocalManagedCacheFactory: ManagedCacheFactory {
  fun accept(): Boolean

  companion object {
    private val EP_NAME: ExtensionPointName<ThinClientLocalManagedCacheFactory> = ExtensionPointName.create("com.intellij.thinClient.localManagedCacheFactory")

    fun getInstance(): ThinClientLocalManagedCacheFactory? {
      return EP_NAME.findFirstSafe {
        it.accept()
      }
    }
  }
}
