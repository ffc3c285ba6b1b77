/*
 * Offers an in-memory cache option that is chosen only while the registry flag
 * cache.markup.in.memory.enabled is on.
 */
package com.jetbrains.thinclient.util.managedCache

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.registry.Registry
import com.intellij.util.io.DataExternalizer
import com.intellij.util.io.KeyDescriptor
import com.intellij.util.io.cache.ManagedCache
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope

/**
 * See localManagedCacheFactory extension point
 */
class InMemoryManagedCacheFactory : ThinClientLocalManagedCacheFactory {
  override fun accept(): Boolean {
    return Registry.`is`("cache.markup.in.memory.enabled")
  }

  override fun <K : Any, V> createCache(
    project: Project, basePath: Path, cacheName: String, keySerializer: KeyDescriptor<K>, valueSerializer: DataExternalizer<V>, serDeVersion: Int,
    coroutineScope: CoroutineScope
  ): ManagedCache<K, V> {
    // The project, path, name, serializers and version are ignored. Entries are never serialized,
    // so the cache lives only as long as the given scope and this process.
    return InMemoryPersistentManagedCache(coroutineScope)
  }
}
