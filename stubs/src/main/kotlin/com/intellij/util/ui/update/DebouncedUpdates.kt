// Stand-in for the host platform's debounced updates: requests queued within the delay of each
// other run once, with the latest request, when the delay has passed without a new one.
package com.intellij.util.ui.update

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.time.Duration

class UpdateQueue<T> internal constructor(private val scope: CoroutineScope, private val delay: Duration, private val action: suspend (T) -> Unit) {
  private var pending: Job? = null

  @Synchronized
  fun queue(request: T) {
    pending?.cancel()
    pending = scope.launch {
      delay(delay)
      action(request)
    }
  }
}

class DebouncedUpdates private constructor(private val scope: CoroutineScope, private val delay: Duration) {
  fun <T> runLatest(action: suspend (T) -> Unit): UpdateQueue<T> = UpdateQueue(scope, delay, action)

  companion object {
    fun forScope(scope: CoroutineScope, name: String, delay: Duration): DebouncedUpdates = DebouncedUpdates(scope, delay)
  }
}
