// Stand-in for the host platform's promises: a value given later once, with the handlers that wait
// for it.
package org.jetbrains.concurrency

import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit

interface Promise<T> {
  /** Calls the handler with the value once there is one. */
  fun onSuccess(handler: (T) -> Unit): Promise<T>

  /** A promise of what the function makes of the value; a failure passes on. */
  fun <R> then(done: (T) -> R?): Promise<R>

  /** Waits up to the timeout for the value; a failure is thrown, and so is a timeout (TimeoutException). */
  fun blockingGet(timeout: Int, timeUnit: TimeUnit = TimeUnit.MILLISECONDS): T?
}

open class AsyncPromise<T> : Promise<T> {
  private val future = CompletableFuture<T>()

  override fun onSuccess(handler: (T) -> Unit): Promise<T> = apply { future.thenAccept(handler) }

  fun setResult(result: T) {
    future.complete(result)
  }

  fun setError(error: Throwable) {
    future.completeExceptionally(error)
  }

  override fun <R> then(done: (T) -> R?): Promise<R> {
    val next = AsyncPromise<R>()
    future.whenComplete { value, error ->
      if (error != null) next.setError(error)
      else runCatching { done(value) }.fold({ @Suppress("UNCHECKED_CAST") next.setResult(it as R) }, next::setError)
    }
    return next
  }

  override fun blockingGet(timeout: Int, timeUnit: TimeUnit): T? = try {
    future.get(timeout.toLong(), timeUnit)
  }
  catch (e: ExecutionException) {
    throw e.cause ?: e
  }
}

object Promises {
  @JvmStatic
  fun <T> resolvedPromise(value: T): Promise<T> = AsyncPromise<T>().also { it.setResult(value) }
}
