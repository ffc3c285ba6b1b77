// Stand-in for the protocol library's viewable list: views get each element, its index and a lifetime that ends with it.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.util.concurrent.CopyOnWriteArrayList

interface IViewableList<T : Any> : ISource<IViewableList.Event<T>> {
  sealed class Event<T> {
    class Add<T>(val index: Int, val newValue: T) : Event<T>()
    class Remove<T>(val index: Int, val oldValue: T) : Event<T>()
    class Update<T>(val index: Int, val oldValue: T, val newValue: T) : Event<T>()

    /** The element the event puts at its index; null for a removal. */
    val newValueOpt: T? get() = when (this) {
      is Add -> newValue
      is Update -> newValue
      is Remove -> null
    }
  }

  /** Each addition and removal, as it happens. */
  val change: ISource<Event<T>>
}

interface IMutableViewableList<T : Any> : IViewableList<T>, MutableList<T>

class ViewableList<T : Any>(private val storage: MutableList<T> = mutableListOf()) : AbstractMutableList<T>(), IMutableViewableList<T> {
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

  /**
   * This set removes the old element and adds the new one, so views see a Remove then an Add and
   * no Update is ever fired; the rd library's set fires one Update instead.
   */
  override fun set(index: Int, element: T): T {
    val old = removeAt(index)
    add(index, element)
    return old
  }

  /** Calls the handler with an addition for each element there now, then with each change. */
  override fun advise(lifetime: Lifetime, handler: (IViewableList.Event<T>) -> Unit) {
    if (!lifetime.isAlive) return
    change.advise(lifetime, handler)
    storage.toList().forEachIndexed { index, element -> handler(IViewableList.Event.Add(index, element)) }
  }

  /** Calls the handler for each element there and added (Add), and each removed (Remove), while the lifetime lasts. */
  fun adviseAddRemove(lifetime: Lifetime, handler: (AddRemove, Int, T) -> Unit) = advise(lifetime) { event ->
    when (event) {
      is IViewableList.Event.Add -> handler(AddRemove.Add, event.index, event.newValue)
      is IViewableList.Event.Remove -> handler(AddRemove.Remove, event.index, event.oldValue)
      is IViewableList.Event.Update -> {
        handler(AddRemove.Remove, event.index, event.oldValue)
        handler(AddRemove.Add, event.index, event.newValue)
      }
    }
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

/** Keeps the target list the transformed copy of this list while the lifetime lasts. */
fun <T : Any, R : Any> ViewableList<T>.flowInto(lifetime: Lifetime, target: MutableList<in R>, transform: (T) -> R) = advise(lifetime) { event ->
  when (event) {
    is IViewableList.Event.Add -> target.add(event.index, transform(event.newValue))
    is IViewableList.Event.Remove -> target.removeAt(event.index)
    is IViewableList.Event.Update -> target[event.index] = transform(event.newValue)
  }
}
