/*
 * Supplies the doc-render protocol extensions for markup models: one DocRenderDocumentExtModel per
 * document and one DocRenderExtModel per editor, each built from its key's string.
 */
package com.jetbrains.rdclient.daemon.highlighters.renderedDocs

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.jetbrains.rd.ide.model.DocRenderDocumentExtModel
import com.jetbrains.rd.ide.model.DocRenderExtModel
import com.jetbrains.rd.ide.model.MarkupModelExtension
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.daemon.IFrontendProtocolMarkupExtension

class DocRenderModelExtension : IFrontendProtocolMarkupExtension {
  /**
   * Document-level markup gets the document model, which is read back through
   * DOC_RENDER_DOCUMENT_MODEL_EXTENSION_KEY.
   */
  override fun createExtensions(lifetime: Lifetime, document: Document): List<MarkupModelExtension> {
    return listOf(
      DocRenderDocumentExtModel(DOC_RENDER_DOCUMENT_MODEL_EXTENSION_KEY.toString())
    )
  }

  /**
   * Editor-level markup gets the editor model, which is read back through
   * DOC_RENDER_MODEL_EXTENSION_KEY.
   */
  override fun createExtensions(lifetime: Lifetime, editor: Editor): List<MarkupModelExtension> {
    return listOf(
      DocRenderExtModel(DOC_RENDER_MODEL_EXTENSION_KEY.toString())
    )
  }
}
