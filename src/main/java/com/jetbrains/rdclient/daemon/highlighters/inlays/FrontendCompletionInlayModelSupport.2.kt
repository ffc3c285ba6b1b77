package com.jetbrains.rdclient.daemon.highlighters.inlays

import com.intellij.codeInsight.inline.completion.render.InlineCompletionLineRenderer
import com.intellij.codeInsight.inline.completion.render.InlineCompletionRenderTextBlock
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.util.Key
import com.jetbrains.rd.ide.model.CompletionSuffixInlayHighlighterModel
import com.jetbrains.rd.ide.model.InlineCompletionTextBlock
import com.jetbrains.rd.platform.daemon.toTextAttributes
import com.jetbrains.rd.util.reactive.ISignal

internal val escapeKey = Key.create<ISignal<Unit>>("frontend.inlay.completion.esc")

/**
 * Suffixes become an inline element at start; otherwise a block element is placed below the line
 * (showAbove false) with priority 1.
 */
internal fun CompletionSuffixInlayHighlighterModel.addInlay(editor: Editor): Inlay<*> {
  val renderBlocks = blocks.map { it.toRenderBlock() }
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

private fun InlineCompletionTextBlock.toRenderBlock(): InlineCompletionRenderTextBlock =
  InlineCompletionRenderTextBlock(text, attributes.toTextAttributes())

/**
 * Matches on kind, block texts and attributes only; the offset is not compared, and any other
 * renderer type never matches.
 */
internal fun CompletionSuffixInlayHighlighterModel.compare(other: Inlay<*>): Boolean {
  val otherRenderer = other.renderer
  if (otherRenderer !is InlineCompletionLineRenderer) return false

  val texts = blocks.map { it.text }
  val attributes = blocks.map { it.attributes }
  val otherTexts = otherRenderer.blocks.map { it.text }
  val otherAttributes = otherRenderer.blocks.map { it.attributes }
  // An INLINE placement marks a suffix inlay, matching how addInlay creates it.
  val otherIsSuffix = other.placement == Inlay.Placement.INLINE

  return isSuffix == otherIsSuffix &&
         texts == otherTexts &&
         attributes == otherAttributes
}
