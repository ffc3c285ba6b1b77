/*
 * Performs undo or redo locally on the frontend and records the resulting text changes, plus
 * undo/redo stack sizes, into a patch that is sent to the backend as an asynchronous request.
 * speculativeUndoOrRedo picks the client session, refuses to run under an already active patch,
 * then calls undoAndCollectPatch, which bumps per-file counters, opens an accumulating session,
 * runs the local undo/redo and pushes stack-size items before building the patch. The same
 * per-file counters track corruption: markSpeculativeUndoCorrupted logs a state dump, clears the
 * stacks and reports a statistic, and ClearListener resets the flags when the undo manager clears
 * an editor's stack. A null project selects application-level services and sessions throughout.
 */
package com.jetbrains.thinclient.undo

import com.intellij.ide.actions.UndoManagerStateClearListener
import com.intellij.ide.impl.UndoRemoteBehaviorService
import com.intellij.internal.statistic.collectors.fus.SpeculativeUndoStatCollector
import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.command.impl.UndoDocumentUtil
import com.intellij.openapi.command.impl.UndoManagerImpl
import com.intellij.openapi.command.undo.DocumentReference
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Attachment
import com.intellij.openapi.diagnostic.fileLogger
import com.intellij.openapi.diagnostic.getOrLogException
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.project.Project
import com.intellij.platform.frontend.split.base.undo.FrontendUndoManager
import com.intellij.platform.frontend.split.base.undo.FrontendUndoRemoteBehavior
import com.intellij.platform.frontend.split.base.undo.SpeculativeUndoService
import com.intellij.platform.frontend.split.connection.ThinClientInfo
import com.jetbrains.rd.ide.model.RdFileEditorIdStrict
import com.jetbrains.rd.ide.model.RdFileId
import com.jetbrains.rd.ide.model.RdPatch
import com.jetbrains.rd.ide.model.RdStackSizeItem
import com.jetbrains.rd.ide.requests.ChangeScope
import com.jetbrains.rd.ide.requests.PatchEngine
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.client.frontendProjectSession
import com.jetbrains.rdclient.client.frontendSession
import com.jetbrains.rdclient.connection.ClientSessionListener
import com.jetbrains.rdclient.patches.engine
import com.jetbrains.rdclient.requests.FrontendAsyncRequest
import com.jetbrains.rdclient.requests.FrontendAsyncRequestExecutor
import com.jetbrains.rdclient.requests.createResetUndoHistoryToken
import com.jetbrains.thinclient.PlatformFrontendSplitBundle

sealed class SpeculativeUndoServiceImpl(private val project: Project?) : SpeculativeUndoService {

  companion object {
    /**
     * The logger is keyed to FrontendUndoManager, so these messages appear under that category.
     */
    private val LOG = logger<FrontendUndoManager>()

    /**
     * Throws ClassCastException if the registered SpeculativeUndoService is some other
     * implementation.
     */
    fun getService(project: Project?): SpeculativeUndoServiceImpl {
      return SpeculativeUndoService.getService(project) as SpeculativeUndoServiceImpl
    }

    private fun isRemoteDev() = ThinClientInfo.connectionDataOrNull?.isRemoteDev == true

    /**
     * A null prefix, or one of the three excluded backends, means unsupported.
     */
    private fun isPlatformSupported() = ThinClientInfo.backendPlatformPrefix.let { i ->
      i != null && i != "Rider" && i!="CLion" && i!="AppCode"
    }

  }

  private fun getUndoManager() : FrontendUndoManager {
    return FrontendUndoManager.getInstance(project)
  }

  private val modelSupport = FrontendCmdModelSupport()

  fun canEnableSpeculativeUndo(): Boolean {
    return isRemoteDev() && isPlatformSupported()
  }

  private val undoCounters = UndoPerformedCounters()

  /**
   * With no document references from UndoDocumentUtil the state counts as corrupted without
   * consulting the counters; otherwise the counters for the editor's file ids decide.
   */
  override fun isSpeculativeUndoCorrupted(editor: FileEditor?): Boolean {
    UndoDocumentUtil.getDocRefs(editor) ?: return true
    val fileIds = modelSupport.getDocRefs(editor).map { it.fileId }
    return undoCounters.isUndoCorrupted(fileIds)
  }

  override fun markSpeculativeUndoCorrupted(editor: FileEditor?) {
    val fileIds = modelSupport.getDocRefs(editor).map { it.fileId }
    // The counter is read before marking so the log and statistic name the undo/redo call number
    // that caused the corruption.
    val undoCounter = undoCounters.getUndoCounter(fileIds)
    val marked = undoCounters.markUndoCorrupted(fileIds)
    // Logging, clearing and reporting happen only when markUndoCorrupted returns true.
    if (marked) {
      if (UndoRemoteBehaviorService.debugExperimentalFrontendUndo() || ApplicationManager.getApplication().isUnitTestMode) {
        Notification("Undo/redo", PlatformFrontendSplitBundle.message("notification.undo.corruption.title"), PlatformFrontendSplitBundle.message("notification.undo.corruption.fallback"), NotificationType.ERROR).notify(project)
      }

      // The dump is taken before clearStacks, which would otherwise erase the state being
      // reported.
      val corruptionDump = getUndoManager().dumpState(editor, "frontend corruption by ${undoCounter} undo/redo call")
      if (UndoRemoteBehaviorService.debugExperimentalFrontendUndo()) {
        LOG.error(corruptionDump)
      }
      else {
        LOG.error("speculative undo/redo state is corrupted by $undoCounter undo/redo call", Attachment("frontend-undo-corruption-dump.txt", corruptionDump))
      }
      getUndoManager().clearStacks(editor)
      SpeculativeUndoStatCollector.logUndoCorruption(project, editor, undoCounter)
    }
  }

  fun speculativeUndoOrRedo(editor: FileEditor?, isUndo: Boolean) {
    val appSession = appSession()
    val engine = appSession.engine
    // The soft assert only reports an active patch; the check below is what actually skips the
    // operation.
    engine.softAssertThereIsNoActivePatch("undo is called under another patch")

    // undo is skipped while another patch is active
    if (!engine.hasActivePatch) {
      val fileEditorId = getFileEditorId(editor)
      // The token stays null when there is no editor.
      val token = editor?.let { createResetUndoHistoryToken(project, editor) }
      // The local undo/redo runs here, before the request exists; the request then carries the
      // recorded patch and stack sizes.
      val undoInfo = undoAndCollectPatch(appSession, editor, isUndo)
      if (UndoRemoteBehaviorService.debugExperimentalFrontendUndo()) {
        LOG.warn(getUndoManager().dumpState(editor, "debug frontend undo"))
      }
      val request = FrontendUndoRequest(appSession, undoInfo.patch, token, project, fileEditorId, isUndo, editor, undoInfo)
      sendRequestToBackend(request)
    }
  }

  /**
   * For an editor with two documents, the result holds two file ids but three entries in each
   * stack-size list: the project-level entry first, then one per document in docRefs order.
   */
  fun undoAndCollectPatch(session: ClientAppSession, editor: FileEditor?, isUndo: Boolean) : UndoRequestInfo {
    val engine = session.engine
    val docRefs = modelSupport.getDocRefs(editor)
    val fileIds = docRefs.map { it.fileId }
    // The counter is incremented before the undo runs, so a failed attempt still counts.
    undoCounters.incrementUndoCounter(fileIds)

    val undoStackSizes = mutableListOf<Int>()
    val redoStackSizes = mutableListOf<Int>()

    val description = "Speculative Undo/Redo"
    engine.softAssertThereIsNoActivePatch("recordChanges must no be called under another patch, because it leads to recording and " +
                                          " sending the same patch multiple times")
    // Remembering whether a patch was already open lets the finally block force-close only
    // sessions left over from this call.
    val alreadyOpened = engine.hasActivePatch
    val patch: RdPatch = try {
      engine.openAccumulatingSession(false, description).use { sessionToken ->
        runCatching {
          val changeScope = sessionToken.session.changeScope
          // change text and save in context stack value into RdPatch
          val undoManager = getUndoManager()
          undoManager.performLocalUndoRedo(editor, isUndo)
          pushStackSizeItemForProject(changeScope, undoManager, undoStackSizes, redoStackSizes)
          for ((fileId, docRef) in docRefs) {
            pushStackSizeItem(changeScope, undoManager, fileId, docRef, undoStackSizes, redoStackSizes)
          }
          // nested context will be closed on exiting use
        }.getOrLogException(fileLogger())
        sessionToken.session.buildPatchAndClear()
      }
    }
    finally {
      // Leftover sessions are closed one at a time until none is active.
      if (!alreadyOpened && engine.hasActivePatch) {
        // And the local contexts will dispose thanks to use{}
        logger<PatchEngine>().error("There are unclosed accumulating sessions after recordChanges. Close them forcibly")
        while (engine.hasActivePatch) {
          engine.closeCurrentSession("Wrong dispose ordering: $description")
        }
      }
    }
    val stackSizes = UndoRequestInfo(docRefs.map { it.fileId }, undoStackSizes.toList(), redoStackSizes.toList(), patch )
    return stackSizes
  }

  private fun sendRequestToBackend(request: FrontendAsyncRequest) {
    val appSession = appSession()
    val requestExecutor = FrontendAsyncRequestExecutor.getInstance(appSession)
    requestExecutor.submitRequest(request)
  }

  private fun resetUndoCorrupted(editor: FileEditor?) {
    val fileIds = modelSupport.getDocRefs(editor).map { it.fileId }
    undoCounters.resetUndoCorrupted(fileIds)
  }

  private fun getFileEditorId(editor: FileEditor?): RdFileEditorIdStrict {
    return modelSupport.toModel(editor)
  }

  /**
   * Without a project the application-level frontend session is used.
   */
  private fun appSession(): ClientAppSession =
    when (project) {
      null -> ApplicationManager.getApplication().frontendSession
      else -> project.frontendProjectSession.appSession
    }

  /**
   * Application-level variant, with no project.
   */
  class ForApp : SpeculativeUndoServiceImpl(null)

  class ForProject(project: Project?) : SpeculativeUndoServiceImpl(project)

  /**
   * Enables FrontendUndoRemoteBehavior once an app session is initialized.
   */
  class MyClientSessionListener : ClientSessionListener {
    /**
     * Runs on every app session initialization; enableIfAllowed decides whether the behavior is
     * actually switched on.
     */
    override fun appSessionInitialized(lifetime: Lifetime, session: ClientAppSession) {
      val service =
        service<UndoRemoteBehaviorService>() as FrontendUndoRemoteBehavior
      service.enableIfAllowed()
    }
  }

  /**
   * When the undo manager clears an editor's stack, the corruption flags for that editor's files
   * are reset so isSpeculativeUndoCorrupted stops reporting them.
   */
  class ClearListener : UndoManagerStateClearListener {
    override fun clearUndoStack(undoManager: UndoManagerImpl, editor: FileEditor?) {
      getService(undoManager.project).resetUndoCorrupted(editor)
    }
  }

  /**
   * Each size goes both into the patch as an RdStackSizeItem and into the local lists, so the
   * patch and the request info carry the same numbers in the same order.
   */
  private fun pushStackSizeItem(changeScope: ChangeScope, undoManager: FrontendUndoManager, fileId: RdFileId?, docRef: DocumentReference?,
                        undoStackSizes: MutableList<Int>, redoStackSizes: MutableList<Int>) {
    val undoSize = undoManager.getStackSize(docRef, true)
    val redoSize = undoManager.getStackSize(docRef, false)
    changeScope.pushChange(RdStackSizeItem(fileId, undoSize, redoSize))
    undoStackSizes += undoSize
    redoStackSizes += redoSize
  }

  private fun pushStackSizeItemForProject(changeScope: ChangeScope, undoManager: FrontendUndoManager,
                                          undoStackSizes: MutableList<Int>, redoStackSizes: MutableList<Int>) {
    // A null file id and document reference form the entry that precedes all per-document entries.
    pushStackSizeItem(changeScope, undoManager, null, null, undoStackSizes, redoStackSizes)
  }

}
