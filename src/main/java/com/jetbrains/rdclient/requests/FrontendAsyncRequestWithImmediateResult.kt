package com.jetbrains.rdclient.requests

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.command.impl.ResetUndoHistoryToken
import com.jetbrains.rd.ide.model.RdDocumentChangeBase
import com.jetbrains.rd.ide.model.RdEditorChange
import com.jetbrains.rd.ide.model.RdPatch
import com.jetbrains.rd.ide.model.RdPatchItemId
import com.jetbrains.rdclient.engine.handlers.FrontendRdPatchHandlerContext
import com.jetbrains.rdclient.engine.handlers.withHandlerContext
import com.jetbrains.rdclient.patches.FrontendRdPatchHandlerRegistry
import com.jetbrains.rdclient.patches.engine
import com.jetbrains.rdclient.patches.recordChanges

/**
 * A request whose result the frontend applied at once (speculatively): [patch] holds what it did.
 * On a rebase the request is rolled back by undoing its patch, and rolled forward by doing it again
 * on the new state, which gives the patch that is then kept.
 */
abstract class FrontendAsyncRequestWithImmediateResult(
  val session: ClientAppSession,
  patch: RdPatch,
  val resetUndoHistoryToken: ResetUndoHistoryToken?,
) : FrontendAsyncRequest() {
  /**
   * Reassigned by every redo, real or virtual. A real redo records a new patch against the rebased
   * state, and that patch replaces the old one.
   */
  var patch: RdPatch = patch
    private set

  /**
   * Looked up on each use, not kept in a field.
   */
  private val registry get() = FrontendRdPatchHandlerRegistry.getInstance()

  /** A patch conflicts when it changes a document or an editor that this request's patch changes. */
  override fun conflictWith(other: RdPatch): Boolean = patch.itemIds().any { it in other.itemIds() }

  override fun undo(rebaseSession: FrontendRebaseSession) = undo(rebaseSession, false)

  override fun redo(rebaseSession: FrontendRebaseSession) = redo(rebaseSession, false)

  /**
   * Undoes the changes, newest first, and puts the versions back to those the patch expected.
   * Virtually, only the versions go back and the texts stay.
   */
  fun undo(rebaseSession: FrontendRebaseSession, virtually: Boolean) {
    // SoftRollback leaves the texts as they are, and only the versions are reset.
    val operation = if (virtually) PatchItemOperationType.SoftRollback else PatchItemOperationType.Rollback
    val context = FrontendRdPatchHandlerContext(session, patch, this, operation, rebaseSession)
    withHandlerContext(context) {
      // Reversed so each change is undone on the state it produced, newest first.
      registry.apply(patch.changes.asReversed(), context)
    }
    // Runs after the changes are undone, with the same context. It puts each item back at the
    // version the patch expected before it was applied.
    registry.update(patch.expectedItemVersions, context)
  }

  fun redo(rebaseSession: FrontendRebaseSession, virtually: Boolean) {
    patch = if (virtually) doVirtualRedo(rebaseSession) else doRedo(rebaseSession)
  }

  /** Does the changes again on the current state; what is recorded meanwhile is the new patch. */
  protected open fun doRedo(rebaseSession: FrontendRebaseSession): RdPatch {
    // Captured first, because patch is replaced by the recorded result once this returns.
    val old = patch
    // Whatever the handlers change while the old changes are applied again is recorded, and that
    // recording becomes the new patch.
    return session.engine.recordChanges("Redoing ${debugDescription()}") {
      val context = FrontendRdPatchHandlerContext(session, old, this@FrontendAsyncRequestWithImmediateResult, PatchItemOperationType.Redo, rebaseSession)
      withHandlerContext(context) {
        registry.apply(old.changes, context)
      }
    }
  }

  /** Takes the changes as done again without touching the texts; the patch stays as it is. */
  protected open fun doVirtualRedo(rebaseSession: FrontendRebaseSession): RdPatch {
    val context = FrontendRdPatchHandlerContext(session, patch, this, PatchItemOperationType.SoftRedo, rebaseSession)
    withHandlerContext(context) {
      registry.apply(patch.changes, context)
    }
    // Items move to the versions the patch produced, as if its changes had just been applied.
    registry.update(patch.updatedItemVersions, context)
    return patch
  }

  /**
   * Version entries name every item. Of the changes, only document and editor changes carry an id;
   * any other change adds none.
   */
  private fun RdPatch.itemIds(): Set<RdPatchItemId> =
    (expectedItemVersions.asSequence() + updatedItemVersions.asSequence()).map { it.id }.toSet() +
    changes.mapNotNull {
      when (it) {
        is RdDocumentChangeBase -> it.documentId
        is RdEditorChange -> it.editorId
        else -> null
      }
    }
}
