// Stand-in for the host platform's disposer: a child is disposed, children first, when its parent is.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable
import java.util.Collections
import java.util.IdentityHashMap

object Disposer {
  private val children = IdentityHashMap<Disposable, MutableList<Disposable>>()
  private val disposed = Collections.newSetFromMap(IdentityHashMap<Disposable, Boolean>())

  fun newDisposable(name: String = "newDisposable"): Disposable = object : Disposable {
    override fun dispose() {}
    override fun toString() = name
  }

  /** A new disposable, disposed with the parent. */
  fun newDisposable(parent: Disposable, name: String = "newDisposable"): Disposable = newDisposable(name).also { register(parent, it) }

  fun register(parent: Disposable, child: Disposable) = synchronized(this) {
    // A child registered to a parent that is already disposed is disposed at once in this stub;
    // the platform throws instead.
    if (parent in disposed) dispose(child)
    else children.getOrPut(parent) { mutableListOf() }.add(child)
  }

  fun isDisposed(disposable: Disposable): Boolean = synchronized(this) { disposable in disposed }

  fun dispose(disposable: Disposable) {
    val toDispose = synchronized(this) {
      if (!disposed.add(disposable)) return
      children.values.forEach { it.remove(disposable) }
      children.remove(disposable).orEmpty()
    }
    toDispose.asReversed().forEach { dispose(it) }
    disposable.dispose()
  }
}
