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

  /** Calls the handler with the failure, if it fails. */
  fun onError(handler: (Throwable) -> Unit): Promise<T>

  /** Calls the handler once the promise ends: with the value, or null when it failed. */
  fun onProcessed(handler: (T?) -> Unit): Promise<T>

  /** The promise that the function gives for the value; a failure passes on. */
  fun <R> thenAsync(done: (T) -> Promise<R>): Promise<R>
}

open class AsyncPromise<T> : Promise<T> {
  private val future = CompletableFuture<T>()

  override fun onSuccess(handler: (T) -> Unit): Promise<T> = apply { future.thenAccept(handler) }

  fun setResult(result: T?) {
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

  override fun onError(handler: (Throwable) -> Unit): Promise<T> = apply { future.exceptionally { handler(it); null } }

  override fun onProcessed(handler: (T?) -> Unit): Promise<T> = apply { future.whenComplete { value, _ -> handler(value) } }

  override fun <R> thenAsync(done: (T) -> Promise<R>): Promise<R> {
    val next = AsyncPromise<R>()
    future.whenComplete { value, error ->
      if (error != null) next.setError(error)
      else runCatching { done(value) }.fold({ it.onSuccess(next::setResult).onError(next::setError) }, next::setError)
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

  /** A promise that has failed: it was cancelled. */
  @JvmStatic
  fun <T> cancelledPromise(): Promise<T> = AsyncPromise<T>().also { it.setError(java.util.concurrent.CancellationException()) }
}
