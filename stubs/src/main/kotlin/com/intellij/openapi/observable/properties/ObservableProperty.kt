// Stand-in for the host platform's observable properties: a value that tells listeners of changes.
package com.intellij.openapi.observable.properties

interface ObservableProperty<T> {
  fun get(): T
  fun afterChange(listener: (T) -> Unit)
}

interface ObservableMutableProperty<T> : ObservableProperty<T> {
  fun set(value: T)
}
