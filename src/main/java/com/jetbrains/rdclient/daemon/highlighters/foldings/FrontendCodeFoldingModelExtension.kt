package com.jetbrains.rdclient.daemon.highlighters.foldings

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.jetbrains.rd.ide.model.CodeFoldingEventsModel
import com.jetbrains.rd.ide.model.MarkupModelExtension
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.daemon.IFrontendProtocolMarkupExtension

//Custom IFrontendProtocolMarkupExtension implementation
//used because there is a reverse synchronization, which sends events related to the local editor
class FrontendCodeFoldingModelExtension: IFrontendProtocolMarkupExtension {
  /**
   * Document-level markup models get no folding events model, so fold state is synced only for
   * editors.
   */
  override fun createExtensions(lifetime: Lifetime, document: Document): List<MarkupModelExtension> {
    return emptyList()
  }

  /**
   * Registered under CODE_FOLDING_EVENTS_MODEL_EXTENSION_KEY, which
   * FrontendCodeFoldingModelSupport uses to look it up when creating the editor handler.
   */
  override fun createExtensions(lifetime: Lifetime, editor: Editor): List<MarkupModelExtension> {
    return listOf(CodeFoldingEventsModel(CODE_FOLDING_EVENTS_MODEL_EXTENSION_KEY.toString()))
  }

}
