// Stand-in for the host platform's concurrent maps with soft or weak values or weak keys: an entry
// goes once the garbage collector takes its value or its key.
package com.intellij.util.containers

import java.lang.ref.Reference
import java.lang.ref.ReferenceQueue
import java.lang.ref.SoftReference
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentMap

object CollectionFactory {
  /** The listener hears each entry whose value was collected, with the map, the key and the (gone) value. */
  @JvmStatic
  fun <K : Any, V : Any> createConcurrentSoftValueMap(
    evictionListener: ((ConcurrentMap<K, V>, K, V?) -> Unit)? = null,
  ): ConcurrentMap<K, V> = SoftValueMap(false) { map, key, value -> evictionListener?.invoke(map, key, value) }

  /** The listener hears each entry whose value was collected, with the map, the (gone) value and the key. */
  @JvmStatic
  fun <K : Any, V : Any> createConcurrentWeakValueMap(
    evictionListener: (ConcurrentMap<K, V>, V?, K?) -> Unit,
  ): ConcurrentMap<K, V> = SoftValueMap(true) { map, key, value -> evictionListener(map, value, key) }

  /** A concurrent map whose keys are compared by identity and held weakly. */
  @JvmStatic
  fun <K : Any, V : Any> createConcurrentWeakIdentityMap(): ConcurrentMap<K, V> = WeakKeyMap(identity = true)
}

object ContainerUtil {
  @JvmStatic
  fun <K : Any, V : Any> createConcurrentWeakMap(): ConcurrentMap<K, V> = WeakKeyMap()

  /** Gives each element to the processor until it answers false; true when all were processed. */
  @JvmStatic
  fun <T> process(list: List<T>, processor: com.intellij.util.Processor<in T>): Boolean = list.all { processor.process(it) }
}

/** Values held softly, or weakly when [weak]. */
private class SoftValueMap<K : Any, V : Any>(private val weak: Boolean, private val evictionListener: (ConcurrentMap<K, V>, K, V?) -> Unit) :
  AbstractMutableMap<K, V>(), ConcurrentMap<K, V> {
  private interface Value<K, V> {
    val key: K
    fun get(): V?
  }

  private class SoftValue<K, V>(override val key: K, value: V, queue: ReferenceQueue<V>) : SoftReference<V>(value, queue), Value<K, V>
  private class WeakValue<K, V>(override val key: K, value: V, queue: ReferenceQueue<V>) : WeakReference<V>(value, queue), Value<K, V>

  @Suppress("FunctionName")
  private fun Value(key: K, value: V): Value<K, V> = if (weak) WeakValue(key, value, queue) else SoftValue(key, value, queue)

  private val queue = ReferenceQueue<V>()
  private val backing = ConcurrentHashMap<K, Value<K, V>>()

  private fun expunge() {
    while (true) {
      @Suppress("UNCHECKED_CAST")
      val gone = (queue.poll() ?: return) as Value<K, V>
      if (backing.remove(gone.key, gone)) evictionListener(this, gone.key, null)
    }
  }

  /**
   * This is a fresh copy, so clear() and removals through the entries, keys or values views leave
   * the map unchanged, unlike a ConcurrentHashMap, whose views write through.
   */
  override val entries: MutableSet<MutableMap.MutableEntry<K, V>>
    get() {
      expunge()
      return backing.entries.mapNotNull { (key, value) -> value.get()?.let { Entry(key, it) } }.toMutableSet()
    }

  private inner class Entry(override val key: K, override val value: V) : MutableMap.MutableEntry<K, V> {
    override fun setValue(newValue: V): V = put(key, newValue) ?: value
  }

  override fun get(key: K): V? {
    expunge()
    return backing[key]?.get()
  }

  override fun put(key: K, value: V): V? {
    expunge()
    return backing.put(key, Value(key, value))?.get()
  }

  override fun remove(key: K): V? = backing.remove(key)?.get()

  override fun putIfAbsent(key: K, value: V): V? {
    expunge()
    while (true) {
      val existing = backing.putIfAbsent(key, Value(key, value)) ?: return null
      existing.get()?.let { return it }
      if (backing.replace(key, existing, Value(key, value))) return null
    }
  }

  override fun remove(key: K, value: V): Boolean {
    val existing = backing[key] ?: return false
    return existing.get() == value && backing.remove(key, existing)
  }

  override fun replace(key: K, oldValue: V, newValue: V): Boolean {
    val existing = backing[key] ?: return false
    return existing.get() == oldValue && backing.replace(key, existing, Value(key, newValue))
  }

  override fun replace(key: K, value: V): V? = backing.computeIfPresent(key) { _, _ -> Value(key, value) }?.let { value }
}

private class WeakKeyMap<K : Any, V : Any>(private val identity: Boolean = false) : AbstractMutableMap<K, V>(), ConcurrentMap<K, V> {
  private val queue = ReferenceQueue<K>()

  /** Equal while both keys live (or are the same object, by [identity]); a collected key equals only itself. */
  private class Key<K : Any>(key: K, queue: ReferenceQueue<K>?, private val identity: Boolean) : WeakReference<K>(key, queue) {
    private val hash = if (identity) System.identityHashCode(key) else key.hashCode()
    override fun hashCode() = hash
    override fun equals(other: Any?): Boolean {
      if (other === this) return true
      val mine = get() ?: return false
      return other is Key<*> && (if (identity) other.get() === mine else other.get() == mine)
    }
  }

  private val backing = ConcurrentHashMap<Key<K>, V>()

  private fun expunge() {
    while (true) {
      val gone = queue.poll() ?: return
      backing.keys.remove(gone as Reference<*>)
    }
  }

  private fun probe(key: K) = Key(key, null, identity)

  /**
   * As in SoftValueMap, a copy: clear() and removals through the views leave the map unchanged.
   */
  override val entries: MutableSet<MutableMap.MutableEntry<K, V>>
    get() {
      expunge()
      return backing.entries.mapNotNull { (key, value) -> key.get()?.let { java.util.AbstractMap.SimpleEntry(it, value) } }.toMutableSet()
    }

  override fun get(key: K): V? = backing[probe(key)]

  override fun put(key: K, value: V): V? {
    expunge()
    return backing.put(Key(key, queue, identity), value)
  }

  override fun remove(key: K): V? = backing.remove(probe(key))

  override fun putIfAbsent(key: K, value: V): V? {
    expunge()
    return backing.putIfAbsent(Key(key, queue, identity), value)
  }

  override fun remove(key: K, value: V): Boolean = backing.remove(probe(key), value)

  override fun replace(key: K, oldValue: V, newValue: V): Boolean = backing.replace(probe(key), oldValue, newValue)

  override fun replace(key: K, value: V): V? = backing.replace(probe(key), value)
}

/** Equality and hash of values as a collection should see them, in place of the values' own. */
interface HashingStrategy<T> {
  fun hashCode(value: T): Int
  fun equals(value1: T, value2: T): Boolean
}

/** Adds the element unless it is null. */
fun <T : Any> MutableCollection<T>.addIfNotNull(element: T?) {
  if (element != null) add(element)
}
