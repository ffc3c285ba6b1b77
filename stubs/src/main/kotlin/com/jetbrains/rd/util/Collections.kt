// Stand-in for the protocol library's collection helpers and its debounce of a property.
package com.jetbrains.rd.util

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.IScheduler
import com.jetbrains.rd.util.reactive.ISource
import java.time.Duration
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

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

/** Gives each value of the property that is not null once it has held for the duration, on the scheduler. */
fun <T : Any> IPropertyView<T?>.debounceNotNull(duration: Duration, scheduler: IScheduler): ISource<T> = object : ISource<T> {
  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    val changes = AtomicInteger()
    this@debounceNotNull.advise(lifetime) { value ->
      val change = changes.incrementAndGet()
      if (value != null) CompletableFuture.delayedExecutor(duration.toMillis(), TimeUnit.MILLISECONDS).execute {
        scheduler.queue { if (lifetime.isAlive && changes.get() == change) handler(value) }
      }
    }
  }
}
