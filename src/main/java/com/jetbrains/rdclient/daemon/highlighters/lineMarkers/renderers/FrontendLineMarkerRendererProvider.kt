/*
 * Contract for extensions that turn a LineMarkerHighlighterModel into a LineMarkerRenderer, looked
 * up by id through the extension point below.
 */
package com.jetbrains.rdclient.daemon.highlighters.lineMarkers.renderers

import com.intellij.openapi.editor.markup.LineMarkerRenderer
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.LineMarkerHighlighterModel

internal interface FrontendLineMarkerRendererProvider {

  val id: String

  /**
   * A null result means this provider produced no renderer for the model.
   */
  fun createRenderer(model: LineMarkerHighlighterModel, highlighter: RangeHighlighter, project: Project?): LineMarkerRenderer?

  companion object {
    // Providers register under this extension point name.
    val EP_NAME: ExtensionPointName<FrontendLineMarkerRendererProvider> =
      ExtensionPointName.create<FrontendLineMarkerRendererProvider>("com.intellij.rdclient.lineMarkerRenderer")
  }
}
