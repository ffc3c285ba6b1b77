/*
 * Attaches a DeclarativeInlayHintEventsModel to each editor's markup as an extension, and gives
 * document-level markup none. The class declares no key of its own and names the model from
 * DECLARATIVE_INLAY_EVENTS_MODEL_EXTENSION_KEY.
 */
package com.jetbrains.rdclient.daemon.highlighters.inlays

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.jetbrains.rd.ide.model.DeclarativeInlayHintEventsModel
import com.jetbrains.rd.ide.model.MarkupModelExtension
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.daemon.IFrontendProtocolMarkupExtension

class DeclarativeInlayEventsModelExtension : IFrontendProtocolMarkupExtension {

  override fun createExtensions(lifetime: Lifetime, document: Document): List<MarkupModelExtension> {
    return emptyList()
  }

  override fun createExtensions(lifetime: Lifetime, editor: Editor): List<MarkupModelExtension> {
    // The key's string form becomes the model's name, and a new model is built per call.
    return listOf(DeclarativeInlayHintEventsModel(DECLARATIVE_INLAY_EVENTS_MODEL_EXTENSION_KEY.toString()))
  }
}
