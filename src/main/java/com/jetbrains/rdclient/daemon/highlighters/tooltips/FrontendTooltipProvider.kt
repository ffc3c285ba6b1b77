/*
 * Sends tooltip requests for highlighters over the protocol and keeps a counter that marks earlier
 * answers as stale. currentTimestamp starts at 0 and goes up each time the invalidation context
 * fires. Calculators compare it with the value they saw at request time. requestTooltip logs an
 * error and returns if the lifetime has ended, returns silently if the markup model is not ready,
 * and otherwise starts an async call whose action runs only on success. create picks the test
 * variant in unit test mode.
 */
package com.jetbrains.rdclient.daemon.highlighters.tooltips

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.framework.impl.startAndAdviseSuccess
import com.jetbrains.rd.ide.model.RdMarkupModel
import com.jetbrains.rd.ide.model.TooltipModel
import com.jetbrains.rd.ide.model.TooltipProviderModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rd.util.reactive.hasTrueValue

open class FrontendTooltipProvider(
  val lifetime: Lifetime,
  debugNameProvider: () -> String,
  protected val providerModel: TooltipProviderModel,
  protected val markupModel: RdMarkupModel,
  invalidationContext: TooltipInvalidationContext,
) {
  var currentTimestamp: Int = 0
    private set

  /**
   * The name is built only when an error is logged.
   */
  private val debugName by lazy(debugNameProvider)

  init {
    // The subscription lasts for the provider's lifetime, so the counter stops changing once it
    // ends.
    invalidationContext.invalidated(lifetime) { currentTimestamp++ }
  }

  open fun requestTooltip(id: Long, action: (TooltipModel) -> Unit) {
    if (lifetime.isNotAlive) {
      logger.error("Requesting tooltip for highlighter in already disposed markup. document: $debugName")
      return
    }

    if (!markupModel.isReady.hasTrueValue) {
      return
    }
    providerModel.getTooltip.startAndAdviseSuccess(id, action)
  }

  companion object {
    @JvmStatic
    protected val logger = Logger.getInstance(
      FrontendTooltipProvider::class.java)

    fun create(
      lifetime: Lifetime,
      markupModel: RdMarkupModel,
      debugNameProvider: () -> String,
      providerModel: TooltipProviderModel
    ) : FrontendTooltipProvider {
      val invalidationContext = TooltipInvalidationContext(markupModel)
      return if (ApplicationManager.getApplication().isUnitTestMode) {
        FrontendInTestTooltipProvider(lifetime, debugNameProvider, providerModel, markupModel, invalidationContext)
      }
      else {
        FrontendTooltipProvider(lifetime, debugNameProvider, providerModel, markupModel, invalidationContext)
      }
    }
  }
}
