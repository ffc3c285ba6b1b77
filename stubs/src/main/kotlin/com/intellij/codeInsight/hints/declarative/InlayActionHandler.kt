// Stand-in for the host's declarative inlay hint actions: what a click on a hint's text node does,
// found by the handler id the node names (extension point codeInsight.inlayActionHandler).
package com.intellij.codeInsight.hints.declarative

import com.intellij.openapi.editor.event.EditorMouseEvent
import com.intellij.openapi.extensions.ExtensionsArea

interface InlayActionPayload

/** The action of a text node: its payload, for the handler of [handlerId]. */
data class InlayActionData(val payload: InlayActionPayload, val handlerId: String)

interface InlayActionHandler {
  fun handleClick(e: EditorMouseEvent, payload: InlayActionPayload)

  companion object {
    fun getActionHandler(handlerId: String): InlayActionHandler? =
      ExtensionsArea.getKeyedExtensions<InlayActionHandler>("com.intellij.codeInsight.inlayActionHandler")[handlerId]
  }
}
