/*
 * Sends action timestamp models to soft-update extensions registered by model class, and a
 * registry flag gates the whole path. A single model goes through softUpdateAndValidationJob. It
 * finds the updater for the model's runtime class and applies it. If debug logging is on and the
 * data context yields a project, it also starts background validation on the project's app
 * session. A set model is rebuilt by passing each inner model through the single-model path,
 * keeping the original order.
 */
package com.jetbrains.rdclient.actions.cwm.updater

import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.ClassExtension
import com.intellij.openapi.util.registry.Registry
import com.jetbrains.rd.ide.model.ActionTimestampModel
import com.jetbrains.rd.ide.model.ActionTimestampSetModel
import com.jetbrains.rdclient.client.frontendProjectSession

import kotlinx.coroutines.Job

import org.jetbrains.annotations.ApiStatus
import org.jetbrains.annotations.VisibleForTesting

@ApiStatus.Experimental
object FrontendActionTimestampSoftUpdaterDelegate : ClassExtension<FrontendActionTimestampSoftUpdater<*>>("com.intellij.rdclient.actionTimestampSoftUpdater") {

  private val logger = Logger.getInstance(javaClass)

  /**
   * Drops the validation job, so callers get only the updated model and never wait for validation.
   */
  fun <T : ActionTimestampModel> softUpdate(frontendId: String, dataContext: DataContext, model: T): T =
    softUpdateAndValidationJob(frontendId, dataContext, model).first

  @VisibleForTesting
  fun <T : ActionTimestampModel> softUpdateAndValidationJob(frontendId: String, dataContext: DataContext, model: T): Pair<T, Job?> {
    if (!Registry.`is`("rdclient.action.timestamp.soft.update.enabled")) {
      if (logger.isTraceEnabled) {
        logger.trace("Soft update disabled by registry key. Returning original model.")
      }
      return Pair(model, null)
    }
    // The lookup uses the model's runtime class rather than T. With no updater found, the model
    // comes back unchanged and no job is started.
    val updater = findSingle(model.javaClass)
    if (updater == null) {
      if (logger.isTraceEnabled) {
        logger.trace("Could not find extension for ${model.javaClass.simpleName}. Returned not updated model.")
      }
      return Pair(model, null)
    }

    // The cast is unchecked, because the updater was found by model's runtime class and is then
    // called with a T.
    @Suppress("UNCHECKED_CAST")
    val updatedModel = (updater as FrontendActionTimestampSoftUpdater<T>).softUpdate(frontendId, dataContext, model)

    // Background validation runs only when debug logging is enabled
    if (!logger.isDebugEnabled) return Pair(updatedModel, null)

    // A project is only needed to reach the app session for validation. Without one, the updated
    // model is still returned.
    val project = dataContext.getData(CommonDataKeys.PROJECT)
    if (project == null) {
      logger.warn("Could not find project in data context. No validation is performed")
      return Pair(updatedModel, null)
    }

    val job = FrontendActionTimestampValidator
      .getInstance()
      .validateInBackground(frontendId, updatedModel, project.frontendProjectSession.appSession)
    return Pair(updatedModel, job)
  }

  /**
   * If the flag is off, the same set instance is returned rather than a rebuilt copy.
   */
  fun softUpdate(frontendId: String, dataContext: DataContext, model: ActionTimestampSetModel): ActionTimestampSetModel {
    if (!Registry.`is`("rdclient.action.timestamp.soft.update.enabled")) {
      if (logger.isTraceEnabled) {
        logger.trace("Soft update disabled by registry key. Returning original model.")
      }
      return model
    }
    // Each element goes through the generic overload, which checks the registry flag again and
    // looks up its own updater per element.
    val softUpdatedModels = model.models.map { softUpdate(frontendId, dataContext, it) }
    return ActionTimestampSetModel(softUpdatedModels)
  }
}
