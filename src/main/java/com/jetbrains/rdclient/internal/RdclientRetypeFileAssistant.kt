/*
 * Hooks into the internal retype tool. Once retyping a file finishes, it checks the editor's text
 * against the backend's copy of the same document and shows any mismatch in a modal diff.
 */
package com.jetbrains.rdclient.internal

import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.diff.DiffContentFactory
import com.intellij.diff.DiffDialogHints
import com.intellij.diff.DiffManager
import com.intellij.diff.requests.SimpleDiffRequest
import com.intellij.internal.retype.RetypeFileAssistant
import com.intellij.openapi.editor.Editor
import com.jetbrains.rd.ide.model.documentsOperationModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.FrontendBundle
import com.jetbrains.rdclient.document.textControlId
import com.jetbrains.rdclient.services.IdeBackend

class RdclientRetypeFileAssistant: RetypeFileAssistant {
  /**
   * Every lookup element is accepted while retyping.
   */
  override fun acceptLookupElement(element: LookupElement) = true

  override fun retypeDone(editor: Editor) {
    val project = editor.project ?: return
    // Editors with no project or no text control id are skipped.
    val documentId = editor.textControlId ?: return
    val backend = IdeBackend.getInstance(project)
    // Blocks until the backend returns the document text; a null reply skips the comparison
    // entirely.
    val backendDoc = backend.callSynchronously(
      backend.protocol.documentsOperationModel.getDocumentText, documentId.documentId, Lifetime.eternal,
    )
    if (backendDoc != null && backendDoc.text != editor.document.text) {
      val content1 = DiffContentFactory.getInstance().create(backendDoc.text)
      val content2 = DiffContentFactory.getInstance().create(project, editor.document)
      // The left side holds the backend text and the right side the editor's live document, though
      // both sides get the backend title.
      val diffRequest = SimpleDiffRequest(FrontendBundle.message("diagnostic.document.conflict"), content1, content2, FrontendBundle.backendTitle(), FrontendBundle.backendTitle())
      DiffManager.getInstance().showDiff(project, diffRequest, DiffDialogHints.MODAL)
    }
  }
}
