// Stand-in for the host platform's progress indicators: what a running task reports its progress to.
package com.intellij.openapi.progress

interface ProgressIndicator {
  /**
   * EmptyProgressIndicator keeps this false and is never cancelled, unlike the platform's.
   */
  val isCanceled: Boolean get() = false

  fun checkCanceled() {
    if (isCanceled) throw ProcessCanceledException()
  }
}

/** An indicator that shows nothing. */
class EmptyProgressIndicator : ProgressIndicator

/** A task that runs with a progress indicator: a modal one blocks the UI while it runs. */
abstract class Task(val project: com.intellij.openapi.project.Project?, val title: String) {
  abstract fun run(indicator: ProgressIndicator)

  abstract class Modal(project: com.intellij.openapi.project.Project?, title: String, val canBeCancelled: Boolean) : Task(project, title)
}
