/*
 * A frontend request that sends a patch as an RdApplyPatchRequest. It can fold the next patch
 * request into itself when both hold a single caret or selection change for the same editor and
 * document version. A merge builds one combined caret change and an updated editor version,
 * notifies the patch handler registry and returns a new request. Any mismatch returns null, so the
 * two requests stay separate.
 */
package com.jetbrains.rdclient.requests

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.command.impl.ResetUndoHistoryToken
import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.ide.model.RdApplyPatchRequest
import com.jetbrains.rd.ide.model.RdCaretStateChange
import com.jetbrains.rd.ide.model.RdCaretStateSnapshot
import com.jetbrains.rd.ide.model.RdEditorVersion
import com.jetbrains.rd.ide.model.RdPatch
import com.jetbrains.rd.ide.model.RdPatchEditorVersion
import com.jetbrains.rd.ide.model.RdRequest
import com.jetbrains.rd.ide.model.RdSelectionChangeBase
import com.jetbrains.rd.util.string.printToString
import com.jetbrains.rdclient.engine.handlers.FrontendRdPatchHandlerContext
import com.jetbrains.rdclient.patches.FrontendRdPatchHandlerRegistry

internal class FrontendApplyPatchRequest(
  p: RdPatch,
  session: ClientAppSession,
  resetUndoHistoryToken: ResetUndoHistoryToken?,
) : FrontendAsyncRequestWithImmediateResult(session, p, resetUndoHistoryToken) {
  private val patchHandlerRegistry: FrontendRdPatchHandlerRegistry by lazy { FrontendRdPatchHandlerRegistry.getInstance() }

  /**
   * A null patch is sent as emptyPatch, so the model always carries a patch.
   */
  override fun createModel(): RdRequest =
    RdApplyPatchRequest(patch ?: emptyPatch)

  /**
   * Try to merge the caret change of [nextRequest], if it is a [FrontendApplyPatchRequest], with this patch.
   *
   * Otherwise, return null if the merge is impossible.
   */
  override fun tryMergeWith(nextRequest: FrontendAsyncRequest): FrontendAsyncRequest? {
    val currentPatch = patch ?: return null
    val newPatch = (nextRequest as? FrontendApplyPatchRequest)?.patch ?: return null

    // Only patches with exactly one change, which must be a selection change, qualify.
    // singleOrNull gives null for empty or multi-change lists, and that ends the merge.
    val currentCaretChange = currentPatch.changes.singleOrNull() as? RdSelectionChangeBase ?: return null
    val newCaretChange = newPatch.changes.singleOrNull() as? RdSelectionChangeBase ?: return null

    val currentUpdatedVersion = (currentPatch.updatedItemVersions.singleOrNull() as? RdPatchEditorVersion)?.version ?: return null
    val newPatchUpdatedVersion = (newPatch.updatedItemVersions.singleOrNull() as? RdPatchEditorVersion)?.version ?: return null

    // Caret changes on different document versions are never merged: versions 5 and 6 return null
    // even when the editors match.
    if (currentUpdatedVersion.documentVersion != newPatchUpdatedVersion.documentVersion) return null

    val mergedCaretChange = mergeCaretChanges(currentCaretChange, newCaretChange) ?: return null
    // The merged version keeps this request's caret model and document versions but takes the next
    // request's hash.
    val updatedVersion = listOf(RdPatchEditorVersion(
        RdEditorVersion(currentUpdatedVersion.caretModelVersion, currentUpdatedVersion.documentVersion, newPatchUpdatedVersion.hash),
        currentCaretChange.editorId
    ))

    FrontendRdPatchHandlerContext(session, currentPatch, nextRequest, PatchItemOperationType.Merge).also {
      // Execute handler notifications about updated item versions and caret changes to reflect that some requests were potentially merged:
      patchHandlerRegistry.update(updatedVersion, it)
    }

    // The result copies the current patch with only the merged change and the new version, and it
    // keeps this request's undo-reset token.
    return FrontendApplyPatchRequest(
      currentPatch.copy(
        changes = listOf(mergedCaretChange),
        updatedItemVersions = updatedVersion
      ),
      session,
      resetUndoHistoryToken,
    )
  }

  private fun mergeCaretChanges(old: RdSelectionChangeBase, base: RdSelectionChangeBase): RdSelectionChangeBase? {
    if (old.editorId != base.editorId) {
      if (logger.isTraceEnabled) {
        logger.trace("Failed to merge caret changes with different editorId: ${old.editorId} and ${base.editorId}")
      }
      return null
    }
    val editorId = old.editorId
    // A snapshot in the later change replaces whatever came before it. Two state changes combine
    // into one, so A→B followed by B→C becomes A→C. Any other pairing, such as a state change
    // after a snapshot, returns null.
    val result = when {
      base is RdCaretStateSnapshot -> base
      old is RdCaretStateChange && base is RdCaretStateChange -> RdCaretStateChange(old.oldState, base.newState, editorId)
      else -> null
    }
    if (result == null) {
      if (logger.isTraceEnabled) {
        logger.trace("Failed to merge the following caret changes, old: $old, new: $base")
      }
    }
    return result
  }

  override fun debugDescription(): String =
    "Patch: ${patch.printToString()}"

  companion object {
    private val logger = Logger.getInstance(FrontendApplyPatchRequest::class.java)
  }
}
