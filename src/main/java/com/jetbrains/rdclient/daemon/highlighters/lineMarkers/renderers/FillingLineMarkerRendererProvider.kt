/*
 * Builds a FillingLineMarkerRenderer from a model whose renderer is of the filling kind. The icon,
 * attributes key, position and maximum width are read from the model on each getter call rather
 * than when the renderer is created.
 */
package com.jetbrains.rdclient.daemon.highlighters.lineMarkers.renderers

import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.markup.FillingLineMarkerRenderer
import com.intellij.openapi.editor.markup.LineMarkerRenderer
import com.intellij.openapi.editor.markup.LineMarkerRendererEx
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.FillingLineMarkerRendererModel
import com.jetbrains.rd.ide.model.LineMarkerHighlighterModel
import com.jetbrains.rd.platform.daemon.TextAttributesRegistrationHost
import com.jetbrains.rd.ui.icons.fromModel
import com.jetbrains.rdclient.daemon.highlighters.lineMarkers.fromModel
import javax.swing.Icon

internal class FillingLineMarkerRendererProvider : FrontendLineMarkerRendererProvider {

  override val id: String = FillingLineMarkerRenderer::class.qualifiedName!!

  override fun createRenderer(model: LineMarkerHighlighterModel, highlighter: RangeHighlighter, project: Project?): LineMarkerRenderer =
    model.renderer.let { lineMarkerRendererModel ->
      lineMarkerRendererModel as FillingLineMarkerRendererModel
      // Unlike the default provider, this one never returns null: any other renderer model type
      // makes the cast above throw ClassCastException.
      object : FillingLineMarkerRenderer {
        /**
         * When the model has no icon, the result is null.
         */
        override fun getIcon(): Icon? = lineMarkerRendererModel.icon?.let { it.fromModel() }

        /**
         * Looks up the registered key on every call, so it reflects whatever the registration host
         * holds at paint time.
         */
        override fun getTextAttributesKey(): TextAttributesKey? =
          TextAttributesRegistrationHost.getInstance().getTextAttributesKey(lineMarkerRendererModel.rendererTextAttributesKey)

        override fun getPosition(): LineMarkerRendererEx.Position = model.position.fromModel()

        override fun getMaxWidth(): Int? {
          // Passed through as is; null means the model sets no width limit.
          return lineMarkerRendererModel.maxWidth
        }
      }
    }
}
