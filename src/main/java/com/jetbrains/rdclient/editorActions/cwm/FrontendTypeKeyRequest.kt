/*
 * Represents one typed character as an asynchronous request that holds the patch it produced and
 * can be replayed. createModel sends the char, editor id and patch as an RdTypeKeyRequest. doRedo
 * types the char into the local editor again while recording changes, and returns the new patch,
 * or an empty one when the editor is gone.
 */
package com.jetbrains.rdclient.editorActions.cwm

import com.intellij.codeInsight.lookup.LookupManager
import com.intellij.codeInsight.lookup.impl.LookupImpl
import com.intellij.codeWithMe.ClientId
import com.intellij.codeWithMe.assertClientIdConsistency
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.command.impl.ResetUndoHistoryToken
import com.intellij.openapi.editor.impl.EditorImpl
import com.jetbrains.rd.ide.model.RdPatch
import com.jetbrains.rd.ide.model.RdRequest
import com.jetbrains.rd.ide.model.RdTypeKeyRequest
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.util.string.printToString
import com.jetbrains.rdclient.editors.toEditorOrNull
import com.jetbrains.rdclient.patches.engine
import com.jetbrains.rdclient.patches.recordChanges
import com.jetbrains.rdclient.requests.FrontendAsyncRequest
import com.jetbrains.rdclient.requests.FrontendAsyncRequestWithImmediateResult
import com.jetbrains.rdclient.requests.FrontendRebaseSession

/**
 * Patch of type is synced to the backend.
 */
internal class FrontendTypeKeyRequest(patch: RdPatch, private val char: Char, val editorId: TextControlId, session: ClientAppSession, resetUndoHistoryToken: ResetUndoHistoryToken?)
   : FrontendAsyncRequestWithImmediateResult(session, patch, resetUndoHistoryToken), FrontendTypeKeyRequestBase {
  override fun isBatchingAllowed(): Boolean {
    return true
  }


  /**
   * The lookup prefix is shortened first because typing the char again adds it back. Without that
   * step the prefix would hold the char twice.
   */
  override fun doRedo(rebaseSession: FrontendRebaseSession): RdPatch {
    // Remove one char from the active lookup's prefix before the char is typed again.
    (LookupManager.getActiveLookup(editorId.toEditorOrNull()) as? LookupImpl)?.truncatePrefix(false, 1, false)

    // type() is called on EditorImpl. A missing editor, or one of another class, yields the shared
    // empty patch, so the redo changes nothing.
    val editor = editorId.toEditorOrNull() as? EditorImpl ?: return FrontendAsyncRequest.emptyPatch
    // The engine records the edits made by the typing, and those edits form the returned patch.
    return session.engine.recordChanges("Redoing type '${char}'") {
      editor.type(char.toString())
    }
  }

  override fun createModel(): RdRequest =
    RdTypeKeyRequest(char, editorId, patch)

  /**
   * Checks that the current client id matches the editor's client id, and tags any failure with
   * this request's description and the document id.
   */
  override fun assertClientId(): Unit =
    ClientId(editorId.clientId)
      .assertClientIdConsistency("${this.debugDescription()}::${editorId.documentId}")

  override fun debugDescription(): String = "Type key request '$char' Patch: ${printToString(patch)}"
}
