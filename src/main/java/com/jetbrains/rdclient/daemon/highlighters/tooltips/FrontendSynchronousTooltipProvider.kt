/*
 * Provides tooltips with blocking requests. Each request waits on the protocol call, using the
 * long-running timeout, and then runs the action on the calling thread. Requests are dropped
 * without calling the action when the markup model is not ready. Subclasses can choose the
 * blocking path or the base asynchronous path per call through the protected overload.
 */
package com.jetbrains.rdclient.daemon.highlighters.tooltips

import com.jetbrains.rd.framework.impl.RpcTimeouts
import com.jetbrains.rd.ide.model.RdMarkupModel
import com.jetbrains.rd.ide.model.TooltipModel
import com.jetbrains.rd.ide.model.TooltipProviderModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.hasTrueValue

/*
 * Tooltip provider which requests tooltips synchronously: the request blocks until the answer arrives
 * and the action is called on the requesting thread.
 */
internal open class FrontendSynchronousTooltipProvider(
  lifetime: Lifetime, debugNameProvider: () -> String,
  providerModel: TooltipProviderModel, markupModel: RdMarkupModel,
  invalidationContext: TooltipInvalidationContext,
) : FrontendTooltipProvider(lifetime, debugNameProvider, providerModel, markupModel, invalidationContext) {

  companion object {
    /**
     * The lock lives in the companion, so one lock is shared by every instance and at most one
     * synchronous request waits at a time across all of them.
     */
    private val lock = Object()
  }

  override fun requestTooltip(id: Long, action: (TooltipModel) -> Unit) {
    requestTooltipSynchronously(id, action)
  }

  private fun requestTooltipSynchronously(id: Long, action: (TooltipModel) -> Unit) {
    synchronized(lock) {
      logger.debug("Starting synchronous tooltip request...")
      // Readiness is checked inside the lock, just before the blocking call.
      if (markupModel.isReady.hasTrueValue) {
        val tooltipModel = providerModel.getTooltip.sync(id, RpcTimeouts.longRunning)
        action.invoke(tooltipModel)
      }
    }
  }

  /**
   * When sync is false, the request goes through the base provider's asynchronous path.
   */
  protected fun requestTooltip(sync: Boolean, id: Long, action: (TooltipModel) -> Unit) {
    if (sync) {
      requestTooltipSynchronously(id, action)
    }
    else {
      super.requestTooltip(id, action)
    }
  }
}
