/*
 * Reports for each document whether local undo is disabled, wrapping that flag in an
 * undo-parameters extension; the flag is read when the extensions are requested.
 */
package com.jetbrains.rdclient.document

import com.intellij.openapi.command.undo.UndoUtil
import com.intellij.openapi.editor.Document
import com.jetbrains.rd.ide.model.DocumentExtension
import com.jetbrains.rd.ide.model.UndoParametersDocumentExtension

class FrontendUndoDocumentExtensionProvider : FrontendDocumentExtensionsProvider {
  override fun getExtensions(document: Document): List<DocumentExtension> {
    return listOf(UndoParametersDocumentExtension(UndoUtil.isUndoDisabledFor(document)))
  }
}
