// Stand-in for the protocol library's collection helpers.
package com.jetbrains.rd.util

import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.concurrent.ConcurrentHashMap

fun <K : Any, V : Any> concurrentMapOf(): MutableMap<K, V> = ConcurrentHashMap()

fun <K, V> MutableMap<K, V>.getOrCreate(key: K, create: (K) -> V): V = getOrPut(key) { create(key) }

/** Adds the value while the lifetime lasts; a value already in the list is refused. */
fun <T> MutableList<T>.addUnique(lifetime: Lifetime, value: T) {
  require(value !in this) { "$value is already in the list" }
  if (lifetime.onTerminationIfAlive { remove(value) }) add(value)
}

/** Puts the value under the key while the lifetime lasts; a key already there is refused. */
fun <K : Any, V : Any> MutableMap<K, V>.addUnique(lifetime: Lifetime, key: K, value: V) {
  require(key !in this) { "$key is already in the map" }
  if (lifetime.onTerminationIfAlive { remove(key, value) }) put(key, value)
}
