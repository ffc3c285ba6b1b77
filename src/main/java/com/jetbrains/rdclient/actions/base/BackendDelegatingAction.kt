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

/**
 * Routes an action to the frontend, the backend or both, wrapping the frontend action registered
 * under frontendActionId when one exists.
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
    // When the patch engine is enabled, updates always run on the background thread; otherwise the
    // frontend action's choice is used, defaulting to background.
    return if (isPatchEngineEnabled) ActionUpdateThread.BGT else frontendAction?.actionUpdateThread ?: ActionUpdateThread.BGT
  }

  override fun update(e: AnActionEvent) {
    val frontendActionId = frontendActionId
    val dataContext = e.dataContext
    val presentation = e.presentation
    val place = e.place
    val backendPossiblyInvolved = frontendUpdate(frontendActionId, dataContext, presentation, place, e.inputEvent)

    val executionStrategy = getStrategy(frontendActionId, dataContext)
    // If the backend may handle the action and the strategy leaves the frontend out, the frontend
    // action is not updated at all.
    if (backendPossiblyInvolved && !executionStrategy.isFrontendInvolved) return
    // The frontend action is updated only when it may take part and, in dumb mode, is dumb aware
    val isDumb = e.project?.let { DumbService.isDumb(it) } ?: false
    // Without a frontend action the comparison is null, not false, so this does not return.
    if (isDumb && frontendAction?.isDumbAware == false) return
    frontendAction?.update(e)
    if (e.presentation.isEnabled) return
  }

  final override fun actionPerformed(e: AnActionEvent) = performBackendDelegatingAction(this, e, featureId, this::beforeDelegatingToBackend)

  override fun frontendUpdate(
    frontendActionId: String,
    dataContext: DataContext,
    presentation: Presentation?,
    place: String,
    inputEvent: InputEvent?
  ): Boolean {
    // A customization matching the data context and action id overrides the default frontend
    // update; otherwise the interface default applies.
    return findCustomization(dataContext, frontendActionId)
             ?.frontendUpdate(frontendActionId, dataContext, presentation, place, inputEvent)
           ?: super<IBackendDelegatingActionOverride>.frontendUpdate(frontendActionId, dataContext, presentation, place, inputEvent)
  }

  /**
   * Ctrl+mouse data comes only from a frontend action that supports it; otherwise there is none.
   */
  override fun getCtrlMouseData(editor: Editor, file: PsiFile, offset: Int): CtrlMouseData? =
    (frontendAction as? CtrlMouseAction)?.getCtrlMouseData(editor, file, offset)

  override fun getSynonyms(): List<Supplier<String>> = frontendAction?.synonyms ?: super.getSynonyms()

  override fun shouldBeIgnored(): Boolean {
    return isIgnoredByHints
  }

  /**
   * Stored under FRONTEND_UPDATE_RESULT, it records the strategy chosen during update and whether
   * the backend and the frontend take part.
   */
  data class FrontendUpdateResult(
    val strategy: ActionCallStrategy,
    val backendInvolved: Boolean,
    val callFrontend: Boolean
  )

  companion object {
    val logger = Logger.getInstance(BackendDelegatingAction::class.java)

    val featureIds = mapOf(
      "ImplementMethods" to "codeassists.overrideimplement",
      "OverrideMethods" to "codeassists.overrideimplement",
      "IntroduceVariable" to "refactoring.introduceVariable",
      "ContextHelp" to "rider.context.help",
    )
    val EP_NAME: ExtensionPointName<BackendSpecificActionBean> = ExtensionPointName.create("com.intellij.rdclient.actionCustomization")

    val predefinedStrategyKey: Key<ActionCallStrategy> = Key.create("PredefinedCallStrategy")

    val FRONTEND_UPDATE_RESULT: Key<FrontendUpdateResult> = Key.create("FRONTEND_UPDATE_RESULT")

    fun getStrategy(backendActionDelegating: IBackendDelegatingActionOverride, frontendActionId: String, dataContext: DataContext): ActionCallStrategy {
      // An action whose remote behavior is FrontendOtherwiseBackend always goes frontend first,
      // whatever any predefined strategy or customization says.
      if (backendActionDelegating.frontendAction?.let { ActionRemoteBehaviorSpecification.getActionBehavior(it) } == ActionRemoteBehavior.FrontendOtherwiseBackend)
        return ActionCallStrategy.FrontendFirst

      return getStrategy(frontendActionId, dataContext)
    }

    /**
     * Precedence: a strategy preset in the data context under predefinedStrategyKey, then a
     * matching customization, then the global ActionCallPolicy.
     */
    fun getStrategy(frontendActionId: String, dataContext: DataContext): ActionCallStrategy {
      var strategy = DataManager.getInstance().loadFromDataContext(dataContext, predefinedStrategyKey)
      if (strategy == null) {
        strategy = findCustomization(dataContext, frontendActionId)?.getActionCallStrategy(dataContext, frontendActionId)
          ?: ActionCallPolicy.getInstance().getActionCallStrategy(dataContext, frontendActionId)
      }
      return strategy
    }
  }
}
