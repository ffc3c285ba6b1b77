// Stand-in for the protocol library's reactive primitives: signals, properties and maps whose
// handlers live as long as the lifetime they were advised with.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import java.util.concurrent.CopyOnWriteArrayList

interface ISource<out T> {
  fun advise(lifetime: Lifetime, handler: (T) -> Unit)
}

interface ISignal<T> : ISource<T> {
  fun fire(value: T)
}

open class Signal<T> : ISignal<T> {
  private val handlers = CopyOnWriteArrayList<(T) -> Unit>()

  override fun fire(value: T) {
    handlers.forEach { it(value) }
  }

  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    if (lifetime.onTerminationIfAlive { handlers.remove(handler) }) handlers.add(handler)
  }
}

fun ISignal<Unit>.fire() = fire(Unit)

class VoidSignal : Signal<Unit>() {
  fun fire() = fire(Unit)
}

/** A property: advising calls the handler with the current value at once, then with each change. */
interface IPropertyView<out T> : ISource<T> {
  val value: T
  val change: ISource<T>

  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    if (!lifetime.isAlive) return
    change.advise(lifetime, handler)
    handler(value)
  }
}

interface IProperty<T> : IPropertyView<T> {
  override var value: T
  fun set(newValue: T) {
    value = newValue
  }
}

class Property<T>(initial: T) : IProperty<T> {
  override val change = Signal<T>()

  @Volatile
  override var value: T = initial
    set(newValue) {
      if (field == newValue) return
      field = newValue
      change.fire(newValue)
    }
}

fun <T : Any> ISource<T?>.adviseNotNull(lifetime: Lifetime, handler: (T) -> Unit) =
  advise(lifetime) { if (it != null) handler(it) }

/** Stops listening after the first value for which the handler answers true. */
fun <T> ISource<T>.adviseUntil(lifetime: Lifetime, handler: (T) -> Boolean) {
  val nested = lifetime.createNested()
  advise(nested) { if (nested.isAlive && handler(it)) nested.terminate() }
}

fun <T1, T2, R> IPropertyView<T1>.compose(other: IPropertyView<T2>, composer: (T1, T2) -> R): IPropertyView<R> {
  val first = this
  val result = Property(composer(first.value, other.value))
  first.change.advise(Lifetime.Eternal) { result.value = composer(it, other.value) }
  other.change.advise(Lifetime.Eternal) { result.value = composer(first.value, it) }
  return result
}

fun <T> ISource<T>.asFlow(): Flow<T> = callbackFlow {
  val definition = Lifetime.Eternal.createNested()
  advise(definition) { trySend(it) }
  awaitClose { definition.terminate() }
}

/** A map whose views get a lifetime per entry, ended when the entry is removed or replaced. */
class ViewableMap<K : Any, V : Any> : AbstractMutableMap<K, V>() {
  private val backing = LinkedHashMap<K, V>()
  private val views = CopyOnWriteArrayList<Pair<Lifetime, (Lifetime, Map.Entry<K, V>) -> Unit>>()
  private val entryLifetimes = HashMap<K, MutableList<LifetimeDefinition>>()

  override val entries: MutableSet<MutableMap.MutableEntry<K, V>> get() = backing.entries

  override fun put(key: K, value: V): V? {
    val old = remove(key)
    backing[key] = value
    views.forEach { (lifetime, handler) -> openView(lifetime, handler, key, value) }
    return old
  }

  override fun remove(key: K): V? {
    val old = backing.remove(key) ?: return null
    entryLifetimes.remove(key)?.asReversed()?.forEach { it.terminate() }
    return old
  }

  fun view(lifetime: Lifetime, handler: (Lifetime, Map.Entry<K, V>) -> Unit) {
    val view = lifetime to handler
    if (!lifetime.onTerminationIfAlive { views.remove(view) }) return
    views.add(view)
    backing.toList().forEach { (key, value) -> openView(lifetime, handler, key, value) }
  }

  private fun openView(lifetime: Lifetime, handler: (Lifetime, Map.Entry<K, V>) -> Unit, key: K, value: V) {
    val entryLifetime = lifetime.createNested()
    entryLifetimes.getOrPut(key) { mutableListOf() }.add(entryLifetime)
    handler(entryLifetime, java.util.AbstractMap.SimpleImmutableEntry(key, value))
  }
}
