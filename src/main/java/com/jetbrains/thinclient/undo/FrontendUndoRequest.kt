package com.jetbrains.thinclient.undo

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.command.impl.ResetUndoHistoryToken
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.project.Project
import com.intellij.platform.frontend.split.base.undo.SpeculativeUndoService
import com.jetbrains.rd.ide.model.RdFileEditorIdStrict
import com.jetbrains.rd.ide.model.RdPatch
import com.jetbrains.rd.ide.model.RdRequest
import com.jetbrains.rd.ide.model.UndoRdApplyPatchRequest
import com.jetbrains.rd.util.string.printToString
import com.jetbrains.rdclient.requests.FrontendAsyncRequestWithImmediateResult

/**
 * A speculative undo or redo of the editor, done on the frontend already: the backend gets what it
 * changed, with the stack sizes it left ([undoInfo]).
 */
class FrontendUndoRequest(
  session: ClientAppSession,
  patch: RdPatch,
  resetUndoHistoryToken: ResetUndoHistoryToken?,
  val project: Project?,
  val fileEditorId: RdFileEditorIdStrict,
  val isUndo: Boolean,
  val editor: FileEditor?,
  val undoInfo: UndoRequestInfo,
) : FrontendAsyncRequestWithImmediateResult(session, patch, resetUndoHistoryToken) {
  /**
   * The backend gets the patch as an undo apply-patch request whether this was an undo or a redo.
   */
  override fun createModel(): RdRequest = UndoRdApplyPatchRequest(patch)

  /**
   * Only this label depends on isUndo; the model sent is built the same way for both.
   */
  override fun debugDescription(): String = "Speculative ${if (isUndo) "Undo" else "Redo"} Patch: ${patch.printToString()}"

  /** The backend could not follow: the speculative undo of the editor's files is out of step. */
  fun markUndoCorrupted() = SpeculativeUndoService.getService(project).markSpeculativeUndoCorrupted(editor)
}
