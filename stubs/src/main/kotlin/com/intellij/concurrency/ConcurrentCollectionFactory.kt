// Stand-in for the host platform's concurrent collections.
package com.intellij.concurrency

import java.util.concurrent.ConcurrentHashMap

object ConcurrentCollectionFactory {
  @JvmStatic
  fun <T : Any> createConcurrentSet(): MutableSet<T> = ConcurrentHashMap.newKeySet()

  @JvmStatic
  fun <K : Any, V : Any> createConcurrentMap(): MutableMap<K, V> = ConcurrentHashMap()
}
