// Stand-in for the host platform's rendered doc comments: an item (a doc comment of an editor, by
// its highlighter) is drawn in a custom fold region by a renderer (headless: it keeps the HTML it
// would draw) that a provider makes; the updater renders items again, its listeners live while an
// editor has items; a click on a link goes to the renderer's link handler, and the finders give an
// item's documentation target.
package com.intellij.codeInsight.documentation.render

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.CustomFoldRegion
import com.intellij.openapi.editor.CustomFoldRegionRenderer
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.markup.GutterIconRenderer
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import com.intellij.platform.backend.documentation.DocumentationTarget
import com.intellij.platform.backend.documentation.InlineDocumentation
import java.awt.Point
import java.awt.geom.Rectangle2D
import javax.swing.event.HyperlinkEvent

interface DocRenderItem {
  val editor: Editor
  val highlighter: RangeHighlighter
  val foldRegion: CustomFoldRegion?
  val textToRender: String?
  fun getInlineDocumentationTarget(): DocumentationTarget?
  fun getInlineDocumentation(): InlineDocumentation?
  fun calcFoldingGutterIconRenderer(): GutterIconRenderer?
  fun setIconVisible(visible: Boolean)
  fun toggle()
}

interface MutableDocRenderItem : DocRenderItem {
  override var textToRender: String?
  override var foldRegion: CustomFoldRegion?
}

open class DocRenderer(val item: DocRenderItem, val linkActivationHandler: DocRenderLinkActivationHandler) : CustomFoldRegionRenderer, Disposable {
  /** The HTML drawn: the item's text, or its inline documentation's, as of the last update. */
  var html: String? = null
    private set

  init {
    update()
  }

  fun update() {
    html = item.textToRender ?: item.getInlineDocumentation()?.renderText()
  }

  override fun calcGutterIconRenderer(region: CustomFoldRegion): GutterIconRenderer? = item.calcFoldingGutterIconRenderer()

  override fun dispose() {}
}

/** Gives the items of an editor that the host renders again (when its settings change). */
interface DocRenderItemUpdateProvider {
  fun getItems(editor: Editor): Collection<DocRenderItem>
}

object DocRenderItemUpdater {
  /** Renders the items again (all anew with [recreate]) and lays their regions out again. */
  fun updateRenderers(items: Collection<DocRenderItem>, recreate: Boolean) {
    // recreate is ignored in this stub: renderers always update in place, where the platform
    // builds them anew when it is set.
    for (item in items) {
      (item.foldRegion?.renderer as? DocRenderer)?.update()
      item.foldRegion?.update()
    }
  }
}

/** The listeners that render an editor's items again when it changes, while the editor has items. */
object DocRenderItemUpdaterListeners {
  private val LISTENERS = Key.create<Disposable>("doc.render.listeners")

  /** Null if the editor's listeners are set up already. */
  fun setupListeners(editor: Editor): Disposable? {
    if (editor.getUserData(LISTENERS) != null) return null
    return Disposer.newDisposable("doc render listeners").also { editor.putUserData(LISTENERS, it) }
  }

  fun disposeListeners(editor: Editor) {
    editor.getUserData(LISTENERS)?.let(Disposer::dispose)
    editor.putUserData(LISTENERS, null)
  }
}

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
