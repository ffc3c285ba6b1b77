// Stand-in for the protocol library's collection helpers.
package com.jetbrains.rd.util

import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.concurrent.ConcurrentHashMap

fun <K : Any, V : Any> concurrentMapOf(): MutableMap<K, V> = ConcurrentHashMap()

fun <K, V> MutableMap<K, V>.getOrCreate(key: K, create: (K) -> V): V = getOrPut(key) { create(key) }

/** Adds the value while the lifetime lasts; a value already in the collection is refused. */
fun <T> MutableCollection<T>.addUnique(lifetime: Lifetime, value: T) {
  require(value !in this) { "$value is already in the collection" }
  if (lifetime.onTerminationIfAlive { remove(value) }) add(value)
}

/** Puts the value under the key while the lifetime lasts and answers it; a key already there is refused. */
fun <K, V> MutableMap<K, V>.addUnique(lifetime: Lifetime, key: K, value: V): V {
  require(key !in this) { "$key is already in the map" }
  if (lifetime.onTerminationIfAlive { remove(key, value) }) put(key, value)
  return value
}

/** Puts the value under the key while the lifetime lasts (a later value under the key stays). */
fun <K, V> MutableMap<K, V>.put(lifetime: Lifetime, key: K, value: V) {
  if (lifetime.onTerminationIfAlive { remove(key, value) }) put(key, value)
}

/** A value that can be changed where it is shared. */
class Boxed<T>(var value: T)
