/*
 * When an undo/redo starts with an editor, Listener opens an accumulating session on the patch
 * engine. When the undo/redo's disposable is disposed, it builds the patch, finishes the session
 * and submits the request to FrontendAsyncRequestExecutor. suppressListener is shared global
 * state. withSuppressedListener and FrontendUndoCallActionRequest.doRedo raise it while replaying,
 * so replayed changes are not recorded again.
 */
package com.jetbrains.rdclient.actions.cwm

import com.intellij.ide.impl.UndoRemoteBehaviorService
import com.intellij.openapi.Disposable
import com.intellij.openapi.command.impl.UndoRedoListener
import com.intellij.openapi.command.undo.UndoManager
import com.intellij.openapi.diagnostic.runAndLogException
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.util.getApplication
import com.jetbrains.rd.ide.model.RdPatch
import com.jetbrains.rdclient.client.frontendProjectSession
import com.jetbrains.rdclient.client.frontendSession
import com.jetbrains.rdclient.patches.engine
import com.jetbrains.rdclient.patches.isPatchEngineEnabled
import com.jetbrains.rdclient.requests.FrontendAsyncRequestExecutor
import com.jetbrains.rdclient.requests.createResetUndoHistoryToken
import org.jetbrains.annotations.ApiStatus

/**
 * Records the changes made by a frontend undo/redo into a patch and submits them as a [FrontendUndoCallActionRequest].
 */
@ApiStatus.Internal
object PatchEngineUndoRedo {
  /**
   * Both setters, here and in FrontendUndoCallActionRequest, reset it to false in a finally block.
   */
  var suppressListener = false

  /**
   * Inline, so action may return non-locally; the flag is cleared even if action throws.
   */
  inline fun withSuppressedListener(action: () -> RdPatch): RdPatch {
    PatchEngineUndoRedo.suppressListener = true
    return try {
      action()
    } finally {
      PatchEngineUndoRedo.suppressListener = false
    }
  }

  internal class Listener : UndoRedoListener {
    override fun undoRedoStarted(
      project: Project?,
      undoManager: UndoManager,
      editor: FileEditor?,
      isUndo: Boolean,
      disposable: Disposable,
    ) {
      // Nothing is recorded if the flag is set, the patch engine is disabled, speculative undo is
      // enabled, or there is no editor.
      if (suppressListener) return

      if (!isPatchEngineEnabled) return

      if (UndoRemoteBehaviorService.isSpeculativeUndoEnabled()) return

      if (editor == null) return

      thisLogger().runAndLogException {
        // Uses the project's frontend app session when a project is known, otherwise the
        // application's frontend session.
        val session = project?.frontendProjectSession?.appSession ?: getApplication().frontendSession
        session.engine
          .softAssertThereIsNoActivePatch("Undo is called under another patch")
        // The soft assert only reports; this return is what actually skips recording under an
        // already open patch.
        if (session.engine.hasActivePatch) return

        // The reset token is created before the accumulating session opens.
        val initialData = createResetUndoHistoryToken(project, editor)
        val finishToken = session.engine.openAccumulatingSession(
          handleSave = false,
          description = isUndo.isUndoToString())

        val textEditor = (editor as? TextEditor)?.editor
        // Caret position keeping is disabled while the undo/redo runs and cleared again in the
        // dispose callback.
        textEditor?.putUserData(EditorImpl.DISABLE_CARET_POSITION_KEEPING, true)

        // Runs when the undo/redo's disposable is disposed. Order: build and clear the patch,
        // create the request, finish the session token, then submit.
        Disposer.register(disposable) {
          textEditor?.putUserData(EditorImpl.DISABLE_CARET_POSITION_KEEPING, null)

          val patch = finishToken.session.buildPatchAndClear()
          val request = FrontendUndoCallActionRequest(undoManager, editor, patch, isUndo, session, initialData)
          finishToken.finish()
          FrontendAsyncRequestExecutor.getInstance(session).submitRequest(request)
        }
      }
    }
  }
}
