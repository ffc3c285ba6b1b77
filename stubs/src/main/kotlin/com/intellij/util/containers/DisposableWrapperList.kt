// Stand-in for the host platform's list whose elements leave it when their disposables are disposed.
package com.intellij.util.containers

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.util.concurrent.CopyOnWriteArrayList

class DisposableWrapperList<E> : Iterable<E> {
  private val elements = CopyOnWriteArrayList<E>()

  /** Adds the element until the disposable is disposed. */
  fun add(element: E, parentDisposable: Disposable): Boolean {
    elements.add(element)
    Disposer.register(parentDisposable) { elements.remove(element) }
    return true
  }

  override fun iterator(): Iterator<E> = elements.iterator()
}
