/*
 * Vetoes both saving and reloading for any document whose file is a ThinClientVirtualFile or that
 * reports isBound; every other document keeps the platform's default behavior.
 */
package com.jetbrains.thinclient.fs

import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileDocumentSynchronizationVetoer
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.rdclient.document.isBound

internal class ThinClientFileSyncVetoer : FileDocumentSynchronizationVetoer() {
    /**
     * isSaveExplicit is ignored, so explicit saves are vetoed too; a document without a file still
     * reaches the isBound check.
     */
    override fun maySaveDocument(document: Document, isSaveExplicit: Boolean): Boolean {
        val file = FileDocumentManager.getInstance().getFile(document)
        if (file is ThinClientVirtualFile) {
            return false
        }
        if (document.isBound) {
            return false
        }

        return true
    }

    override fun mayReloadFileContent(file: VirtualFile, document: Document): Boolean {
        if (file is ThinClientVirtualFile) {
            return false
        }
        if (document.isBound) {
            return false
        }

        return true
    }
}
