/*
 * Layers a typed local cache over a byte-keyed remote cache: writes and removals go to both, reads
 * try local first and fall back to decoding the remote value, and entries lists only local ones.
 * At construction a coroutine copies remote entries into the local cache, keeping any key already
 * set locally.
 */
package com.jetbrains.thinclient.util

import com.intellij.util.io.DataExternalizer
import com.intellij.util.io.cache.ManagedCache
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class LocalRemoteCache<K, V>(
  private val localCache: ManagedCache<K, V>,
  private val remoteCache: ManagedCache<ByteArray, ByteArray>,
  private val keySerializer: DataExternalizer<K>,
  private val valueSerializer: DataExternalizer<V>,
  coroutineScope: CoroutineScope
) : ManagedCache<K, V> {

  init {
    // Copy remote entries into the local cache unless the key is already present locally
    coroutineScope.launch {
      remoteCache.entries().collect { (key, value) ->
        val key = keyFromBytes(key)
        val value = valueFromBytes(value)
        // A local value wins over the remote copy, so a put made before the copy reaches this key
        // is not overwritten.
        val alreadyUpdated = localCache.get(key) != null

        if (alreadyUpdated) {
          return@collect
        }

        localCache.put(key, value)
      }
    }
  }

  override suspend fun entries() = localCache.entries()

  override suspend fun put(key: K, value: V) {
    localCache.put(key, value)
    remoteCache.put(key.toBytes(), valueToBytes(value))
  }

  override suspend fun get(key: K): V? =
    localCache.get(key) ?: remoteCache.get(key.toBytes())?.let { valueFromBytes(it) }

  override suspend fun remove(key: K) {
    localCache.remove(key)
    remoteCache.remove(key.toBytes())
  }

  private fun K.toBytes(): ByteArray = getBytes(this, keySerializer)

  private fun keyFromBytes(bytes: ByteArray): K {
    val input = DataInputStream(ByteArrayInputStream(bytes))
    return keySerializer.read(input)
  }

  private fun valueFromBytes(bytes: ByteArray): V {
    val input = DataInputStream(ByteArrayInputStream(bytes))
    return valueSerializer.read(input)
  }

  private fun valueToBytes(value: V): ByteArray = getBytes(value, valueSerializer)

  /**
   * Shared encoder for keys and values; the remote cache matches keys by these bytes, so a key
   * must serialize the same way every time.
   */
  private fun <T> getBytes(data: T, serializer: DataExternalizer<T>): ByteArray {
    val baos = ByteArrayOutputStream()
    serializer.save(DataOutputStream(baos), data)
    return baos.toByteArray()
  }
}
