// Stand-in for the host platform's derived observable properties: a property whose value is mapped
// from another's, following its changes.
package com.intellij.openapi.observable.util

import com.intellij.openapi.observable.properties.ObservableMutableProperty
import com.intellij.openapi.observable.properties.ObservableProperty

fun <T, R> ObservableProperty<T>.transform(map: (T) -> R): ObservableProperty<R> = object : ObservableProperty<R> {
  override fun get(): R = map(this@transform.get())
  override fun afterChange(listener: (R) -> Unit) = this@transform.afterChange { listener(map(it)) }
}

/** Setting the mapped property sets the original to the backward-mapped value. */
fun <T, R> ObservableMutableProperty<T>.transform(map: (T) -> R, backwardMap: (R) -> T): ObservableMutableProperty<R> =
  object : ObservableMutableProperty<R> {
    override fun get(): R = map(this@transform.get())
    override fun set(value: R) = this@transform.set(backwardMap(value))
    override fun afterChange(listener: (R) -> Unit) = this@transform.afterChange { listener(map(it)) }
  }
