/*
 * Wraps one dispatcher call as a suspend lambda over a CoroutineScope for a coroutine builder; the
 * scope is never used.
 */
package com.jetbrains.thinclient.connection

import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import kotlinx.coroutines.CoroutineScope

/**
 * Allows running background threads while loading project
 * via [ThinClientRdProjectViewSession.dispatcher]
 */
internal class ThinClientRdProjectViewSessionHandleNewSolutionClosure2x1x1(
  private val session: ThinClientRdProjectViewSession,
  private val projectLoadLifetimeDef: LifetimeDefinition,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // This is the same lifetime that the open-project task terminates after remote opening
    // finishes.
    session.dispatcher.allowAllBackgroundThreadsAndSuppressPumping(projectLoadLifetimeDef)
  }
}
