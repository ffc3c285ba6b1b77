/*
 * Serves as the block launched for each solution entry in viewSolutions, carrying that entry, its
 * lifetime and its task id into the session's handleNewSolution.
 */
package com.jetbrains.thinclient.connection

import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.threading.coroutines.lifetimedCoroutineScope
import kotlinx.coroutines.CoroutineScope

import java.util.UUID

internal class ThinClientRdProjectViewSessionViewSolutionsClosure2x1x1x2(private val solutionLifetime: Lifetime, private val session: ThinClientRdProjectViewSession, private val solutionEntry: Map.Entry<Int, Solution>, private val taskId: UUID?) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // Handle the solution in a scope bound to the solution's lifetime
    solutionLifetime.lifetimedCoroutineScope {
      // Ending solutionLifetime, for example by removing the entry from the model, cancels this
      // call.
      session.handleNewSolution(solutionEntry.key, solutionEntry.value, taskId!!)
    }
  }
}
