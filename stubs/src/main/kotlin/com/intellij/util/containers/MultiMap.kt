// Stand-in for the host platform's map of keys to several values.
package com.intellij.util.containers

class MultiMap<K, V> {
  private val map = LinkedHashMap<K, MutableCollection<V>>()

  /** The values of the key; empty when it has none. */
  operator fun get(key: K): Collection<V> = map[key]?.toList().orEmpty()

  fun putValue(key: K, value: V) {
    map.getOrPut(key) { mutableListOf() }.add(value)
  }

  /** Removes one value of the key, and the key with its last value. */
  fun remove(key: K, value: V): Boolean {
    val values = map[key] ?: return false
    val removed = values.remove(value)
    if (values.isEmpty()) map.remove(key)
    return removed
  }

  companion object {
    @JvmStatic
    fun <K, V> create(): MultiMap<K, V> = MultiMap()
  }

  fun entrySet(): Set<Map.Entry<K, Collection<V>>> = map.entries.map { java.util.AbstractMap.SimpleImmutableEntry<K, Collection<V>>(it.key, it.value.toList()) }.toSet()
}
