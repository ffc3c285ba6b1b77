// Stand-in for the host platform's bridge between disposables and protocol lifetimes.
package com.intellij.openapi.rd

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import com.jetbrains.rd.util.lifetime.Lifetime

/** A lifetime that ends when the disposable is disposed. */
fun Disposable.createLifetime(): Lifetime {
  val definition = Lifetime.Eternal.createNested()
  Disposer.register(this) { definition.terminate() }
  return definition
}

/** A lifetime that ends when the disposable is disposed. */
fun Disposable.defineNestedLifetime(): com.jetbrains.rd.util.lifetime.LifetimeDefinition =
  Lifetime.Eternal.createNested().also { definition -> Disposer.register(this) { definition.terminate() } }

/** A disposable that is disposed when the lifetime ends. */
fun Lifetime.createNestedDisposable(debugName: String = "lifetimeToDisposable"): Disposable {
  val disposable = Disposer.newDisposable(debugName)
  onTermination { Disposer.dispose(disposable) }
  return disposable
}

/** A property that follows this one through the transform while the lifetime lasts, changing on the UI thread. */
fun <T, R> com.jetbrains.rd.util.reactive.IPropertyView<T>.mapIntoUiProperty(lifetime: Lifetime, transform: (T) -> R): com.jetbrains.rd.util.reactive.IPropertyView<R> {
  val result = com.jetbrains.rd.util.reactive.Property(transform(value))
  change.advise(lifetime) { value -> com.intellij.util.ui.UIUtil.invokeLaterIfNeeded { result.value = transform(value) } }
  return result
}
