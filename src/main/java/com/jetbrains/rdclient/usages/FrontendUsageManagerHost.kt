/*
 * Connects the backend find-usages model to the frontend UI. When a FindUsagesModel extension is
 * created, the listener binds this project service to it. Each new session then either starts a
 * show-usages coroutine on the EDT or, for find-usages sessions without a goto key, opens a usage
 * view once enough usages arrive. subscribeUsageViewForSession copies added and removed usage
 * batches into a view, finishes the search when the backend reports completion, and removes the
 * session from the model when the view is disposed. Highlight events separately paint read and
 * write ranges in an editor or fall back to the platform highlighter.
 */
package com.jetbrains.rdclient.usages

import com.intellij.codeInsight.highlighting.HighlightUsagesHandler
import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.EDT
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiDocumentManager
import com.intellij.usageView.UsageViewBundle
import com.intellij.usages.Usage
import com.intellij.usages.UsageView
import com.intellij.usages.UsageViewManager
import com.intellij.usages.UsageViewPresentation
import com.intellij.usages.impl.UsageViewEx
import com.intellij.usages.impl.UsageViewImpl
import com.intellij.util.concurrency.EdtExecutorService
import com.jetbrains.rd.framework.impl.RdTask
import com.jetbrains.rd.ide.model.FindUsagesModel
import com.jetbrains.rd.ide.model.RdAddPerformOperationActionRequest
import com.jetbrains.rd.ide.model.RdFindUsagesSession
import com.jetbrains.rd.ide.model.RdHighlights
import com.jetbrains.rd.ide.model.RdShowUsagesSession
import com.jetbrains.rd.ide.model.RdUsageBase
import com.jetbrains.rd.ide.model.RdUsageKind
import com.jetbrains.rd.ide.model.RdUsageTarget
import com.jetbrains.rd.ide.model.RdUsagesSession
import com.jetbrains.rd.ide.model.findUsagesHost
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.protocol.SolutionExtListener
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.reactive.IViewableList
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rdclient.editors.toEditorOrNull
import com.jetbrains.rdclient.services.IdeBackend
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.jetbrains.annotations.VisibleForTesting

@Service(Service.Level.PROJECT)
class FrontendUsageManagerHost(val project: Project, private val scope: CoroutineScope) : LifetimedService() {
  /**
   * Fires with the usage view each time a session's completion flag turns true.
   */
  @Deprecated("Do not expose rd signals as API")
  @VisibleForTesting
  val usageViewIsReady = Signal<UsageView>()

  private fun bindWithModel(lifetime: Lifetime, model: FindUsagesModel) {
    val backend = IdeBackend.getInstance(project)
    // Each session gets its own lifetime lf, which ends when the session leaves the list; i is its
    // index, which is later used to remove it.
    model.sessions.view(lifetime) { lf: Lifetime, i, session: RdUsagesSession ->
      logger.info("Viewing new find usages session \"${session.title}\"")
      // Show-usages sessions run in the service scope on the EDT, keeping the current client id,
      // with the session lifetime and index passed to the closure.
      when (session) {
        is RdShowUsagesSession -> scope.launch(Dispatchers.EDT + ClientId.coroutineContext(),
          block = FrontendUsageManagerHostBindWithModelClosure1x1(lf, session, this@FrontendUsageManagerHost, model, i))
        else -> {
          session as RdFindUsagesSession
          // Sessions with a goto key are not shown here; attachGotoResultsSessionToView binds them
          // to a view created elsewhere.
          if (session.gotoSessionKey != null) return@view
          var toolWindowShown = false
          // With immediate single-usage navigation the view waits for a second usage. For example,
          // batches of one then one give itemsSoFar 1, which is below 2, so it returns; the next
          // batch gives 2 and the view opens. A search with exactly one result therefore never
          // opens a tool window here.
          val requiredItems = if (session.navigateToSingleUsageImmediately) 2 else 1
          var itemsSoFar = 0
          // This subscription only decides when to open the view; once toolWindowShown is set it
          // ignores all later events.
          session.usages.items.advise(lf) { event ->
            if (!toolWindowShown && (event.newValueOpt?.size ?: 0) != 0) {
              itemsSoFar += (event.newValueOpt?.size ?: 0)
              if (itemsSoFar < requiredItems) return@advise
              toolWindowShown = true
              // Pending document edits are committed before the view is built.
              PsiDocumentManager.getInstance(project).commitAllDocuments()
              // The view starts with no usages; subscribeUsageViewForSession fills it from the
              // session's list.
              val usageView = UsageViewManager.getInstance(project).showUsages(createUsageTargets(session),
              emptyArray<Usage>(),
              UsageViewPresentation().apply {
                tabName = session.title
                tabText = session.title
                toolwindowTitle = session.title
                isShowCancelButton = session.isShowCancelButton
                isOpenInNewTab = true
                isUsageTypeFilteringAvailable = true
                targetsNodeText = session.targets.title
              }) as UsageViewEx
              subscribeUsageViewForSession(backend, session, lf, usageView, i) {}
            }
          }
        }
      }
    }
    // Each highlight event sorts its occurrences into read and write ranges; kinds other than
    // read, write and target are dropped.
    model.highlights.advise(lifetime) { usages: RdHighlights ->
      val readUsages = mutableListOf<TextRange>()
      val writeUsages = mutableListOf<TextRange>()
      usages.occurrences.forEach { usage ->
        val range = TextRange(usage.start, usage.end)
        when (usage.kind) {
          RdUsageKind.ReadUsage -> readUsages.add(range)
          RdUsageKind.WriteUsage -> writeUsages.add(range)
          // Target ranges go into the write list, so they are painted like writes.
          RdUsageKind.Target -> writeUsages.add(range)
          else -> {}
        }
      }
      // The event is ignored when its text control id does not resolve to an editor.
      val editor = usages.textControlId.toEditorOrNull() ?: return@advise
      val file = PsiDocumentManager.getInstance(project).getPsiFile(editor.document)!!
      // With no ranges, the word at the caret is selected, and the platform handler runs only if
      // that selection produced text.
      if (readUsages.isEmpty() && writeUsages.isEmpty()) {
        editor.selectionModel.selectWordAtCaret(false)
        if (editor.selectionModel.selectedText != null) {
          HighlightUsagesHandler.invoke(project, editor, file)
        }
      } else {
        FrontendHighlightUsagesHandler(readUsages, writeUsages, editor, file).highlightUsages()
      }
    }
  }

  /**
   * Watches the model's sessions under a lifetime nested in the service lifetime, binding any find
   * session whose goto key equals index to the given view. When a bound session's lifetime ends,
   * the nested lifetime is terminated, which stops the watch.
   */
  fun attachGotoResultsSessionToView(index: Int, usageView: UsageView, onViewReadyCallback: (() -> Unit)?) {
    val attachLifetimeDef = serviceLifetime.createNested()
    val backend = IdeBackend.getInstance(project)
    backend.solution.findUsagesHost.sessions.view(attachLifetimeDef.lifetime) { lt, idx, session ->
      if (session is RdFindUsagesSession && session.gotoSessionKey != null && session.gotoSessionKey == index) {
        subscribeUsageViewForSession(backend, session, lt, usageView as UsageViewEx, idx, onViewReadyCallback)
        lt.onTermination {
          attachLifetimeDef.terminate()
        }
      }
    }
  }

  private fun subscribeUsageViewForSession(
    backend: IdeBackend,
    session: RdFindUsagesSession,
    lf: Lifetime,
    usageView: UsageViewEx,
    i: Int,
    onCompleteCallback: (() -> Unit)?,
  ) {
    // Maps each added batch list to its converted usages, so that removing a batch drops exactly
    // the usages it added to the view.
    val usageMap = HashMap<Any, List<Usage>>()

    session.usages.items.advise(lf) { event: IViewableList.Event<List<RdUsageBase>> ->
      when (event) {
        is IViewableList.Event.Add -> {
          if (logger.isTraceEnabled)
            logger.trace("Adding ${event.newValue.size} new usages")
          val convertedUsages = event.newValue.map { createUsage(it, session.usages, project) }
          usageMap[event.newValue] = convertedUsages
          usageView.appendUsagesInBulk(convertedUsages)
          // The callback runs after every non-empty batch, not only the first one.
          if (event.newValue.isNotEmpty() && onCompleteCallback != null) {
            onCompleteCallback()
          }
        }
        is IViewableList.Event.Remove -> {
          if (logger.isTraceEnabled)
            logger.trace("Removing ${event.oldValue.size} usages")
          val o = usageMap.remove(event.oldValue)
          // Throws if the removed batch was never recorded by an Add event.
          usageView.removeUsagesBulk(o!!)
        }
        is IViewableList.Event.Update -> Unit
      }
    }

    session.isSearchComplete.advise(lf) { complete: Boolean ->
      if (complete) {
        // Only UsageViewImpl gets the modal wait and the delayed flag reset; other views go
        // straight to logging and firing the signal.
        if (usageView is UsageViewImpl) {
          // Let the queued usage view updates finish before the search is marked as finished
          waitForBackgroundUpdates(project, usageView)

          // Clear the in-progress flag a little later
          EdtExecutorService.getScheduledExecutorInstance().schedule({
                                                                       // The view may be closed within the 100 ms delay, so
                                                                       // a disposed view is left alone.
                                                                       if (!usageView.isDisposed()) {
                                                                         usageView.setSearchInProgress(false)
                                                                       }
                                                                     }, 100, TimeUnit.MILLISECONDS)
        }

        if (logger.isTraceEnabled)
          logger.trace("Find usages search is now complete, total ${usageView.usagesCount} usages on completion")

        usageViewIsReady.fire(usageView)
      }
    }

    // Registers an operation in the view and returns a task that completes with Unit when the user
    // runs it, provided the request lifetime is still alive; otherwise the task stays unset.
    session.addPerformOperationAction.set { lifetime, request: RdAddPerformOperationActionRequest ->
      val task = RdTask<Unit>()
      usageView.addPerformOperationAction(
        { if (lifetime.isAlive) task.set(Unit) },
        request.commandName,
        request.cannotMakeString,
        request.shortDescription,
        request.checkReadOnlyStatus)
      task
    }

    // Closing the view removes session i from the model, which ends lf and with it every
    // subscription above.
    Disposer.register(usageView) {
      backend.solution.findUsagesHost.sessions.remove(i)
    }

    // Only FrontendUsageViewImpl receives the session itself.
    if (usageView is FrontendUsageViewImpl) {
      usageView.setSession(session)
    }
  }

  /**
   * Builds one frontend target per backend target, identified by its index within the session.
   */
  private fun createUsageTargets(session: RdFindUsagesSession): Array<FrontendUsageTarget> {
    return session.usageTargets.map { createUsageTarget(it, session) }.toTypedArray()
  }

  private fun createUsageTarget(model: RdUsageTarget, session: RdFindUsagesSession): FrontendUsageTarget {
    return FrontendUsageTarget(project, model.index, session)
  }

  /**
   * Binds the service to each FindUsagesModel for the lifetime the extension is given.
   */
  class MyFindUsagesModelListener : SolutionExtListener<FindUsagesModel> {
    override fun extensionCreated(lifetime: Lifetime, session: ClientProjectSession, model: FindUsagesModel) {
      getInstance(session.project).bindWithModel(lifetime, model)
    }
  }

  companion object {
    private val logger = Logger.getInstance(FrontendUsageManagerHost::class.java)
    fun getInstance(project: Project): FrontendUsageManagerHost = project.service<FrontendUsageManagerHost>()

    @Deprecated("Make more reliable API instead")
    @VisibleForTesting
    fun waitForBackgroundUpdates(project: Project, usageView: UsageViewEx) {
      // Runs a non-cancellable modal task that blocks until queued view updates finish, then marks
      // the search as finished.
      ProgressManager.getInstance().run(object : Task.Modal(project, UsageViewBundle.message("progress.title.waiting.for.usages"), false) {
        override fun run(indicator: ProgressIndicator) {
          usageView.waitForUpdateRequestsCompletion()
          usageView.searchFinished()
        }
      })
    }
  }
}
