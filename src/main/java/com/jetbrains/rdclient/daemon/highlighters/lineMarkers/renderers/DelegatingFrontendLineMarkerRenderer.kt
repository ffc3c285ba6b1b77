/*
 * Wraps an existing LineMarkerRenderer so that only painting goes to it, while tooltip, position
 * and click handling come from FrontendLineMarkerRenderer, built from the highlighter id, action
 * model and tooltip provider.
 */
package com.jetbrains.rdclient.daemon.highlighters.lineMarkers.renderers

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.markup.LineMarkerRenderer
import com.intellij.openapi.editor.markup.LineMarkerRendererEx
import com.jetbrains.rd.ide.model.LineMarkerActionModel
import com.jetbrains.rdclient.daemon.highlighters.tooltips.FrontendTooltipProvider
import java.awt.Graphics
import java.awt.Rectangle

internal class DelegatingFrontendLineMarkerRenderer(
  private val delegate: LineMarkerRenderer,
  highlighterId: Long,
  position: LineMarkerRendererEx.Position,
  actionModel: LineMarkerActionModel?,
  tooltipProvider: FrontendTooltipProvider?
) : FrontendLineMarkerRenderer(highlighterId, position, actionModel, tooltipProvider) {

  /**
   * Draws nothing itself and forwards the editor, graphics and bounds unchanged.
   */
  override fun paint(editor: Editor, g: Graphics, r: Rectangle) {
    delegate.paint(editor, g, r)
  }
}
