// Stand-in for the host platform's extended markup model and its implementation: highlighters are
// range markers of the document, so they follow its changes; listeners hear of highlighters added,
// of their attributes changed and of highlighters about to be removed.
package com.intellij.openapi.editor.ex

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.colors.EditorColorsScheme
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.impl.event.MarkupModelListener
import com.intellij.openapi.editor.markup.CustomHighlighterRenderer
import com.intellij.openapi.editor.markup.GutterIconRenderer
import com.intellij.openapi.editor.markup.HighlighterTargetArea
import com.intellij.openapi.editor.markup.LineMarkerRenderer
import com.intellij.openapi.editor.markup.MarkupEditorFilter
import com.intellij.openapi.editor.markup.MarkupModel
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.openapi.editor.markup.SeparatorPlacement
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.UserDataHolderBase
import java.awt.Color
import java.util.concurrent.CopyOnWriteArrayList

interface MarkupModelEx : MarkupModel {
  /** Calls the processor for each highlighter that overlaps [start, end], until it answers false. */
  fun processRangeHighlightersOverlappingWith(start: Int, end: Int, processor: (RangeHighlighterEx) -> Boolean): Boolean

  /** Adds a highlighter and lets the action set it up before the listeners hear of it. */
  fun addRangeHighlighterAndChangeAttributes(textAttributesKey: TextAttributesKey?, startOffset: Int, endOffset: Int, layer: Int,
                                             targetArea: HighlighterTargetArea, isPersistent: Boolean,
                                             changeAttributesAction: (RangeHighlighterEx) -> Unit): RangeHighlighterEx

  /** Runs the action on the highlighter; the listeners then hear of one change. */
  fun changeAttributesInBatch(highlighter: RangeHighlighterEx, changeAttributesAction: (RangeHighlighterEx) -> Unit)

  fun setRangeHighlighterAttributes(highlighter: RangeHighlighter, textAttributes: TextAttributes)

  fun addMarkupModelListener(parentDisposable: Disposable, listener: MarkupModelListener)
}

open class MarkupModelImpl(override val document: Document) : UserDataHolderBase(), MarkupModelEx {
  private val highlighters = CopyOnWriteArrayList<Highlighter>()
  private val listeners = CopyOnWriteArrayList<MarkupModelListener>()

  override val allHighlighters: Array<RangeHighlighter>
    get() = highlighters.filter { it.isValid }.toTypedArray()

  override fun addRangeHighlighter(startOffset: Int, endOffset: Int, layer: Int, textAttributes: TextAttributes?, targetArea: HighlighterTargetArea): RangeHighlighter =
    addRangeHighlighterAndChangeAttributes(null, startOffset, endOffset, layer, targetArea, false) { it.setTextAttributes(textAttributes) }

  override fun addRangeHighlighterAndChangeAttributes(textAttributesKey: TextAttributesKey?, startOffset: Int, endOffset: Int, layer: Int,
                                                      targetArea: HighlighterTargetArea, isPersistent: Boolean,
                                                      changeAttributesAction: (RangeHighlighterEx) -> Unit): RangeHighlighterEx {
    // The isPersistent flag is ignored, so every highlighter is a plain range marker of the
    // document; the platform instead keeps persistent highlighters attached to whole lines.
    val highlighter = Highlighter(document.createRangeMarker(startOffset, endOffset), layer, targetArea)
    highlighter.setTextAttributesKey(textAttributesKey)
    changeAttributesAction(highlighter)
    highlighters.add(highlighter)
    listeners.forEach { it.afterAdded(highlighter) }
    return highlighter
  }

  override fun changeAttributesInBatch(highlighter: RangeHighlighterEx, changeAttributesAction: (RangeHighlighterEx) -> Unit) {
    changeAttributesAction(highlighter)
    // Both flags are always true here, whatever the action changed; the platform works out whether
    // renderers or the font style and colour actually changed.
    listeners.forEach { it.attributesChanged(highlighter, true, true) }
  }

  override fun setRangeHighlighterAttributes(highlighter: RangeHighlighter, textAttributes: TextAttributes) =
    changeAttributesInBatch(highlighter as RangeHighlighterEx) { it.setTextAttributes(textAttributes) }

  override fun addMarkupModelListener(parentDisposable: Disposable, listener: MarkupModelListener) {
    listeners.add(listener)
    Disposer.register(parentDisposable) { listeners.remove(listener) }
  }

  override fun removeHighlighter(highlighter: RangeHighlighter) {
    if (highlighter !in highlighters) return
    listeners.forEach { it.beforeRemoved(highlighter as RangeHighlighterEx) }
    if (highlighters.remove(highlighter)) highlighter.dispose()
  }

  override fun removeAllHighlighters() = allHighlighters.forEach(::removeHighlighter)

  override fun processRangeHighlightersOverlappingWith(start: Int, end: Int, processor: (RangeHighlighterEx) -> Boolean): Boolean =
    highlighters.filter { it.isValid && it.startOffset <= end && it.endOffset >= start }.all(processor)

  private inner class Highlighter(
    private val marker: com.intellij.openapi.editor.RangeMarker,
    private val layer: Int,
    private val targetArea: HighlighterTargetArea,
  ) : com.intellij.openapi.editor.impl.RangeMarkerImpl(), com.intellij.openapi.editor.RangeMarker by marker, RangeHighlighterEx {
    private var key: TextAttributesKey? = null
    private var forced: TextAttributes? = null
    private var tooltip: Any? = null
    private var gutterIcon: GutterIconRenderer? = null
    private var lineMarker: LineMarkerRenderer? = null
    private var separatorColor: Color? = null
    private var separatorPlacement: SeparatorPlacement? = null
    private var filter: MarkupEditorFilter? = null
    private var customRenderer: CustomHighlighterRenderer? = null
    private var thinErrorStripeMark = false
    private var visibleIfFolded = false

    override fun getLayer() = layer
    override val id: Long get() = (marker as RangeMarkerEx).id
    override fun getTargetArea() = targetArea

    override fun getTextAttributes(scheme: EditorColorsScheme?): TextAttributes? =
      forced ?: key?.let { (scheme ?: EditorColorsManager.getInstance().globalScheme).getAttributes(it) }

    override fun getTextAttributesKey() = key
    override fun setTextAttributesKey(key: TextAttributesKey?) { this.key = key }
    override fun getForcedTextAttributes() = forced
    override fun setTextAttributes(attributes: TextAttributes?) { forced = attributes }
    override fun getErrorStripeTooltip() = tooltip
    override fun setErrorStripeTooltip(tooltip: Any?) { this.tooltip = tooltip }
    override fun getGutterIconRenderer() = gutterIcon
    override fun setGutterIconRenderer(renderer: GutterIconRenderer?) { gutterIcon = renderer }
    override fun getLineMarkerRenderer() = lineMarker
    override fun setLineMarkerRenderer(renderer: LineMarkerRenderer?) { lineMarker = renderer }
    override fun getLineSeparatorColor() = separatorColor
    override fun setLineSeparatorColor(color: Color?) { separatorColor = color }
    override fun getLineSeparatorPlacement() = separatorPlacement
    override fun setLineSeparatorPlacement(placement: SeparatorPlacement?) { separatorPlacement = placement }
    override fun getCustomRenderer() = customRenderer
    override fun setCustomRenderer(renderer: CustomHighlighterRenderer?) { customRenderer = renderer }
    override fun getEditorFilter() = filter
    override fun setEditorFilter(filter: MarkupEditorFilter?) { this.filter = filter }
    // Kept by the highlighter itself: its range follows the text as a plain marker's does.
    override var isGreedyToLeft = false
    override var isGreedyToRight = false
    override fun isThinErrorStripeMark() = thinErrorStripeMark
    override fun setThinErrorStripeMark(thin: Boolean) { thinErrorStripeMark = thin }
    override fun isVisibleIfFolded() = visibleIfFolded
    override fun setVisibleIfFolded(visible: Boolean) { visibleIfFolded = visible }

    // Disposing a highlighter directly drops it from the model without beforeRemoved reaching the
    // listeners; in the platform, dispose goes through the model's removal, so listeners are told.
    override fun dispose() {
      highlighters.remove(this)
      marker.dispose()
    }

    override fun toString() = "RangeHighlighter($startOffset,$endOffset, layer=$layer, key=$key)"
  }
}
