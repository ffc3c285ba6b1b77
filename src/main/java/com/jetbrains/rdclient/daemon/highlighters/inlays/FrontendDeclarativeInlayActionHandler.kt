/*
 * Turns a click on a declarative inlay node into a DeclarativeHintActionInvokedEvent fired on the
 * hint's events model. The event combines the node index with the hint's range marker id and hint
 * index.
 */
package com.jetbrains.rdclient.daemon.highlighters.inlays

import com.intellij.codeInsight.hints.declarative.InlayActionHandler
import com.intellij.codeInsight.hints.declarative.InlayActionPayload
import com.intellij.openapi.editor.event.EditorMouseEvent
import com.jetbrains.rd.ide.model.DeclarativeHintActionInvokedEvent

class FrontendDeclarativeInlayActionHandler : InlayActionHandler {

  companion object {
    const val HANDLER_ID = "frontend.inlay.action.handler"
  }

  override fun handleClick(e: EditorMouseEvent, payload: InlayActionPayload) {
    // Any payload other than FrontendDeclarativeNodeActionPayload throws ClassCastException here.
    payload as FrontendDeclarativeNodeActionPayload

    payload.hintPayload.eventsModel.sendEvent.fire(
      DeclarativeHintActionInvokedEvent(
        payload.nodeIndex,
        e.mouseEvent.toRdModel(),
        payload.hintPayload.rangeMarkerId,
        payload.hintPayload.hintIndex
      )
    )
  }
}
