/*
 * Bounds a map by evicting the least recently accessed entry as soon as its size exceeds the
 * registry value cache.markup.in.memory.size, which is read once when the map is built.
 */
package com.jetbrains.thinclient.util.managedCache

import com.intellij.openapi.util.registry.Registry
import java.util.LinkedHashMap

// LinkedHashMap implements LRU on itself
internal class LRUCache<K, V> : LinkedHashMap<K, V>(10, 0.8f, true) {
  private val MAX_IN_MEMORY_CACHE_SIZE = Registry.intValue("cache.markup.in.memory.size")

  override fun removeEldestEntry(eldest: MutableMap.MutableEntry<K, V>?): Boolean {
    return size > MAX_IN_MEMORY_CACHE_SIZE
  }
}
