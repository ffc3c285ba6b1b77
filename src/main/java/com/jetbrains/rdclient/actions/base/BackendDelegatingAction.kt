/*
 * Routes an IDE action either to a local frontend implementation or to a backend. During update, a
 * frontend check decides whether the backend may take part. A call strategy then picks which side
 * runs; it comes from the data context, an extension-point customization or the global policy. On
 * perform, performBackendDelegatingAction reuses a FrontendUpdateResult from the presentation's
 * client properties when one is present, and otherwise recomputes the strategy and backend
 * involvement. It then dispatches through executeWithCallStrategy to executeFrontend or
 * executeBackend. findCustomization is the shared lookup used by update, strategy selection and
 * backend execution.
 */
package com.jetbrains.rdclient.actions.base

import com.intellij.codeInsight.hint.HintManagerImpl
import com.intellij.codeInsight.navigation.CtrlMouseAction
import com.intellij.codeInsight.navigation.CtrlMouseData
import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.OverridingAction
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehavior
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehaviorSpecification
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.util.Key
import com.intellij.psi.PsiFile
import com.jetbrains.rd.actions.AccessRequirements
import com.jetbrains.rdclient.actions.ActionCallPolicy
import com.jetbrains.rdclient.actions.ActionCallStrategy
import com.jetbrains.rdclient.patches.isPatchEngineEnabled
import java.awt.event.InputEvent
import java.util.function.Supplier
import com.intellij.featureStatistics.FeatureUsageTracker
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.jetbrains.rdclient.actions.base.BackendDelegatingAction.Companion.FRONTEND_UPDATE_RESULT
import com.jetbrains.rdclient.actions.base.BackendDelegatingAction.Companion.logger
import com.jetbrains.rdclient.actions.base.BackendDelegatingAction.Companion.predefinedStrategyKey
import com.jetbrains.rdclient.actions.base.BackendDelegatingAction.FrontendUpdateResult
import com.jetbrains.rdclient.client.frontendAppSession
import com.jetbrains.rdclient.permissions.FrontendPermissionHost
import com.jetbrains.rdclient.services.AppLevelIdeBackend
import com.jetbrains.rdclient.services.IdeBackend
import com.jetbrains.rdclient.util.idea.getFileTypeByName

/**
 * Wraps a possibly null frontendAction; dumbAware and isIgnoredByHints are returned unchanged by
 * isDumbAware and shouldBeIgnored.
 */
open class BackendDelegatingAction(
  override val frontendActionId: String,
  override val frontendAction: AnAction?,
  private val featureId: String? = null,
  requirements: AccessRequirements? = null,
  private val dumbAware: Boolean,
  private val isIgnoredByHints: Boolean
) : BackendAction(frontendActionId, requirements), IBackendDelegatingActionOverride, OverridingAction, CtrlMouseAction, HintManagerImpl.ActionToIgnore {
  override fun isDumbAware(): Boolean = dumbAware

  override fun getActionUpdateThread(): ActionUpdateThread {
    // With the patch engine enabled, updates run on the background thread; otherwise the frontend
    // action's choice is used, falling back to BGT when there is no frontend action.
    return if (isPatchEngineEnabled) ActionUpdateThread.BGT else frontendAction?.getActionUpdateThread() ?: ActionUpdateThread.BGT
  }

  override fun update(e: AnActionEvent) {
    val frontendActionId = frontendActionId
    val dataContext = e.dataContext
    val presentation = e.presentation
    val place = e.place
    // frontendUpdate may change the presentation itself; its result says whether the backend may
    // take part in this action.
    val backendPossiblyInvolved = frontendUpdate(frontendActionId, dataContext, presentation, place, e.inputEvent)

    val executionStrategy = getStrategy(this, frontendActionId, dataContext)
    // When the backend may be involved and the strategy reports no frontend involvement, the
    // frontend action's update is skipped so it cannot overwrite the presentation.
    if (backendPossiblyInvolved && !executionStrategy.isFrontendInvolved) return
    // The frontend action is updated only when it may take part and, in dumb mode, is dumb aware
    val isDumb = e.project?.let { DumbService.isDumb(it) } ?: false
    // A null frontendAction makes this comparison null rather than false, so the check passes and
    // the safe call below does nothing.
    if (isDumb && frontendAction?.isDumbAware() == false) return
    frontendAction?.update(e)
    if (e.presentation.isEnabled) return
  }

  /**
   * Final, so subclasses hook in only through beforeDelegatingToBackend, which runs just before
   * backend execution.
   */
  final override fun actionPerformed(e: AnActionEvent) = performBackendDelegatingAction(e, featureId, this::beforeDelegatingToBackend)

  override fun frontendUpdate(
    frontendActionId: String,
    dataContext: DataContext,
    presentation: Presentation?,
    place: String,
    inputEvent: InputEvent?
  ): Boolean {
    // A matching customization replaces the interface's default frontendUpdate; the default is
    // used only when findCustomization returns null.
    return findCustomization(dataContext, frontendActionId)
             ?.frontendUpdate(frontendActionId, dataContext, presentation, place, inputEvent)
           ?: super<IBackendDelegatingActionOverride>.frontendUpdate(frontendActionId, dataContext, presentation, place, inputEvent)
  }

  /**
   * Returns data only when the frontend action itself implements CtrlMouseAction; otherwise null.
   */
  override fun getCtrlMouseData(editor: Editor, file: PsiFile, offset: Int): CtrlMouseData? =
    (frontendAction as? CtrlMouseAction)?.getCtrlMouseData(editor, file, offset)

  override fun getSynonyms(): List<Supplier<String>> = frontendAction?.getSynonyms() ?: super.getSynonyms()

  override fun shouldBeIgnored(): Boolean {
    return isIgnoredByHints
  }

  /**
   * Update-time decision that performBackendDelegatingAction reads back from the presentation's
   * client properties under FRONTEND_UPDATE_RESULT, so perform can skip recomputing the strategy,
   * involvement and frontend enablement.
   */
  data class FrontendUpdateResult(
    val strategy: ActionCallStrategy,
    val backendInvolved: Boolean,
    val callFrontend: Boolean
  )

  companion object {
    val logger = Logger.getInstance(BackendDelegatingAction::class.java)

    /**
     * Feature-usage ids keyed by frontend action id; executeBackend consults this table only when
     * no explicit featureId is passed.
     */
    val featureIds = mapOf(
      "ImplementMethods" to "codeassists.overrideimplement",
      "OverrideMethods" to "codeassists.overrideimplement",
      "IntroduceVariable" to "refactoring.introduceVariable",
      "ContextHelp" to "rider.context.help",
    )
    /**
     * Beans registered here are scanned by findCustomization, and the first one that matches wins.
     */
    val EP_NAME: ExtensionPointName<BackendSpecificActionBean> = ExtensionPointName.create("com.intellij.rdclient.actionCustomization")

    /**
     * A strategy stored in the data context under this key takes precedence over the cached update
     * result, the customization and ActionCallPolicy.
     */
    val predefinedStrategyKey: Key<ActionCallStrategy> = Key.create("PredefinedCallStrategy")

    val FRONTEND_UPDATE_RESULT: Key<FrontendUpdateResult> = Key.create("FRONTEND_UPDATE_RESULT")

    fun getStrategy(backendActionDelegating: IBackendDelegatingActionOverride, frontendActionId: String, dataContext: DataContext): ActionCallStrategy {
      // Actions whose remote behavior is FrontendOtherwiseBackend always get FrontendFirst, before
      // the predefined key or any customization is consulted.
      if (backendActionDelegating.frontendAction?.let { ActionRemoteBehaviorSpecification.getActionBehavior(it) } == ActionRemoteBehavior.FrontendOtherwiseBackend)
        return ActionCallStrategy.FrontendFirst

      return getStrategy(frontendActionId, dataContext)
    }

    fun getStrategy(frontendActionId: String, dataContext: DataContext): ActionCallStrategy {
      // Precedence is predefined key, then the customization's strategy (which may be null), then
      // ActionCallPolicy.
      var strategy = DataManager.getInstance().loadFromDataContext(dataContext, predefinedStrategyKey)
      if (strategy == null) {
        strategy = findCustomization(dataContext, frontendActionId)?.getActionCallStrategy(dataContext, frontendActionId)
          ?: ActionCallPolicy.getInstance().getActionCallStrategy(dataContext, frontendActionId)
      }
      return strategy
    }
  }
}

fun IBackendDelegatingActionOverride.performBackendDelegatingAction(
  e: AnActionEvent,
  featureId: String? = null,
  beforeDelegatingToBackend: () -> Unit = {}
) {
  // Cast to a nullable type, so a missing property gives null and each value below is computed
  // afresh.
  val frontendUpdateResult = e.presentation
                               .getClientProperty(FRONTEND_UPDATE_RESULT) as FrontendUpdateResult?

  val strategy = DataManager.getInstance().loadFromDataContext(e.dataContext, predefinedStrategyKey) ?: run {
    // If no strategy is predefined, the cached strategy is preferred to a fresh getStrategy call.
    frontendUpdateResult?.strategy ?: BackendDelegatingAction.getStrategy(this, frontendActionId, e.dataContext)
  }

  val backendPossiblyInvolved = frontendUpdateResult?.backendInvolved ?: frontendUpdate(
    frontendActionId,
    e.dataContext,
    e.presentation,
    e.place,
    e.inputEvent
  )

  // If the backend is not involved, the strategy is ignored and the frontend action runs directly.
  if (backendPossiblyInvolved) {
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
      // This path passes only the event, so neither feature-usage tracking nor
      // beforeDelegatingToBackend runs here.
      tryExecuteBackend(e)
    }
    ActionCallStrategy.FrontendFirst -> {
      logger.debug("Trying to execute frontend action '$frontendActionId'")

      // Check whether the frontend thinks the action is enabled, or fall back to the backend
      val isFrontendEnabled = frontendAction?.let {
        // A cached callFrontend value is trusted as is; only without one is update re-run to read
        // isEnabled. For example, callFrontend=false goes straight to the backend, and a null
        // frontendAction also counts as disabled.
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
      // Speculative mode needs both a frontend action and a frontend app session; if either is
      // missing an error is logged and nothing runs, with no backend fallback.
      val action = frontendAction ?: run {
        logger.error("No frontend action $frontendActionId to be executed in speculative mode")
        return
      }

      val frontendAppSession = e.dataContext.frontendAppSession ?: run {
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
  // A null frontend action is a no-op apart from a debug log.
  if (frontendAction == null) {
    logger.debug("Trying to execute a frontend action '$frontendActionId' even though the action instance is null")
    return
  }
  @Suppress("UNCHECKED_CAST")
  val unsatisfiedPermissions = e.presentation.getClientProperty(ActionUtil.UNSATISFIED_PERMISSIONS) as List<String>?
  if (unsatisfiedPermissions != null) {
    logger.debug("Skipping execution of a frontend action '$frontendActionId' because of unsatisfied permissions: $unsatisfiedPermissions")
    FrontendPermissionHost.getInstance().notifyNotPermitted(frontendAction!!, e)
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
  // An explicit featureId wins over the featureIds table; if neither yields an id, no usage is
  // recorded.
  val actId = featureId ?: BackendDelegatingAction.featureIds[frontendActionId]
  if (actId != null) {
    FeatureUsageTracker.getInstance().triggerFeatureUsed(actId)
  }

  // Runs after usage tracking and before either the customization or the default backend call.
  beforeDelegatingToBackend()

  // The lookup is repeated at perform time, so it reflects the data context of this event.
  val addHandler = findCustomization(e.dataContext, frontendActionId)

  if (addHandler != null) {
    addHandler.executeBackend(e, frontendActionId)
  }
  else {
    backendActionPerformed(frontendActionId, e)
  }
}

/**
 * Returns null when there is no project or no IdeBackend for it. Without an editor the file type
 * is null, which passes only customizations that accept any type. A bean matches when its action
 * id and backend kind match and its action reports isAvailable.
 */
fun findCustomization(dataContext: DataContext, frontendActionId: String): BackendDelegatingActionCustomization? {
  val project = dataContext.getData(PlatformDataKeys.PROJECT)
  val backend = project?.let { IdeBackend.tryGetInstance(it) } ?: return null
  val caret = dataContext.getData(CommonDataKeys.EDITOR)
  val doc = caret?.document
  val fileType = doc?.let { getFileTypeByName(it) }
  val addHandler = BackendDelegatingAction.EP_NAME.extensions.find {
    it.actionId == frontendActionId && it.backendKind == backend.kind && it.action.isAvailable(dataContext, fileType)
  }?.action
  return addHandler
}
