// Stand-in for the host platform's cancellation helpers.
package com.intellij.openapi.progress

import com.intellij.openapi.progress.impl.pumpEventsForHierarchy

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

/** Runs the suspending action and waits for it; cancelling the calling progress would cancel it (headless, none does). */
fun <T> runBlockingCancellable(action: suspend kotlinx.coroutines.CoroutineScope.() -> T): T = kotlinx.coroutines.runBlocking(block = action)

/**
 * checkCanceled ignores even a cancelled indicator of the thread here, unlike the platform's,
 * which then throws ProcessCanceledException.
 */
object ProgressManager {
  /** Throws when the running task was cancelled; nothing runs as a cancellable task here. */
  @JvmStatic
  fun checkCanceled() {}

  @JvmStatic
  fun getInstance(): ProgressManager = this

  fun <T, E : Throwable> computeInNonCancelableSection(computable: ThrowableComputable<T, E>): T = computable.compute()

  private val indicators = ThreadLocal<ProgressIndicator>()

  /** The indicator of the task this thread runs; an empty one outside tasks. */
  val progressIndicator: ProgressIndicator get() = indicators.get() ?: EmptyProgressIndicator()

  /** Runs the task here, with its own indicator (headless, no dialog is shown). */
  fun run(task: Task) = withIndicator(EmptyProgressIndicator()) { task.run(it) }

  /**
   * Runs the process on a pooled thread under a modal progress (headless, no dialog): the UI thread keeps
   * dispatching its events meanwhile. False when the user cancelled it (headless, nobody does).
   */
  fun runProcessWithProgressSynchronously(process: Runnable, title: String, canBeCanceled: Boolean, project: com.intellij.openapi.project.Project?): Boolean {
    val indicator = EmptyProgressIndicator()
    val failure = java.util.concurrent.atomic.AtomicReference<Throwable>()
    val done = java.util.concurrent.atomic.AtomicBoolean()
    com.intellij.openapi.application.ApplicationManager.getApplication().executeOnPooledThread {
      try {
        withIndicator(indicator) { process.run() }
      }
      catch (e: Throwable) {
        failure.set(e)
      }
      finally {
        done.set(true)
      }
    }
    com.intellij.ide.IdeEventQueue.getInstance().pumpEventsForHierarchy { done.get() }
    failure.get()?.let { throw it }
    return !indicator.isCanceled
  }

  private fun <T> withIndicator(indicator: ProgressIndicator, action: (ProgressIndicator) -> T): T {
    val previous = indicators.get()
    indicators.set(indicator)
    try {
      return action(indicator)
    }
    finally {
      if (previous == null) indicators.remove() else indicators.set(previous)
    }
  }
}
