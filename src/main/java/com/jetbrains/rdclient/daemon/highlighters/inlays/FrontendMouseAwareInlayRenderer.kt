package com.jetbrains.rdclient.daemon.highlighters.inlays

import com.intellij.openapi.editor.EditorCustomElementRenderer
import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.editor.event.EditorMouseEvent
import com.jetbrains.rd.ide.model.InlayMouseEvent

/**
 * An inlay renderer that answers the mouse events on its inlay with the event to send to the
 * backend, or null to send nothing.
 */
interface FrontendMouseAwareInlayRenderer : EditorCustomElementRenderer {
  /**
   * The defaults send nothing, so a renderer overrides only the events it needs.
   */
  fun mouseClicked(event: EditorMouseEvent): InlayMouseEvent? = null
  fun mouseMoved(event: EditorMouseEvent): InlayMouseEvent? = null
  /**
   * Exit is also given the inlay being left.
   */
  fun mouseExited(event: EditorMouseEvent, inlay: Inlay<*>): InlayMouseEvent? = null
}
