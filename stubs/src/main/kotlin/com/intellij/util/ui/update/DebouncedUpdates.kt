// Stand-in for the host platform's debounced updates: requests queued within the delay of each
// other run once, when the delay has passed without a new one (or since the first, when the timer is
// not restarted): with the latest request, or with all of them in the order queued.
package com.intellij.util.ui.update

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.time.Duration

class UpdateQueue<T> internal constructor(private val scope: CoroutineScope, private val delay: Duration, private val restartTimer: Boolean,
                                           private val action: suspend (List<T>) -> Unit) {
  private var pending: Job? = null
  private val batch = ArrayList<T>()

  @Synchronized
  fun queue(request: T) {
    batch.add(request)
    // Without restarting, a request joins the run already waiting.
    if (!restartTimer && pending?.isActive == true) return
    pending?.cancel()
    pending = scope.launch {
      delay(delay)
      action(take())
    }
  }

  @Synchronized
  private fun take(): List<T> = batch.toList().also { batch.clear() }
}

class DebouncedUpdates private constructor(private val scope: CoroutineScope, private val delay: Duration, private val context: CoroutineContext,
                                            private val restartTimer: Boolean = true) {
  /** The requests run in the context (a dispatcher, say). */
  fun withContext(context: CoroutineContext): DebouncedUpdates = DebouncedUpdates(scope, delay, this.context + context, restartTimer)

  /** Whether each new request starts the delay again (else the run waiting takes it). */
  fun restartTimerOnAdd(restart: Boolean): DebouncedUpdates = DebouncedUpdates(scope, delay, context, restart)

  /** The requests run under the modality of the component; headless, no modal dialog holds them back. */
  fun withComponentModality(component: java.awt.Component): DebouncedUpdates = this

  fun <T> runLatest(action: suspend (T) -> Unit): UpdateQueue<T> = UpdateQueue(scope + context, delay, restartTimer) { action(it.last()) }

  fun <T> runBatched(action: suspend (List<T>) -> Unit): UpdateQueue<T> = UpdateQueue(scope + context, delay, restartTimer, action)

  companion object {
    fun forScope(scope: CoroutineScope, name: String, delay: Duration): DebouncedUpdates = DebouncedUpdates(scope, delay, EmptyCoroutineContext)
  }
}
