// Stand-in for the protocol library's reactive primitives: signals, properties and maps whose
// handlers live as long as the lifetime they were advised with.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import java.util.concurrent.CopyOnWriteArrayList

/** Runs queued actions, each in turn, on the thread or threads it stands for. */
interface IScheduler {
  fun queue(action: () -> Unit)
}

/** Something that calls a handler with each of its values and a lifetime lasting until the next. */
interface IViewable<out T> {
  fun view(lifetime: Lifetime, handler: (Lifetime, T) -> Unit)
}

interface ISource<out T> : IViewable<T> {
  fun advise(lifetime: Lifetime, handler: (T) -> Unit)

  /** Advises the handler, which runs on the scheduler. */
  fun adviseOn(lifetime: Lifetime, scheduler: IScheduler, handler: (T) -> Unit) = advise(lifetime) { value -> scheduler.queue { handler(value) } }

  /** Calls the handler with each value and a lifetime that lasts until the next value. */
  override fun view(lifetime: Lifetime, handler: (Lifetime, T) -> Unit) {
    var current: LifetimeDefinition? = null
    advise(lifetime) { value ->
      current?.terminate()
      val next = lifetime.createNested()
      current = next
      handler(next, value)
    }
  }
}

interface ISignal<T> : ISource<T> {
  fun fire(value: T)
}

open class Signal<T> : ISignal<T> {
  private val handlers = CopyOnWriteArrayList<(T) -> Unit>()

  @Volatile
  private var scheduler: IScheduler? = null

  /** The handlers then run through the scheduler. */
  fun setScheduler(scheduler: IScheduler) {
    this.scheduler = scheduler
  }

  override fun fire(value: T) {
    val scheduler = scheduler
    if (scheduler == null) handlers.forEach { it(value) }
    else scheduler.queue { handlers.forEach { it(value) } }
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

/** A property that may have no value yet: advising calls the handler once a value is set, then with each change. */
interface IOptPropertyView<T : Any> : ISource<T> {
  val valueOrNull: T?
  val change: ISource<T>

  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    if (!lifetime.isAlive) return
    change.advise(lifetime, handler)
    valueOrNull?.let(handler)
  }
}

interface IOptProperty<T : Any> : IOptPropertyView<T> {
  fun set(newValue: T)
}

class OptProperty<T : Any> : IOptProperty<T> {
  override val change = Signal<T>()

  @Volatile
  override var valueOrNull: T? = null
    private set

  override fun set(newValue: T) {
    if (valueOrNull == newValue) return
    valueOrNull = newValue
    change.fire(newValue)
  }

  /** Sets the value unless there is one; true when it did. */
  fun setIfEmpty(newValue: T): Boolean = synchronized(this) {
    if (valueOrNull != null) return false
    set(newValue)
    true
  }
}

fun <T : Any> IOptPropertyView<T>.valueOrDefault(default: T): T = valueOrNull ?: default

@Suppress("EXTENSION_SHADOWED_BY_MEMBER")
fun <T> ISource<T>.advise(lifetime: Lifetime, handler: (T) -> Unit) = this.advise(lifetime, handler)

@Suppress("EXTENSION_SHADOWED_BY_MEMBER")
fun <T> ISource<T>.view(lifetime: Lifetime, handler: (Lifetime, T) -> Unit) = this.view(lifetime, handler)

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
interface IViewableMap<K : Any, V : Any> {
  sealed class Event<K, V>(val key: K) {
    class Add<K, V>(key: K, val newValue: V) : Event<K, V>(key)
    class Remove<K, V>(key: K, val oldValue: V) : Event<K, V>(key)

    /** The value the key has after the event; null once removed. */
    val newValueOpt: V? get() = (this as? Add)?.newValue
  }

  /** Each later addition and removal, as it happens. */
  val change: ISource<Event<K, V>>

  /** Calls the handler with each later addition and removal. */
  fun advise(lifetime: Lifetime, handler: (Event<K, V>) -> Unit) = change.advise(lifetime, handler)
}

class ViewableMap<K : Any, V : Any>(private val backing: MutableMap<K, V> = LinkedHashMap()) : AbstractMutableMap<K, V>(), IViewableMap<K, V> {
  override val change = Signal<IViewableMap.Event<K, V>>()
  private val views = CopyOnWriteArrayList<Pair<Lifetime, (Lifetime, Map.Entry<K, V>) -> Unit>>()
  private val entryLifetimes = HashMap<K, MutableList<LifetimeDefinition>>()

  override val entries: MutableSet<MutableMap.MutableEntry<K, V>> get() = backing.entries

  /**
   * Replacing a key here fires a Remove and then an Add, even when the new value equals the old
   * one; the rd library's map fires one Update for a new value and nothing for an equal one.
   */
  override fun put(key: K, value: V): V? {
    val old = remove(key)
    backing[key] = value
    views.forEach { (lifetime, handler) -> openView(lifetime, handler, key, value) }
    change.fire(IViewableMap.Event.Add(key, value))
    return old
  }

  override fun remove(key: K): V? {
    val old = backing.remove(key) ?: return null
    entryLifetimes.remove(key)?.asReversed()?.forEach { it.terminate() }
    change.fire(IViewableMap.Event.Remove(key, old))
    return old
  }

  fun view(lifetime: Lifetime, handler: (Lifetime, Map.Entry<K, V>) -> Unit) {
    val view = lifetime to handler
    if (!lifetime.onTerminationIfAlive { views.remove(view) }) return
    views.add(view)
    backing.toList().forEach { (key, value) -> openView(lifetime, handler, key, value) }
  }

  /** Calls the handler with each entry's lifetime, key and value, now and as entries are put. */
  fun view(lifetime: Lifetime, handler: (Lifetime, K, V) -> Unit) = view(lifetime) { entryLifetime, entry: Map.Entry<K, V> ->
    handler(entryLifetime, entry.key, entry.value)
  }

  /** Calls the handler for each entry there and put (Add) and for each entry removed (Remove), while the lifetime lasts. */
  fun adviseAddRemove(lifetime: Lifetime, handler: (AddRemove, K, V) -> Unit) = view(lifetime) { entryLifetime, key: K, value: V ->
    handler(AddRemove.Add, key, value)
    entryLifetime.onTermination { if (lifetime.isAlive) handler(AddRemove.Remove, key, value) }
  }

  private fun openView(lifetime: Lifetime, handler: (Lifetime, Map.Entry<K, V>) -> Unit, key: K, value: V) {
    val entryLifetime = lifetime.createNested()
    entryLifetimes.getOrPut(key) { mutableListOf() }.add(entryLifetime)
    handler(entryLifetime, java.util.AbstractMap.SimpleImmutableEntry(key, value))
  }
}

/** The value; fails while there is none. */
fun <T : Any> IOptPropertyView<T>.getValueOrThrow(): T = valueOrNull ?: throw IllegalStateException("The property has no value")

/** Copies each value of this source into the target while the lifetime lasts. */
fun <T> ISource<T>.flowInto(lifetime: Lifetime, target: IProperty<T>) = advise(lifetime) { target.value = it }

/** Calls the action each time the value turns true, with a lifetime that ends when it turns false. */
fun IOptPropertyView<Boolean>.whenTrue(lifetime: Lifetime, action: (Lifetime) -> Unit) = view(lifetime) { valueLifetime, value ->
  if (value) action(valueLifetime)
}

/** Calls the action each time the value turns true, with a lifetime that ends when it turns false. */
fun IPropertyView<Boolean>.whenTrue(lifetime: Lifetime, action: (Lifetime) -> Unit) = view(lifetime) { valueLifetime, value ->
  if (value) action(valueLifetime)
}

/** Like view, for the non-null values only: a null value ends the lifetime of the previous one. */
fun <T : Any> IPropertyView<T?>.viewNotNull(lifetime: Lifetime, handler: (Lifetime, T) -> Unit) = view(lifetime) { valueLifetime, value ->
  if (value != null) handler(valueLifetime, value)
}

/** Calls the handler with each entry and a lifetime that lasts as long as the entry. */
fun <K : Any, V : Any> ViewableMap<K, V>.viewNotNull(lifetime: Lifetime, handler: (Lifetime, Map.Entry<K, V>) -> Unit) = view(lifetime, handler)

/** Calls the handler with the first value only. */
fun <T> ISource<T>.adviseOnce(lifetime: Lifetime, handler: (T) -> Unit) = adviseUntil(lifetime) { handler(it); true }

/** Calls the handler with the first non-null value only. */
fun <T : Any> ISource<T?>.adviseNotNullOnce(lifetime: Lifetime, handler: (T) -> Unit) =
  adviseUntil(lifetime) { value ->
    if (value != null) handler(value)
    value != null
  }

/** A property that follows this one through the transform. */
fun <T, R> IPropertyView<T>.map(transform: (T) -> R): IPropertyView<R> {
  val result = Property(transform(value))
  change.advise(Lifetime.Eternal) { result.value = transform(it) }
  return result
}

/** Copies each value of this source, transformed, into the target while the lifetime lasts. */
fun <T, R> ISource<T>.flowInto(lifetime: Lifetime, target: IProperty<R>, transform: (T) -> R) = advise(lifetime) { target.value = transform(it) }

enum class AddRemove { Add, Remove }

/** True while the property has the value true. */
val IOptPropertyView<Boolean>.hasTrueValue: Boolean get() = valueOrNull == true

val <T : Any> IOptPropertyView<T>.hasValue: Boolean get() = valueOrNull != null

/** A property that follows this one through the transform, with no value while this has none. */
fun <T : Any, R : Any> IOptPropertyView<T>.map(transform: (T) -> R): IOptPropertyView<R> {
  val result = OptProperty<R>()
  advise(Lifetime.Eternal) { result.set(transform(it)) }
  return result
}

/** True while either property is true. */
fun IPropertyView<Boolean>.or(other: IPropertyView<Boolean>): IPropertyView<Boolean> {
  val first = this
  val result = Property(first.value || other.value)
  first.change.advise(Lifetime.Eternal) { result.set(it || other.value) }
  other.change.advise(Lifetime.Eternal) { result.set(first.value || it) }
  return result
}

/** True while either property is true; it has a value once either has one. */
fun IOptPropertyView<Boolean>.or(other: IOptPropertyView<Boolean>): IOptPropertyView<Boolean> {
  val first = this
  val result = OptProperty<Boolean>()
  val update = { _: Boolean -> result.set(first.valueOrNull == true || other.valueOrNull == true) }
  first.advise(Lifetime.Eternal, update)
  other.advise(Lifetime.Eternal, update)
  return result
}

/** Calls the action each time the value turns false (at once when it is false), with a lifetime that ends when it turns true. */
fun IPropertyView<Boolean>.whenFalse(lifetime: Lifetime, action: (Lifetime) -> Unit) = view(lifetime) { valueLifetime, value ->
  if (!value) action(valueLifetime)
}

/** A set whose changes are told to its listeners. */
class ViewableSet<T : Any>(private val backing: MutableSet<T> = LinkedHashSet()) : AbstractMutableSet<T>() {
  /** Each element added (true) or removed (false). */
  val change = Signal<Pair<Boolean, T>>()

  override val size: Int get() = backing.size

  override fun add(element: T): Boolean = backing.add(element).also { if (it) change.fire(true to element) }

  override fun iterator(): MutableIterator<T> = object : MutableIterator<T> {
    private val delegate = backing.toList().iterator()
    private var current: T? = null
    override fun hasNext() = delegate.hasNext()
    override fun next() = delegate.next().also { current = it }
    override fun remove() {
      current?.let { this@ViewableSet.remove(it) }
    }
  }

  override fun remove(element: T): Boolean = backing.remove(element).also { if (it) change.fire(false to element) }
}

/** True while the set has elements. */
fun <T : Any> ViewableSet<T>.createIsNotEmpty(lifetime: Lifetime): IPropertyView<Boolean> {
  val result = Property(isNotEmpty())
  change.advise(lifetime) { result.value = isNotEmpty() }
  return result
}
