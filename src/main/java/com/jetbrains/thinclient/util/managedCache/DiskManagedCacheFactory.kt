/*
 * Provides the disk-backed cache option for the thin client. It always accepts and passes every
 * creation argument unchanged to the platform's default ManagedCacheFactory.
 */
package com.jetbrains.thinclient.util.managedCache

import com.intellij.openapi.project.Project
import com.intellij.util.io.DataExternalizer
import com.intellij.util.io.KeyDescriptor
import com.intellij.util.io.cache.ManagedCache
import com.intellij.util.io.cache.ManagedCacheFactory
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope

/**
 * See localManagedCacheFactory extension point
 */
class DiskManagedCacheFactory : ThinClientLocalManagedCacheFactory {
  /**
   * Always true, so getInstance falls back to this factory whenever no extension registered ahead
   * of it accepts.
   */
  override fun accept(): Boolean {
    return true
  }

  override fun <K : Any, V> createCache(
    project: Project, basePath: Path, cacheName: String, keySerializer: KeyDescriptor<K>, valueSerializer: DataExternalizer<V>, serDeVersion: Int,
    coroutineScope: CoroutineScope
  ): ManagedCache<K, V> {
    return ManagedCacheFactory.getDefault()
      .createCache(project, basePath, cacheName, keySerializer, valueSerializer, serDeVersion, coroutineScope)
  }
}
