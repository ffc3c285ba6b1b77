/*
 * Keeps each document's highlighting state in step between the backend protocol daemon model and
 * the local IDE daemon. When a document is bound, MyListener handles each markup model it carries.
 * It mirrors backend highlighting settings into HighlightingSettingsPerFile and pushes local
 * setting changes back, using a Boxed guard so a change does not echo. It also records local
 * daemon start and finish events in an OptProperty stored per document in project user data. The
 * service itself reads and writes per-file settings, routes restarts to the local analyzer and/or
 * the backend by DaemonKind, and logs red code once for files opened for the first time.
 */
package com.jetbrains.rdclient.daemon.components

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer
import com.intellij.codeInsight.daemon.impl.HighlightInfo
import com.intellij.codeInsight.daemon.impl.analysis.FileHighlightingSetting
import com.intellij.codeInsight.daemon.impl.analysis.FileHighlightingSettingListener
import com.intellij.codeInsight.daemon.impl.analysis.HighlightingSettingsPerFile
import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.lang.injection.InjectedLanguageManager
import com.intellij.openapi.application.WriteIntentReadAction
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.fileEditor.impl.EditorHistoryManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.SingleRootFileViewProvider
import com.jetbrains.rd.ide.document.moreThan
import com.jetbrains.rd.ide.document.getMarkups
import com.jetbrains.rd.ide.document.toDebugString
import com.jetbrains.rd.ide.model.BackendDaemonStateEnum
import com.jetbrains.rd.ide.model.RdDaemonModel
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.ide.model.RdDocumentModel
import com.jetbrains.rd.ide.model.RdMarkupModel
import com.jetbrains.rd.ide.model.RdMarkupModelBase
import com.jetbrains.rd.platform.toProject
import com.jetbrains.rd.platform.daemon.fromModel
import com.jetbrains.rd.platform.daemon.toModel
import com.jetbrains.rd.platform.util.subscribe
import com.jetbrains.rd.util.Boxed
import com.jetbrains.rd.util.addUnique
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.adviseUntil
import com.jetbrains.rd.util.reactive.fire
import com.jetbrains.rd.util.reactive.map
import com.jetbrains.rd.util.reactive.or
import com.jetbrains.rdclient.client.frontendProjectSession
import com.jetbrains.rdclient.client.protocolModel
import com.jetbrains.rdclient.daemon.DaemonKind
import com.jetbrains.rdclient.daemon.FrontendDaemon
import com.jetbrains.rdclient.daemon.FrontendDaemonModel
import com.jetbrains.rdclient.daemon.FrontendMarkupSuppressor
import com.jetbrains.rdclient.daemon.FrontendMarkupSuppressorFactory
import com.jetbrains.rdclient.daemon.MarkupSuppressionKind
import com.jetbrains.rdclient.daemon.components.statistics.DaemonRedCodeLogUsageCollector
import com.jetbrains.rdclient.document.FrontendDocumentHost
import com.jetbrains.rdclient.document.FrontendDocumentHostListener
import com.jetbrains.rdclient.document.getDocumentId

class FrontendDaemonHost(private val session: ClientProjectSession) : FrontendDaemon {
  private val project: Project
    get() = session.project

  companion object {
    private val logger = Logger.getInstance(FrontendDaemonHost::class.java)
    /**
     * Per-project map from document to its frontend daemon model, kept in project user data; each
     * entry is tied to the lifetime passed to addUnique.
     */
    private val KEY = Key<MutableMap<Document, FrontendDaemonModel>>("FRONTEND_DAEMON_KEY")

    fun getInstance(project: Project): FrontendDaemonHost {
      return FrontendDaemonHost.Companion.getInstance(project.frontendProjectSession)
    }

    fun getInstance(session: ClientProjectSession): FrontendDaemonHost {
      return session.service()
    }

    fun getFrontendDaemonModel(project: Project, document: Document): FrontendDaemonModel? {
      return project.getUserData(KEY)?.get(document)
    }

    private fun putFrontendDaemonModel(lifetime: Lifetime, project: Project, document: Document,
                                       contributor: FrontendDaemonModel) {
      // The map is created lazily on the first put and stored back into the project, so later
      // lookups find the same instance.
      val map = project.getUserData(KEY) ?: mutableMapOf<Document, FrontendDaemonModel>().also {
        project.putUserData(KEY, it)
      }
      map.addUnique(lifetime, document, contributor)
    }

    fun createMarkupSuppressor(lifetime: Lifetime,
                               daemonModel: RdDaemonModel): FrontendMarkupSuppressor {
      // Deletion of markup is suppressed while either flag is true. For example, if isWorkingLocal
      // is false but the state is INVALIDATED, the provider is true and deletions are held back.
      val isLocalStageRunning = daemonModel.highlightingProgressState.map { it.isWorkingLocal }
      val isDaemonStateInvalidated = daemonModel.state.map { it == BackendDaemonStateEnum.INVALIDATED }
      val localAnalysisViewable = isLocalStageRunning.or(isDaemonStateInvalidated)

      val suppressor = FrontendMarkupSuppressorFactory.makeFirstPriorityFactorySuppressor(lifetime)
      suppressor.addSuppressionRule(lifetime, MarkupSuppressionKind.DELETION, provider = localAnalysisViewable)
      return suppressor
    }
  }

  class MyListener : FrontendDocumentHostListener {
    override fun documentBound(
      documentLifetime: Lifetime,
      session: ClientAppSession,
      documentId: RdDocumentId,
      documentModel: RdDocumentModel,
      document: Document
    ) {
      // Each (key, markup) pair gets its own lifetime lt, and every subscription below is bound to
      // it, so all of them end when that markup entry goes away.
      documentModel.getMarkups().view(documentLifetime) { lt, key, rdMarkup ->
        if (rdMarkup !is RdMarkupModel) return@view

        val markup = rdMarkup as RdMarkupModel

        val daemon = markup.daemon
        daemon.state.advise(lt) {
          logger.debug("Daemon state for ${documentId.toDebugString()} -> $it")
        }

        // A markup whose key has no project id, or whose id does not resolve to a project, is
        // skipped.
        val projectId = key.projectId
        val project = projectId?.toProject() ?: return@view

        // The PSI file is looked up under WriteIntentReadAction. A document with no PSI file gets
        // no listeners at all.
        val file = WriteIntentReadAction.compute { PsiDocumentManager.getInstance(project).getPsiFile(document) } ?: return@view

        // This is a var because settingChanged replaces it when the captured PSI file has become
        // invalid.
        var psiFile = file
        val settingsModel = daemon.settings
        // The guard is true only while a frontend-originated setting is being written to
        // settingsModel. The advise below then skips calling setHighlightingSetting, so the value
        // is not applied back locally a second time.
        val guard = Boxed(false)
        settingsModel.advise(lt) {
          val highlightingSetting = it.fromModel()
          // This runs before the guard check, so forcing highlighting on a file that is too large
          // always lifts the size limit and reloads the file, whichever side made the change.
          if (highlightingSetting == FileHighlightingSetting.FORCE_HIGHLIGHTING &&
              SingleRootFileViewProvider.isTooLargeForIntelligence(psiFile.virtualFile)) {
            SingleRootFileViewProvider.doNotCheckFileSizeLimit(psiFile.virtualFile)
            FileDocumentManager.getInstance().reloadFiles(psiFile.virtualFile)
          }

          if (guard.value) return@advise
          logger.debug("Daemon settings changed from protocol. $documentId -> $it")

          FrontendDaemonHost.getInstance(project).setHighlightingSetting(psiFile, highlightingSetting)
        }

        // The property stays empty until the first local daemon event. When the lifetime
        // terminates it is set to UNSUPPORTED, so readers do not keep a stale progress state.
        val frontendDaemonState = OptProperty<BackendDaemonStateEnum>()
        lt.onTermination { frontendDaemonState.set(BackendDaemonStateEnum.UNSUPPORTED) }
        project.messageBus.subscribe(lt, DaemonCodeAnalyzer.DAEMON_EVENT_TOPIC, object : DaemonCodeAnalyzer.DaemonListener {
          override fun daemonStarting(fileEditors: Collection<FileEditor>) {
            // Only daemon passes that include a text editor showing this exact document change the
            // state; passes over other files are ignored.
            if (fileEditors.any { (it as? TextEditor)?.editor?.document == document }) {
              frontendDaemonState.set(BackendDaemonStateEnum.IN_PROGRESS_LOCAL)
            }
          }

          override fun daemonFinished(fileEditors: Collection<FileEditor>) {
            if (fileEditors.any { (it as? TextEditor)?.editor?.document == document }) {
              frontendDaemonState.set(BackendDaemonStateEnum.UP_TO_DATE)
            }
          }
        })
        putFrontendDaemonModel(lt, project, document, FrontendDaemonModel(frontendDaemonState))
        project.messageBus.subscribe(lt, FileHighlightingSettingListener.SETTING_CHANGE, object : FileHighlightingSettingListener {
          override fun settingChanged(root: PsiElement, setting: FileHighlightingSetting) {
            // When the PSI file has been invalidated, it is re-resolved from the document; if none
            // exists, the event is dropped.
            if (!psiFile.isValid) {
              PsiDocumentManager.getInstance(project).getPsiFile(document)?.let { psiFile = it } ?: return
            }

            if (root.containingFile != psiFile) return
            // Re-entering while a frontend change is being pushed would throw
            // IllegalArgumentException.
            require(!guard.value)

            try {
              guard.value = true

              val oldValue = settingsModel.valueOrNull
              val newValue = setting.toModel()
              // Only the state field is compared, so a change whose state matches the current
              // model value sends nothing to the backend.
              if (oldValue?.state == newValue.state) {
                return
              }
              logger.debug("Daemon settings changed from frontend. ${documentId} -> ${newValue}")
              settingsModel.set(newValue)
              // The model is set first and stateChanged is fired afterwards with the same state
              // value.
              daemon.stateChanged.fire(newValue.state)
            }
            finally {
              // The guard is cleared in finally, so the early return and any exception both leave
              // it reset.
              guard.value = false
            }
          }
        })
        FrontendDaemonHost.getInstance(project).reportDaemonState(lt, document, markup)
      }
    }
  }

  private fun reportDaemonState(lifetime: Lifetime, document: Document, markup: RdMarkupModel) {
    val file = FileDocumentManager.getInstance().getFile(document) ?: return
    // Reporting happens only for files that have never been opened in an editor before and are
    // still at the first synchronizer version, so only unedited first opens are measured.
    if (EditorHistoryManager.Companion.getInstance(project).hasBeenOpen(file)) return

    val documentId = document.getDocumentId(project) ?: return
    val synchronizer = FrontendDocumentHost.getInstance(session.appSession).getSynchronizer(documentId)
                       ?: return

    if (synchronizer.version.moreThan(1)) return

    // adviseUntil keeps listening while the handler returns false and stops at the first true.
    markup.daemon.state.adviseUntil(lifetime) {
      when (it) {
        // Analysis is still pending or running, so keep waiting for a final state.
        BackendDaemonStateEnum.INVALIDATED,
        BackendDaemonStateEnum.IN_PROGRESS_LOCAL,
        BackendDaemonStateEnum.IN_PROGRESS_GLOBAL -> false

        // These states give no usable result, so stop without logging.
        BackendDaemonStateEnum.HIDDEN,
        BackendDaemonStateEnum.UNSUPPORTED,
        BackendDaemonStateEnum.DISABLED,
        BackendDaemonStateEnum.SUSPENDED -> true

        BackendDaemonStateEnum.UP_TO_DATE -> {
          // The version is checked again because the document may have been edited while analysis
          // ran; an edited file is not reported.
          if (synchronizer.version.moreThan(1)) return@adviseUntil true

          // Without a markup contributor for the document there are no highlighters to inspect, so
          // stop.
          val markupContributor = FrontendMarkupHost.getMarkupContributor(project, document)
                                  ?: return@adviseUntil true

          val markupAdapter = markupContributor.markupAdapter
          // Any single highlighter whose HighlightInfo has ERROR severity makes the file count as
          // red; a highlighter with no HighlightInfo does not count.
          val containsErrors = markupAdapter.allHighlighters.any {
            val highlightInfo = HighlightInfo.fromRangeHighlighter(it)
            highlightInfo?.severity == HighlightSeverity.ERROR
          }
          if (containsErrors) {
            // Logging happens at most once per call, because the handler returns true right after.
            DaemonRedCodeLogUsageCollector.log(project)
          }
          true
        }
      }
    }
  }

  override fun setHighlightingSetting(psiFile: PsiFile, setting: FileHighlightingSetting) {
    val settings = HighlightingSettingsPerFile.getInstance(project)

    // Nothing happens when the setting is unchanged, which avoids needless cache drops and daemon
    // restarts.
    if (settings.getHighlightingSettingForRoot(psiFile) != setting) {
      settings.setHighlightingSettingForRoot(psiFile, setting)
      // Cached injected-language data for the file is dropped before the frontend daemon restarts
      // with the new setting.
      InjectedLanguageManager.getInstance(project).dropFileCaches(psiFile)

      restart(DaemonKind.Frontend, "FrontendDaemonHost.setHighlightingSetting")
    }
  }

  override fun getHighlightingSetting(psiFile: PsiFile): FileHighlightingSetting {
    return HighlightingSettingsPerFile.getInstance(project).getHighlightingSettingForRoot(psiFile)
  }

  override fun restart(daemon: DaemonKind, reason: Any) {
    // The two flags are checked independently, so a kind involving both restarts the local
    // analyzer and also invalidates everything on the backend.
    if (daemon.isFrontendInvolved) DaemonCodeAnalyzer.getInstance(project).restart(reason)

    if (daemon.isBackendInvolved) project.frontendProjectSession.protocolModel.daemon.invalidateAll.fire()
  }

  fun dropAllBackendHighlighters() {
    // This fires a protocol signal asking the backend to drop all its highlighters; local
    // highlighting is not touched here.
    project.frontendProjectSession.protocolModel.daemon.dropAllHighlighters.fire()
  }
}
