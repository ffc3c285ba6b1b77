/*
 * Gives each rendered documentation item a DocRenderer whose link clicks go through the shared
 * MixingProjectingDocRenderLinkActivationHandler singleton.
 */
package com.jetbrains.rdclient.quickDoc.mixproj

import com.intellij.codeInsight.documentation.render.DocRenderItem
import com.intellij.codeInsight.documentation.render.DocRenderer
import com.intellij.codeInsight.documentation.render.DocRendererProvider

private class MixingProjectingDocRendererProvider : DocRendererProvider {
  override fun provideDocRenderer(item: DocRenderItem): DocRenderer {
    return DocRenderer(item, MixingProjectingDocRenderLinkActivationHandler)
  }
}
