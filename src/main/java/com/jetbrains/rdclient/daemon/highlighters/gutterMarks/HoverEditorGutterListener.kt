/*
 * Forwards editor gutter hover events to gutter icon renderers that implement the hover interface.
 * When an editor is bound, the listener attaches itself to that editor's gutter for the binding
 * lifetime, then turns hover start and end into HoverEventType values for the hovered icon's
 * renderer.
 */
package com.jetbrains.rdclient.daemon.highlighters.gutterMarks

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ex.EditorGutterComponentEx
import com.intellij.openapi.editor.impl.EditorGutterListener
import com.intellij.openapi.editor.impl.event.EditorGutterHoverEvent
import com.intellij.openapi.rd.createNestedDisposable
import com.jetbrains.rd.ide.model.HoverEventType
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.ide.model.TextControlModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.editors.FrontendTextControlHostListener

class HoverEditorGutterListener : EditorGutterListener, FrontendTextControlHostListener {
  /**
   * Renderers without the hover interface are ignored, and so is a null renderer, because the safe
   * cast yields null.
   */
  override fun hoverStarted(e: EditorGutterHoverEvent) {
    (e.gutterIconRenderer as? IGutterIconRendererWithHover)?.onHover(HoverEventType.Start)
  }

  override fun hoverEnded(e: EditorGutterHoverEvent) {
    (e.gutterIconRenderer as? IGutterIconRendererWithHover)?.onHover(HoverEventType.End)
  }

  override fun editorBound(lifetime: Lifetime, appSession: ClientAppSession, textControlId: TextControlId, editorModel: TextControlModel, editor: Editor) {
    val gutter = editor.gutter
    if (gutter is EditorGutterComponentEx){
      // Only extended gutters accept listeners, so other gutters are skipped; the nested
      // disposable removes this registration when the lifetime terminates.
      gutter.addEditorGutterListener(this, lifetime.createNestedDisposable())
    }
  }
}
