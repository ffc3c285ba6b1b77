// Stand-in for the host platform's flow helpers.
package com.intellij.platform.util.coroutines.flow

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicReference

/** Emits the latest value at most once per [timeMs]: the first at once, later ones when the time is up. */
fun <T> Flow<T>.throttle(timeMs: Long): Flow<T> = channelFlow {
  val latest = AtomicReference<Any?>(NONE)
  var waiting = false
  collect { value ->
    latest.set(value)
    if (!waiting) {
      waiting = true
      launch {
        while (true) {
          @Suppress("UNCHECKED_CAST")
          val next = latest.getAndSet(NONE)
          if (next === NONE) break
          send(next as T)
          delay(timeMs)
        }
        waiting = false
      }
    }
  }
}

private val NONE = Any()
