package com.jetbrains.rdserver.cef

import kotlinx.coroutines.CompletableDeferred
import org.cef.callback.CefCallback

/**
 * Turns a resource handler's go-on or give-up into a value a coroutine can await: true once the
 * handler goes on, false once it gives up; only the first of the two counts.
 */
internal class CompletableCefCallback : CefCallback {
  private val deferred = CompletableDeferred<Boolean>()

  override fun Continue() {
    // complete() ignores every call after the first, so a cancel after Continue leaves the answer
    // true.
    deferred.complete(true)
  }

  override fun cancel() {
    deferred.complete(false)
  }

  suspend fun await(): Boolean = deferred.await()
}
