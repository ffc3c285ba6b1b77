/*
 * Adds a tooltip provider model to the markup model's protocol extensions. For each document,
 * createExtensions returns one TooltipProviderModel named after the key's string, and the
 * companion key is what highlighterTooltipProviderModel later uses to look that model up.
 */
package com.jetbrains.rdclient.daemon.highlighters.tooltips

import com.intellij.openapi.editor.Document
import com.intellij.openapi.util.Key
import com.jetbrains.rd.ide.model.MarkupModelExtension
import com.jetbrains.rd.ide.model.TooltipProviderModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.daemon.IFrontendProtocolMarkupExtension

class FrontendTooltipProtocolMarkupExtension : IFrontendProtocolMarkupExtension {
  override fun createExtensions(lifetime: Lifetime, document: Document): List<MarkupModelExtension> {
    // Every document gets the same kind of model; the lifetime and document arguments are not
    // used.
    return listOf(TooltipProviderModel(TOOLTIP_PROVIDER_MODEL_KEY.toString()))
  }

  companion object {
    val TOOLTIP_PROVIDER_MODEL_KEY: Key<TooltipProviderModel> = Key("TOOLTIP_PROVIDER_MODEL_KEY")
  }
}
