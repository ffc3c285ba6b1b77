/*
 * Sets up inline-completion inlays for editors. The editor factory subscribes to the completion
 * events extension, and while a completion session is active it registers a click listener and
 * stores the escape signal on the editor. It returns a handler only for EditorImpl. Helpers turn
 * protocol text blocks into InlineCompletionLineRenderer inlays, placed inline for suffixes and as
 * block elements otherwise. They also compare an existing inlay with a model by placement, texts
 * and attributes.
 */
package com.jetbrains.rdclient.daemon.highlighters.inlays

import com.intellij.codeInsight.inline.completion.render.InlineCompletionLineRenderer
import com.intellij.codeInsight.inline.completion.render.InlineCompletionRenderTextBlock
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.editor.event.EditorMouseEvent
import com.intellij.openapi.editor.event.EditorMouseListener
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.removeUserData
import com.jetbrains.rd.ide.model.CompletionSuffixInlayHighlighterModel
import com.jetbrains.rd.ide.model.InlineCompletionTextBlock
import com.jetbrains.rd.ide.model.RdMarkupModel
import com.jetbrains.rd.platform.daemon.toTextAttributes
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.ISignal
import com.jetbrains.rdclient.daemon.IFrontendProtocolMarkupExtension
import com.jetbrains.rdclient.daemon.IProtocolHighlighterModelHandler
import com.jetbrains.rdclient.daemon.IProtocolHighlighterModelSupport

internal class FrontendCompletionInlayModelSupport : IProtocolHighlighterModelSupport {
  override fun createHandler(lifetime: Lifetime,
                             project: Project?,
                             session: ClientAppSession,
                             markupModel: RdMarkupModel,
                             document: Document): IProtocolHighlighterModelHandler? {
    // Markup bound only to a document gets no completion handler.
    return null
  }

  override fun createHandler(lifetime: Lifetime,
                             project: Project?,
                             session: ClientAppSession,
                             markupModel: RdMarkupModel,
                             editor: Editor): IProtocolHighlighterModelHandler? {
    val eventsModel = IFrontendProtocolMarkupExtension.getExtension(markupModel, CompletionInlayEventsModelExtension.COMPLETION_INLAY_EVENTS_MODEL_EXTENSION_KEY)
    // A single listener instance is kept so that the same object can later be removed. Any click
    // in the editor fires the escape signal.
    val mouseListener = object : EditorMouseListener {
      override fun mouseClicked(event: EditorMouseEvent) {
        eventsModel.escapeInlineCompletion.fire(Unit)
      }
    }
    // Runs on each new value of hasInlineCompletionSession for as long as the lifetime is alive.
    eventsModel.hasInlineCompletionSession.advise(lifetime) {
      if (it) {
        editor.addEditorMouseListener(mouseListener)
        // Storing the signal under escapeKey makes it reachable from the editor itself, and it
        // also records that the listener was added.
        editor.putUserData(escapeKey, eventsModel.escapeInlineCompletion)
      } else {
        // removeUserData returns the previous value, so the listener is removed only if a true
        // value added it earlier; a false with no earlier true does nothing.
        if (editor.removeUserData(escapeKey) != null) {
          editor.removeEditorMouseListener(mouseListener)
        }
      }
    }

    // The session subscription above stays active even when the editor is not an EditorImpl and no
    // handler is returned.
    if (editor !is EditorImpl) return null

    return FrontendCompletionInlayModelHandler(editor)
  }
}

internal val escapeKey = Key.create<ISignal<Unit>>("frontend.inlay.completion.esc")

/**
 * Creates the inlay at the model's start offset, relating it to the preceding text, and renders
 * the converted blocks in order.
 */
internal fun CompletionSuffixInlayHighlighterModel.addInlay(editor: Editor): Inlay<*> {
  val renderBlocks = blocks.map { it.toRenderBlock() }
  // Suffixes go inline after the caret text. Other completions become a block element shown below
  // the line with priority 1.
  return if (isSuffix) {
    editor.inlayModel.addInlineElement(
      start,
      true,
      InlineCompletionLineRenderer(editor, renderBlocks)
    )
  } else {
    editor.inlayModel.addBlockElement(
      start,
      true,
      false,
      1,
      InlineCompletionLineRenderer(editor, renderBlocks)
    )
  }
}

/**
 * Keeps the block text and converts the protocol attributes into editor TextAttributes.
 */
private fun InlineCompletionTextBlock.toRenderBlock(): InlineCompletionRenderTextBlock =
  InlineCompletionRenderTextBlock(text, attributes.toTextAttributes())

/**
 * Returns false for any renderer that is not an InlineCompletionLineRenderer. For example, a
 * suffix model compared with a block-placed inlay fails on placement even when the texts match.
 */
internal fun CompletionSuffixInlayHighlighterModel.compare(other: Inlay<*>): Boolean {
  val otherRenderer = other.renderer
  if (otherRenderer !is InlineCompletionLineRenderer) return false

  val texts = blocks.map { it.text }
  // Attributes are converted first so that both lists hold TextAttributes and compare by their
  // equals. Order matters, so equal blocks in a different order do not match.
  val attributes = blocks.map { it.attributes.toTextAttributes() }
  val otherTexts = otherRenderer.blocks.map { it.text }
  val otherAttributes = otherRenderer.blocks.map { it.attributes }
  // INLINE placement corresponds to a suffix, which mirrors the choice made in addInlay.
  val otherIsSuffix = other.placement == Inlay.Placement.INLINE

  return isSuffix == otherIsSuffix &&
         texts == otherTexts &&
         attributes == otherAttributes
}
