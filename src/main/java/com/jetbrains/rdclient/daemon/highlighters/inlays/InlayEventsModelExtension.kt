/*
 * Supplies the inlay presentation events model as a per-editor markup extension. Document-level
 * requests get no extensions, while each editor-level request builds one
 * InlayWithPresentationEventsModel identified by the companion key.
 */
package com.jetbrains.rdclient.daemon.highlighters.inlays

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Key
import com.jetbrains.rd.ide.model.InlayWithPresentationEventsModel
import com.jetbrains.rd.ide.model.MarkupModelExtension
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.daemon.IFrontendProtocolMarkupExtension

class InlayEventsModelExtension : IFrontendProtocolMarkupExtension {
  override fun createExtensions(lifetime: Lifetime, document: Document): List<MarkupModelExtension> {
    return emptyList()
  }

  override fun createExtensions(lifetime: Lifetime, editor: Editor): List<MarkupModelExtension> {
    // The model is named after the key's string form, and a new instance is made on every call, so
    // no model is shared between editors.
    val model = InlayWithPresentationEventsModel(INLAY_WITH_PRESENTATION_EVENTS_MODEL_EXTENSION_KEY.toString())
    return listOf(model)
  }

  companion object {
    val INLAY_WITH_PRESENTATION_EVENTS_MODEL_EXTENSION_KEY = Key<InlayWithPresentationEventsModel>("INLAY_WITH_PRESENTATION_EVENTS_MODEL_EXTENSION_KEY")
  }
}
