// Stand-in for the host's interaction with declarative inlay hints: the application service that is
// asked first about clicks and hovers on a hint.
package com.intellij.codeInsight.hints.declarative.impl.interaction

import com.intellij.codeInsight.hints.declarative.impl.inlayRenderer.DeclarativeInlayRendererBase
import com.intellij.codeInsight.hints.declarative.impl.views.CapturedPointInfo
import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.editor.event.EditorMouseEvent
import com.intellij.ui.LightweightHint

interface InlayInteractionHandler {
  /** True when the click is handled (the node's action is then not run). */
  fun handleLeftClick(inlay: Inlay<out DeclarativeInlayRendererBase<*>>, clickInfo: CapturedPointInfo, e: EditorMouseEvent, controlDown: Boolean): Boolean
  fun handleHover(inlay: Inlay<out DeclarativeInlayRendererBase<*>>, clickInfo: CapturedPointInfo, e: EditorMouseEvent): LightweightHint?
  fun handleRightClick(inlay: Inlay<out DeclarativeInlayRendererBase<*>>, clickInfo: CapturedPointInfo, e: EditorMouseEvent): Boolean
}
