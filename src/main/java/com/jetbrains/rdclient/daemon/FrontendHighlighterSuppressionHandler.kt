package com.jetbrains.rdclient.daemon

import com.intellij.openapi.editor.Document
import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.rd.ide.model.HighlighterModel

/**
 * Claims backend highlighter models that the frontend shows by its own means, so no highlighter is
 * made for them.
 */
interface FrontendHighlighterSuppressionHandler {
  /**
   * The document is passed so the answer can depend on it as well as on the model.
   */
  fun shouldSuppress(model: HighlighterModel, document: Document): Boolean

  companion object {
    /**
     * Handlers register under this extension point name.
     */
    val EP_NAME: ExtensionPointName<FrontendHighlighterSuppressionHandler> =
      ExtensionPointName.create("com.intellij.rdclient.daemon.highlighterSuppressionHandler")
  }
}
