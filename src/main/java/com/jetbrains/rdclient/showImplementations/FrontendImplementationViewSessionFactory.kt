/*
 * Creates implementation sessions whose search runs on the backend, blocking in a modal progress
 * until the first results arrive. Both entry points build an ImplementationViewSessionModel that
 * carries the id of the active lookup's completion item, if any. Data-context calls also add the
 * data context and a popup item id. addSessionOnBackend then publishes the model as the backend's
 * current session and waits. Each session takes the next of the shared sequential lifetimes, so
 * creating a new session ends the previous one's lifetime.
 */
package com.jetbrains.rdclient.showImplementations

import com.intellij.codeInsight.CodeInsightBundle
import com.intellij.codeInsight.hint.ImplementationViewSession
import com.intellij.codeInsight.hint.ImplementationViewSessionFactory
import com.intellij.codeInsight.lookup.LookupManager
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolder
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.application
import com.jetbrains.rd.actions.RdDataContextManager
import com.jetbrains.rd.ide.model.ImplementationViewSessionModel
import com.jetbrains.rd.ide.model.showImplementationsModel
import com.jetbrains.rd.platform.util.getLifetime
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.lifetime.SequentialLifetimes
import com.jetbrains.rd.util.lifetime.defineIntersection
import com.jetbrains.rd.util.reactive.hasValue
import com.jetbrains.rd.util.threading.SpinWait
import com.jetbrains.rd.util.time.infiniteDuration
import com.jetbrains.rdclient.completion.tryGetProtocolItem
import com.jetbrains.rdclient.protocol.IPermittedModalities
import com.jetbrains.rdclient.services.IdeBackend

class FrontendImplementationViewSessionFactory : ImplementationViewSessionFactory {
  companion object {
    @JvmStatic
    val POPUP_ITEM_KEY = Key.create<Int>("POPUP_ITEM")

    /**
     * Shared by all sessions, because next() ends the previously issued lifetime before handing
     * out a new one.
     */
    val lifetimes = SequentialLifetimes(Lifetime.Eternal)
  }

  override fun createSession(dataContext: DataContext, project: Project, isSearchDeep: Boolean, alwaysIncludeSelf: Boolean): ImplementationViewSession? {
    val backend = IdeBackend.getInstance(project)
    val modelDataContext = RdDataContextManager.createDataContextModel(dataContext)
    val rdCompletionItem = tryGetProtocolItem(LookupManager.getInstance(project).activeLookup?.currentItem)
    val completionId = rdCompletionItem?.completionItem?.id
    val popupId = (dataContext as? UserDataHolder)?.let{ POPUP_ITEM_KEY.get(it) }
    val sessionModel = ImplementationViewSessionModel(modelDataContext, completionId, popupId)
    // The session lifetime also ends when the project's lifetime ends, whichever comes first.
    val lifetime = defineIntersection(lifetimes.next(), project.getLifetime())
    val session = FrontendImplementationViewSession(project, backend, sessionModel, CommonDataKeys.VIRTUAL_FILE.getData(dataContext), CommonDataKeys.EDITOR.getData(dataContext), lifetime)
    return addSessionOnBackend(backend, project, session, sessionModel, lifetime)
  }

  override fun createSessionForLookupElement(
    project: Project,
    editor: Editor?,
    file: VirtualFile?,
    lookupItemObject: Any?,
    isSearchDeep: Boolean,
    alwaysIncludeSelf: Boolean
  ): ImplementationViewSession? {
    // Without an editor no session is created.
    editor ?: return null

    val backend = IdeBackend.getInstance(project)

    val rdCompletionItem = tryGetProtocolItem(LookupManager.getInstance(project).activeLookup?.currentItem)
    val completionId = rdCompletionItem?.completionItem?.id
    // There is no data context or popup id here, so only the lookup's completion item identifies
    // the target.
    val sessionModel = ImplementationViewSessionModel(null, completionId, null)
    val lifetime = defineIntersection(lifetimes.next(), project.getLifetime())
    val session = FrontendImplementationViewSession(project, backend, sessionModel, file, editor, lifetime)
    return addSessionOnBackend(backend, project, session, sessionModel, lifetime)
  }

  private fun addSessionOnBackend(
      backend: IdeBackend,
      project: Project,
      session: FrontendImplementationViewSession,
      sessionModel: ImplementationViewSessionModel,
      lifetime: LifetimeDefinition
  ): ImplementationViewSession? {
    // Sessions are only published from the event dispatch thread. Elsewhere the new lifetime is
    // ended and null is returned.
    if (!application.isDispatchThread) {
      lifetime.terminate()
      return null
    }

    // This replaces any previous session on the backend. The wait below compares against this
    // value to notice being replaced.
    backend.solution.showImplementationsModel.session.set(sessionModel)

    val progressManager = ProgressManager.getInstance()
    val result = progressManager.runProcessWithProgressSynchronously(
        {
          // Queued on the dispatch thread so the protocol can be pumped under the progress
          // dialog's modality, letting backend updates arrive during the wait.
          application.invokeLater { IPermittedModalities.getInstance().allowPumpProtocolUnderCurrentModality() }
          // Wait for the first results, the end of the search, cancellation or a replaced session
          SpinWait.spinUntil(lifetime, infiniteDuration) {
            // Waiting continues only while all four conditions hold: not cancelled, this model
            // still current, no elements yet, and searchDone unset. For example, one arriving
            // element ends the wait even though the search goes on.
            !(!progressManager.progressIndicator.isCanceled &&
                backend.solution.showImplementationsModel.session.value == sessionModel &&
                session.getImplementationElements().isEmpty() &&
                !sessionModel.searchDone.hasValue)
          }
        },
        CodeInsightBundle.message("searching.for.implementations"),
        true, project)

    // A false result means the progress was cancelled. The backend session is then cleared and the
    // lifetime ended.
    if (!result) {
      backend.solution.showImplementationsModel.session.set(null)
      lifetime.terminate()
      return null
    }

    return session
  }

}
