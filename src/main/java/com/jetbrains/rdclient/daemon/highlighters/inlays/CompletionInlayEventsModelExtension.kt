/*
 * Supplies an InlineCompletionEventsModel to each editor's markup as an extension, named by the
 * companion key's string form. Document-level markup gets no extension. The class is internal to
 * its module.
 */
package com.jetbrains.rdclient.daemon.highlighters.inlays

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Key
import com.jetbrains.rd.ide.model.InlineCompletionEventsModel
import com.jetbrains.rd.ide.model.MarkupModelExtension
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.daemon.IFrontendProtocolMarkupExtension

internal class CompletionInlayEventsModelExtension : IFrontendProtocolMarkupExtension {
  companion object {
    val COMPLETION_INLAY_EVENTS_MODEL_EXTENSION_KEY: Key<InlineCompletionEventsModel> = Key(
      "COMPLETION_INLAY_EVENTS_MODEL_EXTENSION_KEY")
  }

  /**
   * No extension is made here, so completion events exist only for editor-level markup.
   */
  override fun createExtensions(lifetime: Lifetime, document: Document): List<MarkupModelExtension> {
    return emptyList()
  }

  override fun createExtensions(lifetime: Lifetime, editor: Editor): List<MarkupModelExtension> {
    // Each call returns a fresh model, so editors never share one.
    return listOf(InlineCompletionEventsModel(COMPLETION_INLAY_EVENTS_MODEL_EXTENSION_KEY.toString()))
  }
}
