// Stand-in for the host platform's rendered doc comments: an item (a doc comment of an editor, by
// its highlighter) is drawn by a renderer that a provider makes; a click on a link goes to the
// renderer's link handler, and the finders give an item's documentation target.
package com.intellij.codeInsight.documentation.render

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.platform.backend.documentation.DocumentationTarget
import java.awt.Point
import java.awt.geom.Rectangle2D
import javax.swing.event.HyperlinkEvent

interface DocRenderItem {
  val editor: Editor
  val highlighter: RangeHighlighter
  fun getInlineDocumentationTarget(): DocumentationTarget?
}

open class DocRenderer(val item: DocRenderItem, val linkActivationHandler: DocRenderLinkActivationHandler)

interface DocRendererProvider {
  fun provideDocRenderer(item: DocRenderItem): DocRenderer?
}

interface InlineDocumentationFinder {
  fun getInlineDocumentationTarget(item: DocRenderItem): DocumentationTarget?
}

interface DocRenderLinkActivationHandler {
  fun activateLink(event: HyperlinkEvent, renderer: DocRenderer)

  /** Where the link is in the rendered text: the bounds of the event's source element, if known. */
  fun getLocation(event: HyperlinkEvent): Rectangle2D? = event.sourceElement?.let { Rectangle2D.Double(it.startOffset.toDouble(), 0.0, (it.endOffset - it.startOffset).toDouble(), 1.0) }

  /** Whether the click asks to go to the declaration (with the modifier held): headless, no key is held. */
  fun isGotoDeclarationEvent(): Boolean = false

  /** Where a popup of the link goes: below the link, in the editor. */
  fun popupPosition(linkLocationWithinInlay: Rectangle2D, renderer: DocRenderer): Point {
    val start = renderer.item.editor.offsetToXY(renderer.item.highlighter.startOffset)
    return Point(start.x + linkLocationWithinInlay.x.toInt(), start.y + linkLocationWithinInlay.maxY.toInt())
  }
}
