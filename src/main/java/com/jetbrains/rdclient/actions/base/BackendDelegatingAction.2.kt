package com.jetbrains.rdclient.actions.base

import com.intellij.featureStatistics.FeatureUsageTracker
import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.jetbrains.rdclient.actions.ActionCallStrategy
import com.jetbrains.rdclient.actions.base.BackendDelegatingAction.Companion.FRONTEND_UPDATE_RESULT
import com.jetbrains.rdclient.actions.base.BackendDelegatingAction.Companion.logger
import com.jetbrains.rdclient.actions.base.BackendDelegatingAction.Companion.predefinedStrategyKey
import com.jetbrains.rdclient.actions.base.BackendDelegatingAction.FrontendUpdateResult
import com.jetbrains.rdclient.client.getFrontendAppSession
import com.jetbrains.rdclient.permissions.FrontendPermissionHost
import com.jetbrains.rdclient.services.AppLevelIdeBackend
import com.jetbrains.rdclient.services.IdeBackend
import com.jetbrains.rdclient.util.idea.getFileTypeByName

/**
 * Runs the action on the frontend, on the backend, or both, depending on the resolved call
 * strategy and on whether the backend may be involved.
 */
fun IBackendDelegatingActionOverride.performBackendDelegatingAction(
  e: AnActionEvent,
  featureId: String? = null,
  beforeDelegatingToBackend: () -> Unit = {}
) {
  // A result cached on the presentation by an earlier update; when present, it spares a second
  // strategy lookup and a second frontendUpdate call.
  val frontendUpdateResult = e.presentation
                               .getClientProperty(FRONTEND_UPDATE_RESULT) as FrontendUpdateResult?

  val strategy = DataManager.getInstance().loadFromDataContext(e.dataContext, predefinedStrategyKey) ?: run {
    frontendUpdateResult?.strategy ?: BackendDelegatingAction.getStrategy(frontendActionId, e.dataContext)
  }

  // With no cached result, frontendUpdate runs here and may change the presentation before
  // execution.
  val backendPossiblyInvolved = frontendUpdateResult?.backendInvolved ?: frontendUpdate(
    frontendActionId,
    e.dataContext,
    e.presentation,
    e.place,
    e.inputEvent
  )

  if (backendPossiblyInvolved) {
    // callFrontend is null without a cached result, so FrontendFirst then runs the frontend update
    // itself.
    executeWithCallStrategy(e, strategy, frontendUpdateResult?.callFrontend, featureId, beforeDelegatingToBackend)
  }
  else {
    executeFrontend(e)
  }
}

private fun IBackendDelegatingActionOverride.executeWithCallStrategy(
  e: AnActionEvent,
  actionCallStrategy: ActionCallStrategy,
  callFrontend: Boolean?,
  featureId: String?,
  beforeDelegatingToBackend: () -> Unit
) {
  logger.debug("Executing possibly delegating action '$frontendAction' with strategy $actionCallStrategy")

  when (actionCallStrategy) {
    ActionCallStrategy.BackendOnly -> {
      executeBackend(e, featureId, beforeDelegatingToBackend)
    }
    ActionCallStrategy.BackendFirst -> {
      tryExecuteBackend(e)
    }
    ActionCallStrategy.FrontendFirst -> {
      logger.debug("Trying to execute frontend action '$frontendActionId'")

      // Check whether the frontend thinks the action is enabled, or fall back to the backend
      val isFrontendEnabled = frontendAction?.let {
        // A cached callFrontend takes precedence over a fresh update; with no frontend action the
        // check yields false and the backend runs.
        callFrontend ?: run {
          it.update(e)
          e.presentation.isEnabled
        }
      } ?: false
      if (isFrontendEnabled) {
        executeFrontend(e)
      }
      else {
        logger.debug("Update didn't succeed, falling back")
        executeBackend(e, featureId, beforeDelegatingToBackend)
      }
    }
    ActionCallStrategy.FrontendSpeculativeWithBackendCheck -> {
      // Speculative mode needs both a frontend action and an app session; a missing one is logged
      // as an error and nothing runs.
      val action = frontendAction ?: run {
        logger.error("No frontend action $frontendActionId to be executed in speculative mode")
        return
      }

      val frontendAppSession = getFrontendAppSession(e.dataContext) ?: run {
        logger.error("No frontendAppSession")
        return
      }

      FrontendActionsFacade.getInstance(frontendAppSession).executeSpeculative(frontendActionId, action, e)
    }
    ActionCallStrategy.FrontendOnly -> executeFrontend(e)
  }
}

private fun IBackendDelegatingActionOverride.tryExecuteBackend(e: AnActionEvent) {
  logger.debug("Try execute action on backend '$frontendActionId'")
  executeBackendFirst(frontendActionId, e)
}

private fun IBackendDelegatingActionOverride.executeFrontend(e: AnActionEvent) {
  if (frontendAction == null) {
    logger.debug("Trying to execute a frontend action '$frontendActionId' even though the action instance is null")
    return
  }
  // Any non-null list, even an empty one, blocks execution and shows the not-permitted notice
  // instead.
  @Suppress("UNCHECKED_CAST")
  val unsatisfiedPermissions = e.presentation.getClientProperty(ActionUtil.UNSATISFIED_PERMISSIONS) as List<String>?
  if (unsatisfiedPermissions != null) {
    logger.debug("Skipping execution of a frontend action '$frontendActionId' because of unsatisfied permissions: $unsatisfiedPermissions")
    FrontendPermissionHost.instance.notifyNotPermitted(frontendAction!!, e)
    return
  }

  logger.debug("Executing frontend action '$frontendActionId'")
  frontendAction?.actionPerformed(e)
}

private fun IBackendDelegatingActionOverride.executeBackend(
  e: AnActionEvent,
  featureId: String?,
  beforeDelegatingToBackend: () -> Unit
) {
  logger.debug("Executing backend action '${AppLevelIdeBackend.instance.getBackendActionId(frontendActionId)}'")
  // An explicit featureId takes precedence over the id registered in featureIds; usage is recorded
  // only when one of them exists.
  val actId = featureId ?: BackendDelegatingAction.featureIds[frontendActionId]
  if (actId != null) {
    FeatureUsageTracker.getInstance().triggerFeatureUsed(actId)
  }

  // Runs after usage tracking and before the customization lookup, so it precedes both backend
  // paths.
  beforeDelegatingToBackend()

  // A matching customization replaces the default backend call.
  val addHandler = findCustomization(e.dataContext, frontendActionId)

  if (addHandler != null) {
    addHandler.executeBackend(e, frontendActionId)
  }
  else {
    backendActionPerformed(frontendActionId, e)
  }
}

/**
 * Returns null without a project or backend; the first extension matching action id, backend kind
 * and availability wins, so registration order decides between several matches.
 */
fun findCustomization(dataContext: DataContext, frontendActionId: String): BackendDelegatingActionCustomization? {
  val project = dataContext.getData(PlatformDataKeys.PROJECT)
  val backend = project?.let { IdeBackend.tryGetInstance(it) } ?: return null
  val caret = dataContext.getData(CommonDataKeys.EDITOR)
  val doc = caret?.document
  // Null when the context has no editor; availability checks then receive a null file type.
  val fileType = doc?.let { getFileTypeByName(it) }
  val addHandler = BackendDelegatingAction.EP_NAME.extensions.find {
    it.actionId == frontendActionId && it.backendKind == backend.kind && it.action.isAvailable(dataContext, fileType)
  }?.action
  return addHandler
}
