// Stand-in for the host platform's debounced updates: requests queued within the delay of each
// other run once, when the delay has passed without a new one: with the latest request, or with all
// of them in the order queued.
package com.intellij.util.ui.update

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.time.Duration

class UpdateQueue<T> internal constructor(private val scope: CoroutineScope, private val delay: Duration, private val action: suspend (List<T>) -> Unit) {
  private var pending: Job? = null
  private val batch = ArrayList<T>()

  @Synchronized
  fun queue(request: T) {
    batch.add(request)
    pending?.cancel()
    pending = scope.launch {
      delay(delay)
      action(take())
    }
  }

  @Synchronized
  private fun take(): List<T> = batch.toList().also { batch.clear() }
}

class DebouncedUpdates private constructor(private val scope: CoroutineScope, private val delay: Duration, private val context: CoroutineContext) {
  /** The requests run in the context (a dispatcher, say). */
  fun withContext(context: CoroutineContext): DebouncedUpdates = DebouncedUpdates(scope, delay, this.context + context)

  /** The requests run under the modality of the component; headless, no modal dialog holds them back. */
  fun withComponentModality(component: java.awt.Component): DebouncedUpdates = this

  /** Each new request starts the delay again (the queue here always does). */
  fun restartTimerOnAdd(restart: Boolean): DebouncedUpdates = this

  fun <T> runLatest(action: suspend (T) -> Unit): UpdateQueue<T> = UpdateQueue(scope + context, delay) { action(it.last()) }

  fun <T> runBatched(action: suspend (List<T>) -> Unit): UpdateQueue<T> = UpdateQueue(scope + context, delay, action)

  companion object {
    fun forScope(scope: CoroutineScope, name: String, delay: Duration): DebouncedUpdates = DebouncedUpdates(scope, delay, EmptyCoroutineContext)
  }
}
