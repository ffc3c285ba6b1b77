/*
 * Coroutine body that registers a batch of backend action models on the host. It notifies the
 * topic before registration, loads the unstubbed frontend action for each model that has an id,
 * registers every model while holding `host.lock`, and then notifies after registration. Whatever
 * the outcome, it completes the host's initial-registration job with it and announces completion
 * on the EDT.
 */
package com.jetbrains.rdclient.actions.cwm

import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.jetbrains.rd.ide.model.ActionModelWithId
import com.jetbrains.rd.ide.model.ActionRegistrationModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.completeWith
import kotlinx.coroutines.withContext

internal class FrontendActionsRegistrationHostBindModelClosure1x1(
  private val host: FrontendActionsRegistrationHost,
  private val registrationModels: List<ActionRegistrationModel>,
) : suspend CoroutineScope.() -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // Any exception is captured, so the job completes exceptionally rather than staying open, and
    // `initialRegistrationDone` still fires.
    runCatching {
      host.deps.registrationTopic.beforeActionRegistration(registrationModels)

      /*
      * Order is important here.
      * Actions are unstubbed before their models get registered.
      * */
      registrationModels.forEach { model ->
        if (model is ActionModelWithId) {
          // Backend ids are translated first, because the registrar is looked up by frontend id.
          val frontendActionId = host.deps.backend.getFrontendActionId(model.actionId)
          host.deps.actionRegistrar.getUnstubbedAction(frontendActionId)
        }
      }

      // The whole batch is registered in a single hold of the lock.
      synchronized(host.lock) {
        registrationModels.forEach { host.registerModel(it, true) }
      }

      host.deps.registrationTopic.afterActionRegistration(registrationModels)
    }.let { result ->
      host.initialRegistrationDoneJob.completeWith(result)
      // `ModalityState.any()` lets the notification run even while a modal dialog is open.
      withContext(Dispatchers.EDT + ModalityState.any().asContextElement()) {
        host.deps.registrationTopic.initialRegistrationDone(registrationModels)
      }
    }
  }
}
