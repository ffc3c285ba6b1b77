// Stand-in for the host platform's modal progress bound to lifetimes: headless, no dialog is shown;
// the task runs in the caller's coroutine until it ends or the lifetime does, and the title goes to
// the log.
package com.intellij.openapi.rd.util

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.job

/** Runs the task under a modal progress and answers its result; it is cancelled when the lifetime ends. */
suspend fun <T> withModalProgressContext(
  title: String,
  canBeCancelled: Boolean,
  isIndeterminate: Boolean,
  project: Project?,
  lifetime: Lifetime = Lifetime.Eternal,
  action: suspend CoroutineScope.() -> T,
): T {
  // canBeCancelled and isIndeterminate go unused in this stub; the platform sets its progress
  // dialog's cancel button and bar by them.
  Logger.getInstance("#withModalProgressContext").info("$title (project: ${project?.name})")
  return coroutineScope {
    val job = coroutineContext.job
    var done = false
    val nested = lifetime.createNested()
    nested.onTermination { if (!done) job.cancel() }
    try {
      action()
    }
    finally {
      done = true
      nested.terminate()
    }
  }
}

/** Runs the task under a modal progress of this lifetime and returns when it ends. */
suspend fun Lifetime.launchUnderModalProgress(
  title: String,
  canBeCancelled: Boolean,
  isIndeterminate: Boolean,
  project: Project?,
  action: suspend CoroutineScope.() -> Unit,
) = withModalProgressContext(title, canBeCancelled, isIndeterminate, project, this, action)
