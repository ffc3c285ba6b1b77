/*
 * Holds the doc-render state of one highlighter: its custom fold region, the text to render, its
 * gutter renderer and its owner id.
 */
package com.jetbrains.rdclient.daemon.highlighters.renderedDocs

import com.intellij.openapi.editor.CustomFoldRegion
import com.intellij.openapi.editor.markup.GutterIconRenderer
import com.jetbrains.rd.ide.model.DocRenderFoldingModel

data class DocRenderInfo(
  var region: CustomFoldRegion?,
  val textToRender: String?,
  var gutterRenderer: GutterIconRenderer?,
  val id: Long
) {
  /**
   * Starts with no region, and id takes the model's ownerId rather than its id.
   */
  constructor(model: DocRenderFoldingModel, gutterRenderer: GutterIconRenderer?) : this(null, model.textToRender, gutterRenderer, model.ownerId)
}
