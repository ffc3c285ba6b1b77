/*
 * Keeps cache entries in a size-bounded LRU map guarded by a coroutine Mutex, and empties the map
 * when the platform reports low memory. The watcher callback only signals a shared flow; a
 * coroutine in the given scope clears the map under the same lock.
 */
package com.jetbrains.thinclient.util.managedCache

import com.intellij.openapi.util.LowMemoryWatcher
import com.intellij.util.io.cache.ManagedCache
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class InMemoryPersistentManagedCache<K : Any, V>(scope: CoroutineScope) : ManagedCache<K, V> {
  val map = LRUCache<K, V>()
  val lock = Mutex()

  /**
   * One buffer slot with DROP_OLDEST means tryEmit from the watcher never fails. The debounce of
   * 100 ms then folds a burst of signals into a single clear.
   */
  private val clearRequests = MutableSharedFlow<Unit>(1, onBufferOverflow = BufferOverflow.DROP_OLDEST)

  init {
    val lowMemoryWatcher = LowMemoryWatcher.register {
      clearRequests.tryEmit(Unit)
    }
    scope.launch {
      clearRequests.debounce { 100 }.collectLatest {
        lock.withLock {
          map.clear()
        }
      }
    }
    // Stops the watcher once the scope's job completes, so no signals are sent after the collector
    // is gone.
    scope.coroutineContext.job.invokeOnCompletion {
      lowMemoryWatcher.stop()
    }
  }

  override suspend fun put(key: K, value: V) = lock.withLock {
    map[key] = value
  }

  /**
   * The map is access-ordered, so a read reorders it and needs the lock just as a write does.
   */
  override suspend fun get(key: K): V? = lock.withLock {
    map.get(key)
  }

  override suspend fun remove(key: K): Unit = lock.withLock {
    map.remove(key)
  }

  /**
   * The entries are copied into a list while the lock is held, so the flow replays a snapshot that
   * later puts cannot change.
   */
  override suspend fun entries(): Flow<Pair<K, V>> = lock.withLock {
    map.entries.map { it.key to it.value }.asFlow()
  }
}
