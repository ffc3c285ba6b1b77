/*
 * Forwards editor mouse activity on inlays to a per-editor MouseTrackingInlayExtensionModel. Each
 * editor gets one model and one listener, which is registered for clicks and motion under a
 * disposable nested in the given lifetime. Renderers of type FrontendMouseAwareInlayRenderer turn
 * raw events into model events, and any non-null result is fired through sendMouseEvent. The
 * listener remembers only the last hovered inlay, so it can report exits.
 */
package com.jetbrains.rdclient.daemon.highlighters.inlays

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.editor.event.EditorMouseEvent
import com.intellij.openapi.editor.event.EditorMouseListener
import com.intellij.openapi.editor.event.EditorMouseMotionListener
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.openapi.util.Key
import com.jetbrains.rd.ide.model.MarkupModelExtension
import com.jetbrains.rd.ide.model.MouseTrackingInlayExtensionModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.daemon.IFrontendProtocolMarkupExtension

class MouseTrackingInlayExtension : IFrontendProtocolMarkupExtension {
  override fun createExtensions(lifetime: Lifetime, document: Document): List<MarkupModelExtension> {
    return emptyList()
  }

  override fun createExtensions(lifetime: Lifetime, editor: Editor): List<MarkupModelExtension> {
    val model = MouseTrackingInlayExtensionModel(INLAY_EVENTS_MODEL_EXTENSION_KEY.toString())
    val listener = MyListener(model)
    val disposable = lifetime.createNestedDisposable()
    editor.addEditorMouseListener(listener, disposable)
    editor.addEditorMouseMotionListener(listener, disposable)
    return listOf(model)
  }

  private class MyListener(private val inlayEventsModel: MouseTrackingInlayExtensionModel) : EditorMouseListener, EditorMouseMotionListener {
    /**
     * This is the inlay with a mouse-aware renderer that handled the previous move. It is null
     * when the pointer was over no such inlay.
     */
    private var lastHoveredInlay: Inlay<*>? = null
    override fun mouseClicked(e: EditorMouseEvent) {
      val inlay = e.inlay
      val renderer = inlay?.renderer
      if (renderer is FrontendMouseAwareInlayRenderer) {
        // A null result from the renderer means the click is not reported.
        val eventToSend = renderer.mouseClicked(e) ?: return
        inlayEventsModel.sendMouseEvent.fire(eventToSend)
      }
    }

    override fun mouseMoved(e: EditorMouseEvent) {
      val inlay = e.inlay
      val lastHoveredInlayLocal = lastHoveredInlay
      if (lastHoveredInlayLocal != null) {
        val renderer = lastHoveredInlayLocal.renderer
        // An exit is sent only when the pointer has left the previous inlay. Staying on the same
        // inlay sends no exit, but the field is still cleared here and set again below.
        if (renderer is FrontendMouseAwareInlayRenderer && lastHoveredInlayLocal != e.inlay) {
          val eventToSend = renderer.mouseExited(e, lastHoveredInlayLocal)
          if (eventToSend != null) {
            inlayEventsModel.sendMouseEvent.fire(eventToSend)
          }
        }
        this.lastHoveredInlay = null
      }
      // Example: moving from inlay A to inlay B, both mouse-aware, fires A's exit, then B's move,
      // and stores B. Moving from A onto plain text fires A's exit and stores null.
      val renderer = inlay?.renderer
      if (renderer is FrontendMouseAwareInlayRenderer) {
        val eventToSend = renderer.mouseMoved(e)
        if (eventToSend != null) {
          inlayEventsModel.sendMouseEvent.fire(eventToSend)
        }
        this.lastHoveredInlay = inlay
      }
      else {
        this.lastHoveredInlay = null
      }
    }
  }

  companion object {
    val INLAY_EVENTS_MODEL_EXTENSION_KEY = Key<MouseTrackingInlayExtensionModel>("INLAY_MOUSE_EVENTS_MODEL_EXTENSION_KEY")
  }
}
