// Stand-in for the host platform's cancellation helpers.
package com.intellij.openapi.progress

fun interface ThrowableComputable<T, E : Throwable> {
  fun compute(): T
}

object Cancellation {
  /** Runs the action; headless and without progress indicators, nothing can cancel it midway. */
  @JvmStatic
  fun <T> executeInNonCancelableSection(action: () -> T): T = action()

  @JvmStatic
  fun <T, E : Throwable> executeInNonCancelableSection(computable: ThrowableComputable<T, E>): T = computable.compute()
}

/** Thrown when the work it interrupts was cancelled. */
class ProcessCanceledException : RuntimeException()

/** Runs the suspending action and waits for it; headless, no progress indicator cancels it. */
fun <T> runBlockingMaybeCancellable(action: suspend kotlinx.coroutines.CoroutineScope.() -> T): T = kotlinx.coroutines.runBlocking(block = action)
