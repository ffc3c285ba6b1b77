/*
 * Renders one inline debug value from a protocol model and turns clicks on it into protocol
 * events. updateFromModel replaces the model and the text built from it together. The constructor
 * calls it first, and the handler calls it again when it reuses an inlay. The base class's flag
 * queries read from that model. Mouse moves and exits are passed to the base class and produce no
 * event.
 */
package com.jetbrains.rdclient.daemon.highlighters.inlays

import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.editor.event.EditorMouseEvent
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.ui.SimpleColoredText
import com.intellij.xdebugger.impl.inline.InlineDebugRendererBase
import com.jetbrains.rd.ide.editor.markup.getBackendId
import com.jetbrains.rd.ide.model.DebugClickArea
import com.jetbrains.rd.ide.model.DebugMouseClickedEventModel
import com.jetbrains.rd.ide.model.InlayMouseEvent
import com.jetbrains.rd.ide.model.InlineDebugRendererModel
import com.jetbrains.rdclient.util.idea.ui.toSimpleTextAttributes

internal class FrontendDebugRenderer(
    model: InlineDebugRendererModel,
    private val highlighter: RangeHighlighter,
) : InlineDebugRendererBase(), FrontendMouseAwareInlayRenderer {

  /**
   * Assigned in init before any read; reading a lateinit property earlier would throw.
   */
  lateinit var model: InlineDebugRendererModel

  init {
    updateFromModel(model)
  }

  /**
   * Although this is declared after init, it is lateinit with no initializer, so the value
   * assigned by updateFromModel during init is kept.
   */
  private lateinit var myPresentation: SimpleColoredText

  override val presentation: SimpleColoredText get() = myPresentation


  override fun mouseClicked(event: EditorMouseEvent): InlayMouseEvent? {
    // The zones are tested from the right. With textStartXCoordinate 20 and removeXCoordinate 100,
    // x = 120 removes the watch, x = 50 hits the text, and x = 10 produces no event.
    val area = when {
      event.mouseEvent.x >= removeXCoordinate -> DebugClickArea.REMOVE_WATCH
      event.mouseEvent.x >= textStartXCoordinate -> DebugClickArea.TEXT
      else -> return null
    }
    // If the highlighter has no backend id, the click produces no event.
    val id = getBackendId(highlighter) ?: return null
    return DebugMouseClickedEventModel(area, id)
  }

  override fun mouseExited(event: EditorMouseEvent, inlay: Inlay<*>): InlayMouseEvent? {
    onMouseExit(inlay)
    return null
  }

  override fun mouseMoved(event: EditorMouseEvent): InlayMouseEvent? {
    val inlay = event.inlay ?: return null
    onMouseMove(inlay, event)
    return null
  }

  override fun calculateIsInExecutionPoint(): Boolean {
    return model.isInExecutionPointHighlight
  }

  override fun isCustomNode(): Boolean {
    return model.isCustomNode
  }

  override fun isErrorMessage(): Boolean {
    return model.isErrorMessage
  }

  fun updateFromModel(model: InlineDebugRendererModel) {
    this.model = model
    this.specialRenderId = model.specialRenderId

    val text = SimpleColoredText()
    // Each colored part is appended in order with its attributes converted. A new
    // SimpleColoredText is built each time, so the previous presentation object is not modified.
    model.coloredText
      .parts
      .map { it.text to it.toSimpleTextAttributes() }
      .forEach { text.append(it.first, it.second) }
    myPresentation = text
  }

}
