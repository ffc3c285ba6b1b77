package com.jetbrains.rdclient.daemon

import com.intellij.openapi.editor.ex.RangeHighlighterEx
import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.rd.ide.model.HighlighterModel
import com.jetbrains.rd.ide.model.HighlighterModelExtension

/**
 * Applies what the extensions sent along with a highlighter model say to its frontend highlighter.
 */
interface FrontendHighlighterExtensionHandler {
  /**
   * The highlighter already exists here, and the handler changes it in place.
   */
  fun processExtension(highlighter: RangeHighlighterEx, model: HighlighterModel, extensions: List<HighlighterModelExtension>)

  companion object {
    // Handlers register under this extension point name.
    val EP_NAME: ExtensionPointName<FrontendHighlighterExtensionHandler> =
      ExtensionPointName.create("com.intellij.rdclient.daemon.highlighterExtensionHandler")
  }
}
