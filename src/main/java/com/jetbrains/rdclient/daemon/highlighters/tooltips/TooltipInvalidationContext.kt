/*
 * Calls the action each time the markup model's daemon state fires, for as long as the given
 * lifetime is alive.
 */
package com.jetbrains.rdclient.daemon.highlighters.tooltips

import com.jetbrains.rd.ide.model.RdMarkupModel
import com.jetbrains.rd.util.lifetime.Lifetime

class TooltipInvalidationContext(
  private val markupModel: RdMarkupModel,
) {
  fun invalidated(lifetime: Lifetime, action: () -> Unit) {
    markupModel.daemon.state.advise(lifetime) {
      action()
    }
  }
}
