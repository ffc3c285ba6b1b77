package com.jetbrains.rdclient.daemon.highlighters.inlays

import com.intellij.codeInsight.hints.ConstrainedPresentation
import com.intellij.codeInsight.hints.HorizontalConstraints
import com.intellij.codeInsight.hints.InlineInlayRenderer
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.editor.Inlay

/**
 * Inline (and after-line-end) hint renderer that carries the backend inlay's id and info, so the
 * frontend can match it to its highlighter.
 */
class FrontendInlineHintRenderer(
  override val id: Long,
  override val info: InlayInfo,
  constrainedPresentations: Collection<ConstrainedPresentation<*, HorizontalConstraints>>
) : InlineInlayRenderer(constrainedPresentations), FrontendInlayRenderer {

  /**
   * The menu depends only on whether the backend inlay has an interaction controller. The inlay
   * argument is not consulted.
   */
  override fun getContextMenuGroup(inlay: Inlay<*>): ActionGroup? =
    getContextMenuGroup(info.inlayProperties.hasInteractionController)
}
