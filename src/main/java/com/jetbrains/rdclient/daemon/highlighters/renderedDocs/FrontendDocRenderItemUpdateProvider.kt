/*
 * Gives the platform's doc-render update mechanism the frontend items for an editor by asking
 * FrontendDocRenderManager for them.
 */
package com.jetbrains.rdclient.daemon.highlighters.renderedDocs

import com.intellij.codeInsight.documentation.render.DocRenderItem
import com.intellij.codeInsight.documentation.render.DocRenderItemUpdateProvider
import com.intellij.openapi.editor.Editor

class FrontendDocRenderItemUpdateProvider : DocRenderItemUpdateProvider {
  override fun getItems(editor: Editor): Collection<DocRenderItem> = FrontendDocRenderManager.getItems(editor)
}
