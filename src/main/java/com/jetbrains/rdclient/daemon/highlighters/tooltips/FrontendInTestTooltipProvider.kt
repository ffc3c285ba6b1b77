/*
 * Test tooltip provider that forwards each request to the base overload, passing the global
 * SYNCHRONOUS_TOOLTIPS flag to choose the mode.
 */
package com.jetbrains.rdclient.daemon.highlighters.tooltips

import com.jetbrains.rd.ide.model.RdMarkupModel
import com.jetbrains.rd.ide.model.TooltipModel
import com.jetbrains.rd.ide.model.TooltipProviderModel
import com.jetbrains.rd.util.lifetime.Lifetime

@Suppress("UnstableApiUsage")
internal class FrontendInTestTooltipProvider(
  lifetime: Lifetime,
  debugNameProvider: () -> String,
  providerModel: TooltipProviderModel,
  markupModel: RdMarkupModel,
  invalidationContext: TooltipInvalidationContext
) : FrontendSynchronousTooltipProvider(lifetime, debugNameProvider, providerModel, markupModel, invalidationContext) {

  companion object {
    /**
     * Mutable and shared by every instance; each request reads it at call time, so changing it
     * affects all later requests.
     */
    var SYNCHRONOUS_TOOLTIPS = false
  }

  override fun requestTooltip(id: Long, action: (TooltipModel) -> Unit) {
    requestTooltip(SYNCHRONOUS_TOOLTIPS, id, action)
  }
}
