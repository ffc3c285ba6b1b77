// Stand-in for the host platform's thread context: a coroutine context that code run on this thread
// sees (and the updates it starts run in).
package com.intellij.concurrency

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

private val threadContext = ThreadLocal<CoroutineContext>()

fun currentThreadContext(): CoroutineContext = threadContext.get() ?: EmptyCoroutineContext

/** Runs the action with the context installed on this thread (in place of the current one when asked), then restores it. */
fun <T> installThreadContext(context: CoroutineContext, replace: Boolean, action: () -> T): T {
  val previous = threadContext.get()
  threadContext.set(if (replace || previous == null) context else previous + context)
  try {
    return action()
  }
  finally {
    threadContext.set(previous)
  }
}
