// Stand-in for the protocol library's viewable list: views get each element with its index and a
// lifetime that ends when the element is removed or replaced.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.util.concurrent.CopyOnWriteArrayList

interface IViewableList<T : Any> {
  sealed class Event<T> {
    class Add<T>(val index: Int, val newValue: T) : Event<T>()
    class Remove<T>(val index: Int, val oldValue: T) : Event<T>()
  }

  /** Each addition and removal, as it happens. */
  val change: ISource<Event<T>>
}

class ViewableList<T : Any>(private val storage: MutableList<T> = mutableListOf()) : AbstractMutableList<T>(), IViewableList<T> {
  override val change = Signal<IViewableList.Event<T>>()
  private val views = CopyOnWriteArrayList<Pair<Lifetime, (Lifetime, Int, T) -> Unit>>()
  private val lifetimes: MutableList<MutableList<LifetimeDefinition>> = storage.mapTo(mutableListOf()) { mutableListOf() }

  override val size: Int get() = storage.size

  override fun get(index: Int): T = storage[index]

  override fun add(index: Int, element: T) {
    storage.add(index, element)
    lifetimes.add(index, mutableListOf())
    views.forEach { (lifetime, handler) -> openView(lifetime, handler, index, element) }
    change.fire(IViewableList.Event.Add(index, element))
  }

  override fun removeAt(index: Int): T {
    val element = storage.removeAt(index)
    lifetimes.removeAt(index).asReversed().forEach { it.terminate() }
    change.fire(IViewableList.Event.Remove(index, element))
    return element
  }

  override fun set(index: Int, element: T): T {
    val old = removeAt(index)
    add(index, element)
    return old
  }

  fun view(lifetime: Lifetime, handler: (Lifetime, Int, T) -> Unit) {
    val view = lifetime to handler
    if (!lifetime.onTerminationIfAlive { views.remove(view) }) return
    views.add(view)
    storage.toList().forEachIndexed { index, element -> openView(lifetime, handler, index, element) }
  }

  private fun openView(lifetime: Lifetime, handler: (Lifetime, Int, T) -> Unit, index: Int, element: T) {
    val elementLifetime = lifetime.createNested()
    lifetimes[index].add(elementLifetime)
    handler(elementLifetime, index, element)
  }
}
