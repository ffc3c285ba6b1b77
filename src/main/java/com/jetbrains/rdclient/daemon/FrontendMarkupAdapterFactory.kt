package com.jetbrains.rdclient.daemon

import com.intellij.openapi.editor.ex.MarkupModelEx
import com.jetbrains.rd.ide.model.RdMarkupModel

/**
 * Makes the adapter between a protocol markup model and a markup model of the frontend.
 */
open class FrontendMarkupAdapterFactory {
  /**
   * This is open so a subclass can return another adapter. The default binds both markups to the
   * one compound handler.
   */
  open fun create(protocolMarkup: RdMarkupModel,
                  ideaMarkup: MarkupModelEx,
                  handler: CompoundHighlighterModelsHandler): FrontendMarkupAdapter {
    return FrontendMarkupAdapterImpl(protocolMarkup, ideaMarkup, handler)
  }
}
