// Stand-in for the host's renderer of declarative inlay hints: the hints' text nodes side by side, one
// column each character; a click goes to the interaction service, then to the action of the node under it.
package com.intellij.codeInsight.hints.declarative.impl.inlayRenderer

import com.intellij.codeInsight.hints.declarative.InlayActionHandler
import com.intellij.codeInsight.hints.declarative.impl.InlayData
import com.intellij.codeInsight.hints.declarative.impl.interaction.InlayInteractionHandler
import com.intellij.codeInsight.hints.declarative.impl.views.CapturedPointInfo
import com.intellij.codeInsight.hints.declarative.impl.views.InlayPresentationList
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.EditorCustomElementRenderer
import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.editor.event.EditorMouseEvent
import com.intellij.openapi.editor.impl.EditorImpl
import java.awt.Point

abstract class DeclarativeInlayRendererBase<Model> : EditorCustomElementRenderer {
  abstract val presentationLists: List<InlayPresentationList>

  /**
   * Width here is one fixed column per character of all the hints' joined text, unlike the
   * platform's renderer, which measures the text nodes with the editor's font metrics.
   */
  override fun calcWidthInPixels(inlay: Inlay<*>): Int = toString().length * EditorImpl.COLUMN_WIDTH

  /** The hint and text node at x (from the inlay's left edge). */
  private fun capturedPoint(x: Int): CapturedPointInfo? {
    var right = 0
    for (list in presentationLists) for (entry in list.model.entries) {
      right += entry.text.length * EditorImpl.COLUMN_WIDTH
      if (x < right) return CapturedPointInfo(list, entry)
    }
    return null
  }

  private fun interaction() = ApplicationManager.getApplication().getService(InlayInteractionHandler::class.java)

  @Suppress("UNCHECKED_CAST")
  private fun inlayOf(e: EditorMouseEvent) = e.inlay as Inlay<out DeclarativeInlayRendererBase<*>>

  fun handleLeftClick(e: EditorMouseEvent, pointInsideInlay: Point, controlDown: Boolean) {
    val info = capturedPoint(pointInsideInlay.x) ?: return
    if (interaction()?.handleLeftClick(inlayOf(e), info, e, controlDown) == true) return
    info.entry.actionData?.let { InlayActionHandler.getActionHandler(it.handlerId)?.handleClick(e, it.payload) }
  }

  fun handleRightClick(e: EditorMouseEvent, pointInsideInlay: Point) {
    capturedPoint(pointInsideInlay.x)?.let { interaction()?.handleRightClick(inlayOf(e), it, e) }
  }

  override fun toString() = presentationLists.joinToString("") { list -> list.model.entries.joinToString("") { it.text } }
}

class DeclarativeInlayRenderer(val inlayData: List<InlayData>) : DeclarativeInlayRendererBase<List<InlayData>>() {
  override val presentationLists = inlayData.map(::InlayPresentationList)
}
