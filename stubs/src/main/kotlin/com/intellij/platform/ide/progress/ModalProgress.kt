// Stand-in for the host platform's modal progress: headless, no dialog is shown; the task runs in
// the caller's coroutine, and the title goes to the log.
package com.intellij.platform.ide.progress

import com.intellij.openapi.diagnostic.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import java.awt.Component

/** What the modal progress would block: a component's window, or the window guessed from focus. */
class ModalTaskOwner private constructor(val component: Component?) {
  companion object {
    @JvmStatic
    fun component(component: Component) = ModalTaskOwner(component)

    @JvmStatic
    fun guess() = ModalTaskOwner(null)
  }
}

class TaskCancellation private constructor(val isCancellable: Boolean) {
  companion object {
    @JvmStatic
    fun nonCancellable() = TaskCancellation(false)
  }
}

suspend fun <T> withModalProgress(owner: ModalTaskOwner, title: String, cancellation: TaskCancellation, action: suspend CoroutineScope.() -> T): T {
  Logger.getInstance("#withModalProgress").info("$title (owner: ${owner.component}, cancellable: ${cancellation.isCancellable})")
  return coroutineScope(action)
}

/** Runs the task under a modal progress of the project, waiting on this thread until it ends. */
fun <T> runWithModalProgressBlocking(project: com.intellij.openapi.project.Project, title: String, action: suspend CoroutineScope.() -> T): T {
  Logger.getInstance("#runWithModalProgressBlocking").info("$title (project: ${project.name})")
  // Plain runBlocking on this thread, with no modal loop: the platform's version keeps dispatching
  // UI events while it waits.
  return kotlinx.coroutines.runBlocking(block = action)
}
