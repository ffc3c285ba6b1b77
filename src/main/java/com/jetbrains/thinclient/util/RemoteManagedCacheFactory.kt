/*
 * Builds each cache as a pair: a local cache from the thin-client local factory and a RemoteCache
 * with the same name, version and scope, both wrapped in LocalRemoteCache. The local factory is
 * required, and its absence is an error.
 */
package com.jetbrains.thinclient.util

import com.intellij.openapi.project.Project
import com.intellij.util.io.DataExternalizer
import com.intellij.util.io.KeyDescriptor
import com.intellij.util.io.cache.ManagedCache
import com.intellij.util.io.cache.ManagedCacheFactory
import com.jetbrains.thinclient.util.managedCache.ThinClientLocalManagedCacheFactory
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope

internal class RemoteManagedCacheFactory: ManagedCacheFactory {
    override fun <K : Any?, V : Any> createCache(
        project: Project,
        basePath: Path,
        cacheName: String,
        keySerializer: KeyDescriptor<K>,
        valueSerializer: DataExternalizer<V>,
        serDeVersion: Int,
        coroutineScope: CoroutineScope
    ): ManagedCache<K, V> {
        // If getInstance() or createCache yields null, this throws IllegalStateException naming
        // the project, base path and cache name, and no remote cache is created.
        val localCache = ThinClientLocalManagedCacheFactory.getInstance()?.createCache<K, V>(
            project,
            basePath,
            cacheName,
            keySerializer,
            valueSerializer,
            serDeVersion,
            coroutineScope
        ) ?: throw IllegalStateException("No local cache factory available for $project, $basePath, $cacheName")
        // The RemoteCache stores untyped byte arrays, while the typed key and value serializers
        // are passed to LocalRemoteCache along with both caches.
        return LocalRemoteCache<K, V>(
            localCache,
            RemoteCache(cacheName, serDeVersion, coroutineScope, project),
            keySerializer, valueSerializer, coroutineScope)
    }
}
