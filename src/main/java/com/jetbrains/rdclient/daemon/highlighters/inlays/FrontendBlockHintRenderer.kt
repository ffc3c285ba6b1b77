/*
 * Renders a block inlay hint by reusing the platform's padded block renderer with the given
 * presentations, and exposes the id and inlay info through FrontendInlayRenderer.
 */
package com.jetbrains.rdclient.daemon.highlighters.inlays

import com.intellij.codeInsight.hints.BlockConstraints
import com.intellij.codeInsight.hints.BlockInlayWithIndentPaddingProvider
import com.intellij.codeInsight.hints.BlockInlayWithPaddingRenderer
import com.intellij.codeInsight.hints.ConstrainedPresentation
import com.intellij.codeInsight.hints.presentation.PresentationFactory
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.editor.Inlay

class FrontendBlockHintRenderer(
  override val id: Long,
  override val info: InlayInfo,
  paddingProvider: BlockInlayWithIndentPaddingProvider,
  factory: PresentationFactory,
  constrainedPresentations: Collection<ConstrainedPresentation<*, BlockConstraints>>
) : BlockInlayWithPaddingRenderer(paddingProvider, factory, constrainedPresentations), FrontendInlayRenderer {

  /**
   * The menu is chosen only by whether the inlay properties report an interaction controller. The
   * inlay argument is ignored, and the single-argument overload does the work.
   */
  override fun getContextMenuGroup(inlay: Inlay<*>): ActionGroup? =
    getContextMenuGroup(info.inlayProperties.hasInteractionController)
}
