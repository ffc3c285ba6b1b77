/*
 * When a document is bound to its remote model, turns off local undo for that document if the
 * model's undo extension reports undo as disabled.
 */
package com.jetbrains.rdclient.document

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.command.undo.UndoUtil
import com.intellij.openapi.editor.Document
import com.jetbrains.rd.ide.document.undoExtension
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.ide.model.RdDocumentModel
import com.jetbrains.rd.util.lifetime.Lifetime

class FrontendDocumentUndoDisabler : FrontendDocumentHostListener {
  override fun documentBound(lifetime: Lifetime, session: ClientAppSession, documentId: RdDocumentId, documentModel: RdDocumentModel, document: Document) {
    // A missing extension leaves undo enabled.
    if (documentModel.undoExtension?.isUndoDisabled == true) {
      UndoUtil.disableUndoFor(document)
    }
  }
}
