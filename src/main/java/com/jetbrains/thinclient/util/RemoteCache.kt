/*
 * Exposes a remote managed cache service through the ManagedCache interface, with raw byte arrays
 * as keys and values. Building an instance at once starts an async call that creates the remote
 * cache and returns its entry flow. Every other operation first waits for that call to finish, so
 * no put, get or remove reaches the remote side before creation has run. Writes and removals go
 * through durable, while reads turn any failure into null.
 */
package com.jetbrains.thinclient.util

import com.intellij.openapi.project.Project
import com.intellij.platform.managed.cache.CacheId
import com.intellij.platform.managed.cache.RemoteManagedCacheApi
import com.intellij.platform.managed.cache.RemoteManagedCacheBuildParams
import com.intellij.platform.project.projectId
import com.intellij.util.io.cache.ManagedCache
import fleet.rpc.client.durable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.Flow

class RemoteCache(cacheName: String,
                  serDeVersion: Int,
                  coroutineScope: CoroutineScope,
                  project: Project): ManagedCache<ByteArray, ByteArray> {

    /**
     * The id joins the cache name plus a "-remote" suffix with the project's id, and every remote
     * call below uses it.
     */
    private val cacheId = CacheId(cacheName + "-remote", project.projectId())

    /**
     * Starts eagerly in the given scope when the object is built, not on first use; if creation
     * throws, entries() rethrows that error from await.
     */
    private val remoteContentDeferred: Deferred<Flow<Pair<ByteArray, ByteArray>>> = coroutineScope.async {
        durable {
            RemoteManagedCacheApi.getInstance().createCacheAndProvideEntries(
                cacheId,
                RemoteManagedCacheBuildParams(serDeVersion))
        }
    }

    override suspend fun entries(): Flow<Pair<ByteArray, ByteArray>> = remoteContentDeferred.await()

    /**
     * join only waits for completion and does not rethrow a creation failure, so the callers below
     * still go on to their own remote call.
     */
    private suspend fun ensureReadyForWork() = remoteContentDeferred.join()

    override suspend fun put(key: ByteArray, value: ByteArray) {
        ensureReadyForWork()
        durable {
            RemoteManagedCacheApi.getInstance().put(cacheId, key, value)
        }
    }

    override suspend fun get(key: ByteArray): ByteArray? {
        ensureReadyForWork()
        // Any exception from the remote lookup becomes null, so a failed call looks the same as a
        // missing key.
        return runCatching {
            RemoteManagedCacheApi.getInstance().get(cacheId, key)
        }.getOrNull()
    }

    override suspend fun remove(key: ByteArray) {
        ensureReadyForWork()
        // A null value removes the entry on the remote side
        durable {
            RemoteManagedCacheApi.getInstance().put(cacheId, key, null)
        }
    }
}
