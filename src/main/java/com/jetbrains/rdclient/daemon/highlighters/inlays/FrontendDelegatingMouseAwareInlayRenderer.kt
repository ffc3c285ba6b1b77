/*
 * Adapts any EditorCustomElementRenderer to FrontendMouseAwareInlayRenderer. Sizing, both paint
 * overloads, the context menu lookups and the gutter icon are all forwarded unchanged to the
 * wrapped renderer.
 */
package com.jetbrains.rdclient.daemon.highlighters.inlays

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.editor.EditorCustomElementRenderer
import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.editor.markup.GutterIconRenderer
import com.intellij.openapi.editor.markup.TextAttributes
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Rectangle
import java.awt.geom.Rectangle2D

/**
 * Open so a subclass can override individual calls while the rest still reach baseRenderer. The
 * wrapper keeps no state beyond that reference.
 */
open class FrontendDelegatingMouseAwareInlayRenderer(val baseRenderer: EditorCustomElementRenderer) : FrontendMouseAwareInlayRenderer {
  override fun calcWidthInPixels(inlay: Inlay<*>): Int {
    return baseRenderer.calcWidthInPixels(inlay)
  }

  override fun calcHeightInPixels(inlay: Inlay<*>): Int {
    return baseRenderer.calcHeightInPixels(inlay)
  }

  override fun paint(inlay: Inlay<*>, g: Graphics, targetRegion: Rectangle, textAttributes: TextAttributes) {
    baseRenderer.paint(inlay, g, targetRegion, textAttributes)
  }

  /**
   * The Graphics2D overload is forwarded on its own, so the wrapped renderer gets the fractional
   * Rectangle2D region exactly as given.
   */
  override fun paint(inlay: Inlay<*>, g: Graphics2D, targetRegion: Rectangle2D, textAttributes: TextAttributes) {
    baseRenderer.paint(inlay, g, targetRegion, textAttributes)
  }

  override fun getContextMenuGroupId(inlay: Inlay<*>): String? {
    return baseRenderer.getContextMenuGroupId(inlay)
  }

  override fun getContextMenuGroup(inlay: Inlay<*>): ActionGroup? {
    return baseRenderer.getContextMenuGroup(inlay)
  }

  override fun calcGutterIconRenderer(inlay: Inlay<*>): GutterIconRenderer? {
    return baseRenderer.calcGutterIconRenderer(inlay)
  }
}
