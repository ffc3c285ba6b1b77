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

/** A disposable that is disposed when the lifetime ends. */
fun Lifetime.createNestedDisposable(debugName: String = "lifetimeToDisposable"): Disposable {
  val disposable = Disposer.newDisposable(debugName)
  onTermination { Disposer.dispose(disposable) }
  return disposable
}
