/*
 * Turns a line-marker model of the default kind into the platform's DefaultLineMarkerRenderer,
 * resolving the remote text attributes key through TextAttributesRegistrationHost and passing on
 * thickness, deepness and the converted position.
 */
package com.jetbrains.rdclient.daemon.highlighters.lineMarkers.renderers

import com.intellij.openapi.editor.markup.DefaultLineMarkerRenderer
import com.intellij.openapi.editor.markup.LineMarkerRenderer
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.DefaultLineMarkerRendererModel
import com.jetbrains.rd.ide.model.LineMarkerHighlighterModel
import com.jetbrains.rd.platform.daemon.TextAttributesRegistrationHost
import com.jetbrains.rdclient.daemon.highlighters.lineMarkers.fromModel

internal class DefaultLineMarkerRendererProvider : FrontendLineMarkerRendererProvider {

  override val id: String get() = ID

  override fun createRenderer(model: LineMarkerHighlighterModel, highlighter: RangeHighlighter, project: Project?): LineMarkerRenderer? {
    // Returns null when the model's renderer is some other kind, so a caller can try other
    // providers.
    val lineMarkerRendererModel = model.renderer as? DefaultLineMarkerRendererModel ?: return null
    // The return inside let leaves createRenderer itself, and a null rendererTextAttributesKey
    // makes the whole result null.
    return lineMarkerRendererModel.rendererTextAttributesKey?.let { remoteAttributesKey ->
      val key = TextAttributesRegistrationHost.getInstance().getTextAttributesKey(remoteAttributesKey)
      return DefaultLineMarkerRenderer(key, lineMarkerRendererModel.thickness, lineMarkerRendererModel.deepness, model.position.fromModel())
    }
  }

  companion object {
    /**
     * The class's fully qualified name is the id this provider is matched by; `!!` holds because a
     * named top-level class always has one.
     */
    val ID = DefaultLineMarkerRenderer::class.qualifiedName!!
  }
}
