/*
 * Suspending function object that builds a LuxClientService from the captured lifetime, session
 * and model and publishes it through LuxClientService.maybeInstanceFlow.
 */
package com.jetbrains.thinclient.lux

import com.intellij.openapi.application.writeIntentReadAction
import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.ide.model.LuxModel
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.CoroutineScope

internal class LuxClientServiceListenerExtensionCreatedClosure(
  private val lifetime: Lifetime,
  private val session: ClientAppSession,
  private val model: LuxModel,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // The new instance is stored while holding the write-intent read lock.
    writeIntentReadAction {
      LuxClientService
        .maybeInstanceFlow
        .value = LuxClientService(lifetime, session, model)
    }
  }
}
