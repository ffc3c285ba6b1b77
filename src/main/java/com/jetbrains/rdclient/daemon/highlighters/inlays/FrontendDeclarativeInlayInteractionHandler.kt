/*
 * Declines left clicks and produces no hover hints on declarative inlays. Right clicks on inlays
 * whose data was deserialized from the protocol fire a DeclarativeHintOpenMenuEvent on the hint's
 * events model and are reported as handled.
 */
package com.jetbrains.rdclient.daemon.highlighters.inlays

import com.intellij.codeInsight.hints.declarative.impl.inlayRenderer.DeclarativeInlayRendererBase
import com.intellij.codeInsight.hints.declarative.impl.interaction.InlayInteractionHandler
import com.intellij.codeInsight.hints.declarative.impl.views.CapturedPointInfo
import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.editor.event.EditorMouseEvent
import com.intellij.ui.LightweightHint
import com.jetbrains.rd.ide.model.DeclarativeHintOpenMenuEvent

class FrontendDeclarativeInlayInteractionHandler : InlayInteractionHandler {
  override fun handleLeftClick(
    inlay: Inlay<out DeclarativeInlayRendererBase<*>>,
    clickInfo: CapturedPointInfo,
    e: EditorMouseEvent,
    controlDown: Boolean
  ): Boolean {
    // Declines every left click, whether or not control is held.
    return false
  }

  override fun handleHover(
    inlay: Inlay<out DeclarativeInlayRendererBase<*>>,
    clickInfo: CapturedPointInfo,
    e: EditorMouseEvent
  ): LightweightHint? {
    // No hover hint is produced for any inlay.
    return null
  }

  override fun handleRightClick(
    inlay: Inlay<out DeclarativeInlayRendererBase<*>>,
    clickInfo: CapturedPointInfo,
    e: EditorMouseEvent
  ): Boolean {
    // Only inlays deserialized from the protocol are handled here
    val hintData = clickInfo.presentationList.model
    // Returning false for any other source declines the right click.
    if (hintData.sourceId != "rd.deserialized.inlay.data") return false

    // Requires exactly one payload, named FRONTEND_DECLARATIVE_ACTION_PAYLOAD_NAME. Zero or
    // several payloads, or a different name, end in IllegalStateException. A matching name
    // carrying another payload type throws ClassCastException.
    val payload = hintData.payloads.singleOrNull()
                    ?.let { if (it.payloadName == FRONTEND_DECLARATIVE_ACTION_PAYLOAD_NAME) it else null }
                    ?.let { it.payload as FrontendDeclarativeHintActionPayload }
                  ?: error("Expected FrontendDeclarativeHintActionPayload")

    payload.eventsModel.sendEvent.fire(
      DeclarativeHintOpenMenuEvent(
        e.mouseEvent.toRdModel(),
        payload.rangeMarkerId,
        payload.hintIndex
      )
    )

    // True reports the right click as consumed once the event is fired.
    return true
  }
}
