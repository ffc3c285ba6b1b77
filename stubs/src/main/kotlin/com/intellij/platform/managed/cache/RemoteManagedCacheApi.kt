// Stand-in for the remote API of managed caches: the backend keeps a cache's entries, as bytes,
// for the frontend of a project.
package com.intellij.platform.managed.cache

import com.intellij.platform.project.ProjectId
import com.intellij.platform.rpc.RemoteApis
import kotlinx.coroutines.flow.Flow

data class CacheId(val name: String, val projectId: ProjectId)

data class RemoteManagedCacheBuildParams(val serDeVersion: Int)

interface RemoteManagedCacheApi {
  /** Creates the cache if the backend has none of the id (or has it in another version) and gives its entries. */
  suspend fun createCacheAndProvideEntries(cacheId: CacheId, buildParams: RemoteManagedCacheBuildParams): Flow<Pair<ByteArray, ByteArray>>

  /** Puts the value under the key; a null value removes the entry. */
  suspend fun put(cacheId: CacheId, key: ByteArray, value: ByteArray?)

  suspend fun get(cacheId: CacheId, key: ByteArray): ByteArray?

  companion object {
    suspend fun getInstance(): RemoteManagedCacheApi = RemoteApis.get(RemoteManagedCacheApi::class)
  }
}
