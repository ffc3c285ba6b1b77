/*
 * Replays a frontend undo or redo and captures the document changes it makes as a patch.
 * PatchEngineUndoRedo.Listener builds the request from the patch recorded during the first
 * undo/redo. createModel wraps that patch in an UndoRdApplyPatchRequest. When doRedo is called
 * with a rebase session, it runs the same UndoManager call again under a new accumulating session
 * and returns the rebuilt patch. During that run it raises the shared
 * PatchEngineUndoRedo.suppressListener flag, so the listener does not record the change a second
 * time.
 */
package com.jetbrains.rdclient.actions.cwm

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.command.impl.ResetUndoHistoryToken
import com.intellij.openapi.command.undo.UndoManager
import com.intellij.openapi.diagnostic.fileLogger
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.diagnostic.runAndLogException
import com.intellij.openapi.fileEditor.FileEditor
import com.jetbrains.rd.ide.model.RdPatch
import com.jetbrains.rd.ide.model.RdRequest
import com.jetbrains.rd.ide.model.UndoRdApplyPatchRequest
import com.jetbrains.rd.ide.requests.PatchEngine
import com.jetbrains.rd.util.string.printToString
import com.jetbrains.rdclient.patches.engine
import com.jetbrains.rdclient.requests.FrontendAsyncRequest
import com.jetbrains.rdclient.requests.FrontendAsyncRequestWithImmediateResult
import com.jetbrains.rdclient.requests.FrontendRebaseSession
import org.jetbrains.annotations.NonNls

internal class FrontendUndoCallActionRequest(undoManager: UndoManager, editor: FileEditor?, patch: RdPatch, val isUndo: Boolean, session: ClientAppSession, resetUndoHistoryToken: ResetUndoHistoryToken?) : FrontendAsyncRequestWithImmediateResult(session, patch, resetUndoHistoryToken) {
  val editor: FileEditor? = editor
  val undoManager: UndoManager = undoManager

  override fun createModel(): RdRequest {
    // A null patch falls back to FrontendAsyncRequest.emptyPatch, so the protocol model always
    // carries a patch.
    val patch = patch ?: FrontendAsyncRequest.emptyPatch
    return UndoRdApplyPatchRequest(patch)
  }

  override fun debugDescription(): @NonNls String {
    return "Speculative ${isUndo.isUndoToString()} Patch: ${patch.printToString()}"
  }

  override fun doRedo(rebaseSession: FrontendRebaseSession): RdPatch {
    // The flag must be set before undo/redo runs, or the listener would open its own session and
    // submit a duplicate request; the outer finally clears it even on exceptions.
    PatchEngineUndoRedo.suppressListener = true
    try {
      val engine = session.engine
      val description = "Redoing ${isUndo.isUndoToString()} action"
      engine.softAssertThereIsNoActivePatch("recordChanges must no be called under another patch, because it leads to recording and  sending the same patch multiple times")
      // The soft assert does not stop execution, so this records whether a session was already
      // open; the cleanup in finally then leaves such an outer session untouched.
      val alreadyOpened = engine.hasActivePatch
      try {
        engine.openAccumulatingSession(handleSave = false, description = description)
          .use { token ->
            fileLogger().runAndLogException {
              token.session.changeScope.let {
                if (isUndo){
                  undoManager.undo(editor)
                } else {
                  undoManager.redo(editor)
                }
              }
            }
            // Returning inside use closes the token only after the patch has been built and
            // cleared.
            return token.session.buildPatchAndClear()
          }
      } finally {
        // The cleanup runs only when this call found no active patch but one is still open
        // afterwards; it closes sessions one by one until none remain.
        if (!alreadyOpened && engine.hasActivePatch) {
          logger<PatchEngine>().error("There are unclosed accumulating sessions after recordChanges. Close them forcibly")
          while (engine.hasActivePatch) {
            engine.closeCurrentSession("Wrong dispose ordering: $description")
          }
        }
      }
    } finally {
      PatchEngineUndoRedo.suppressListener = false
    }
  }
}
