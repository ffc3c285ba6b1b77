/*
 * Registers a BlockInlayComponentsModel as a markup model extension for editors only, while
 * document-level markup gets none. The model is named by the string form of the companion key.
 */
package com.jetbrains.rdclient.daemon.highlighters.inlays

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Key
import com.jetbrains.rd.ide.model.BlockInlayComponentsModel
import com.jetbrains.rd.ide.model.MarkupModelExtension
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.daemon.IFrontendProtocolMarkupExtension

class BlockInlaysModelExtension : IFrontendProtocolMarkupExtension {
  companion object {
    /**
     * The string form of this key becomes the name of each model created for an editor.
     */
    val BLOCK_INLAYS_MODEL_EXTENSION_KEY: Key<BlockInlayComponentsModel> = Key(
      "BLOCK_INLAYS_MODEL_EXTENSION_KEY")
  }

  override fun createExtensions(lifetime: Lifetime, document: Document): List<MarkupModelExtension> {
    return emptyList()
  }

  /**
   * A new model is built on every call, so no two editors share one instance.
   */
  override fun createExtensions(lifetime: Lifetime, editor: Editor): List<MarkupModelExtension> {
    return listOf(BlockInlayComponentsModel(BLOCK_INLAYS_MODEL_EXTENSION_KEY.toString()))
  }
}
