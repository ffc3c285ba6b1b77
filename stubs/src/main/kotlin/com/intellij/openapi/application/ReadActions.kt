// Stand-in for the host platform's read actions: the stand-in has no read-write lock of its own,
// so a read action runs its block at once on the calling thread.
package com.intellij.openapi.application

fun <T> runReadAction(action: () -> T): T = action()

fun <T> runReadActionBlocking(action: () -> T): T = action()

suspend fun <T> readActionUndispatched(action: () -> T): T = action()

/** Runs the action with read access to the model; one process, so it just runs. */
suspend fun <T> readAction(action: () -> T): T = action()

object ReadAction {
  @JvmStatic
  fun <T, E : Throwable> computeBlocking(computable: com.intellij.openapi.progress.ThrowableComputable<T, E>): T = computable.compute()
}
