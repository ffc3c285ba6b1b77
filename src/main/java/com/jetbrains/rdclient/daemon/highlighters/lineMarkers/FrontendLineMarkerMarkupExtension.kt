/*
 * Supplies the two extra protocol models that line markers need on a document's markup model: a
 * tooltip provider model and a line marker action model, each named by its companion key's
 * toString value.
 */
package com.jetbrains.rdclient.daemon.highlighters.lineMarkers

import com.intellij.openapi.editor.Document
import com.intellij.openapi.util.Key
import com.jetbrains.rd.ide.model.LineMarkerActionModel
import com.jetbrains.rd.ide.model.MarkupModelExtension
import com.jetbrains.rd.ide.model.TooltipProviderModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.daemon.IFrontendProtocolMarkupExtension

internal class FrontendLineMarkerMarkupExtension : IFrontendProtocolMarkupExtension {
  companion object {
    /**
     * These keys are also passed to getExtension in FrontendLineMarkerModelSupportKt to fetch the
     * models back.
     */
    val LINE_MARKER_TOOLTIPS_KEY = Key<TooltipProviderModel>("LINE_MARKER_TOOLTIPS_KEY")
    val LINE_MARKER_ACTIONS_KEY = Key<LineMarkerActionModel>("LINE_MARKER_ACTIONS_KEY")
  }

  /**
   * Ignores lifetime and document; each call builds new model instances.
   */
  override fun createExtensions(lifetime: Lifetime, document: Document): List<MarkupModelExtension> {
    return listOf(
      TooltipProviderModel(LINE_MARKER_TOOLTIPS_KEY.toString()),
      LineMarkerActionModel(LINE_MARKER_ACTIONS_KEY.toString())
    )
  }
}
