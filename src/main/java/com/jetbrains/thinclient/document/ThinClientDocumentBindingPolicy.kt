/*
 * Decides whether a frontend document is bound to the backend. The answer is YES when the document
 * is marked to bind to the backend or is backed by a ThinClientVirtualFile. Otherwise it is
 * UNSURE, and it is never NO.
 */
package com.jetbrains.thinclient.document

import com.intellij.ide.rpc.shouldBindToBackend
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.util.ThreeState
import com.jetbrains.rdclient.document.FrontendDocumentBindingPolicy
import com.jetbrains.thinclient.fs.ThinClientVirtualFile

internal class ThinClientDocumentBindingPolicy : FrontendDocumentBindingPolicy {
  override fun shouldBind(document: Document): ThreeState {
    if (document.shouldBindToBackend()) {
      return ThreeState.YES
    }
    // Documents that have no backing file get UNSURE.
    val file = FileDocumentManager.getInstance().getFile(document) ?: return ThreeState.UNSURE
    if (file is ThinClientVirtualFile) {
      return ThreeState.YES
    }
    return ThreeState.UNSURE
  }
}
