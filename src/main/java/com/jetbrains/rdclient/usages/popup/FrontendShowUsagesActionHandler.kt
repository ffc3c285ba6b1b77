/*
 * Connects the platform's show-usages popup to a find-usages session held in an rd protocol model:
 * the popup asks this handler for a usage view, a searcher and actions, and the handler reads the
 * session's reactive state or fires its signals. Incoming usage DTOs become Usage objects and go
 * to the popup's processor until the session reports completion or the lifetime ends. A bound
 * session receives find and settings requests, and otherwise IDE actions run. The handler stays
 * valid only while the lifetime lives and the session is not marked handled on the backend, which
 * also cancels the open popup.
 */
package com.jetbrains.rdclient.usages.popup

import com.intellij.find.actions.ShowUsagesActionHandler
import com.intellij.find.actions.ShowUsagesParameters
import com.intellij.ide.DataManager
import com.intellij.internal.statistic.eventLog.events.EventPair
import com.intellij.lang.Language
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.ex.ActionManagerEx
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.components.service
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.util.withUiContext
import com.intellij.platform.util.coroutines.childScope
import com.intellij.psi.search.SearchScope
import com.intellij.ui.popup.AbstractPopup
import com.intellij.usageView.UsageInfo
import com.intellij.usages.Usage
import com.intellij.usages.UsageSearchPresentation
import com.intellij.usages.UsageSearcher
import com.intellij.util.Processor
import com.jetbrains.rd.ide.model.FindUsagesModel
import com.jetbrains.rd.ide.model.RdShowUsagesSession
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.reactive.fire
import com.jetbrains.rd.util.reactive.whenTrue
import com.jetbrains.rd.util.threading.coroutines.adviseSuspend
import com.jetbrains.rdclient.usages.FrontendUsageViewImplPopupFactoryCoroutineScopeHolder
import com.jetbrains.rdclient.usages.createUsage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.milliseconds

@Suppress("UnstableApiUsage")
class FrontendShowUsagesActionHandler(
  private val lifetime: Lifetime,
  private val project: Project,
  private val model: FindUsagesModel,
  private val session: RdShowUsagesSession,
  private var scope: SearchScope,
  private val maximalScope: SearchScope
) : ShowUsagesActionHandler {

  /**
   * Set only by beforeClose, so it stays null while the popup is open.
   */
  var closeReason: String? = null

  override fun isValid(): Boolean {
    // An unset handledOnBackend yields a null valueOrNull, which counts as not handled and keeps
    // the handler valid.
    return lifetime.isAlive &&
           session.handledOnBackend.valueOrNull != true
  }

  override fun createUsageView(project: Project): FrontendUsageViewPopup {
    // Each usage view gets its own child of the project-level holder's scope, so cancelling one
    // view leaves the shared parent scope running.
    val coroutineScopeHolder = project.service<FrontendUsageViewImplPopupFactoryCoroutineScopeHolder>()
    return FrontendUsageViewPopup(
      project,
      coroutineScopeHolder.coroutineScope.childScope(name = "UsageViewImpl"),
      session
    )
  }

  override fun getPresentation(): UsageSearchPresentation {
    return object : UsageSearchPresentation {
      override fun getSearchTargetString(): String {
        return FrontendShowUsagesCustomizer.getInstance().getTitle(session)
      }

      override fun getOptionsString(): String {
        return ""
      }
    }
  }

  override fun createUsageSearcher(): UsageSearcher {
    return object : UsageSearcher {
      override fun generate(processor: Processor<in Usage>) {
        runBlockingCancellable {
          var finished = false

          withUiContext {
            // Both subscriptions share this one-at-a-time dispatcher, so usage batches and the
            // completion flag are never handled concurrently.
            val dispatcher = Dispatchers.Default.limitedParallelism(1)
            session.usages.items.adviseSuspend(lifetime, dispatcher) {
              // Events without a new value are skipped.
              val newValueOpt = it.newValueOpt ?: return@adviseSuspend
              newValueOpt.map { dto ->
                createUsage(dto, session.usages, project)
              }.forEach { u -> processor.process(u) }
            }
            session.isSearchComplete.adviseSuspend(lifetime, dispatcher) {
              // A false value leaves the flag as it is, so once completion is seen it is never
              // undone for the polling loop.
              if (it) {
                finished = true
              }
            }
          }

          // Looks ugly, but we have to run blocking until we finish search process on the client side
          while (!finished && lifetime.isAlive) {
            // generate returns once the session reports completion or the lifetime ends. This polls every 50
            // ms, and cancelling the calling job ends the wait through delay.
            delay(50.milliseconds)
          }
        }
      }
    }
  }

  override fun findUsages() {
    // Unbound sessions fall back to the IDE action registered under the given id.
    if (session.isBound)
      session.runFindUsages.fire()
    else
      executeAction("FindUsages")
  }

  override fun showDialog(): ShowUsagesActionHandler? {
    if (session.isBound)
      session.runFindUsagesSettings.fire()
    else
      executeAction("ShowSettingsAndFindUsages")
    // Always returns null, so the popup gets no replacement handler from this call.
    return null
  }

  private fun executeAction(actionId: String) {
    val actionManager = ActionManagerEx.getInstanceEx()
    // An unregistered action id turns the call into a silent no-op.
    val action = actionManager.getAction(actionId) ?: return
    val dataContextFromFocus = DataManager.getInstance().dataContextFromFocusAsync
    // The action runs only after the focused component's data context resolves, so executeAction
    // returns before the action is performed.
    dataContextFromFocus.onSuccess { dataContext ->
      val actionEvent = AnActionEvent.createFromAnAction(action, null, "", dataContext)
      ActionUtil.performAction(action, actionEvent)
    }
  }

  override fun moreUsages(parameters: ShowUsagesParameters): ShowUsagesParameters? {
    // Only signals the session; the null result hands no new parameters back to the popup.
    session.showMoreUsages.fire()
    return null
  }

  override fun withScope(searchScope: SearchScope): ShowUsagesActionHandler? {
    // When the customizer handles scope locally, the new handler shares lifetime, session and
    // maximal scope and differs only in the selected scope; otherwise just the scope's display
    // name is sent to the session.
    if (FrontendShowUsagesCustomizer.getInstance().changeScopeOnFrontend()) {
      return FrontendShowUsagesActionHandler(lifetime, project, model, session, searchScope, maximalScope)
    }

    session.changeScope.fire(searchScope.displayName)
    return null
  }

  override fun getSelectedScope(): SearchScope {
    return scope
  }

  override fun getMaximalScope(): SearchScope {
    return maximalScope
  }

  override fun getTargetLanguage(): Language? = null

  override fun getTargetClass(): Class<*> {
    return FrontendShowUsagesActionHandler::class.java
  }

  override fun getEventData(): MutableList<EventPair<*>> {
    return mutableListOf()
  }

  override fun afterOpen(popup: AbstractPopup) {
    // Runs each time handledOnBackend becomes true while the lifetime lives, closing the popup at
    // the same moment isValid turns false.
    session.handledOnBackend.whenTrue(lifetime) {
      popup.cancel()
    }
  }

  override fun beforeClose(reason: String?) {
    closeReason = reason
  }

  override fun navigateToSingleUsageImmediately(): Boolean {
    return session.navigateToSingleUsageImmediately
  }

  override fun buildFinishEventData(selectedUsage: UsageInfo?): MutableList<EventPair<*>> {
    return mutableListOf()
  }

  override fun enableMaximalScopeSearch(parameters: ShowUsagesParameters): Runnable {
    // The proposal is signalled at once, while the returned Runnable fires the model-wide reset
    // only when the caller runs it.
    session.maximalScopeProposed.fire()
    return Runnable {
      model.resetMaximalScopeContext.fire()
    }
  }
}
