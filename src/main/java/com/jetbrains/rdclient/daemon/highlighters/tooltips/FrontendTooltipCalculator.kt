package com.jetbrains.rdclient.daemon.highlighters.tooltips

import com.jetbrains.rd.ide.model.NotCalculatedTooltipModel
import com.jetbrains.rd.ide.model.TooltipModel

import java.util.concurrent.atomic.AtomicBoolean

internal abstract class FrontendTooltipCalculator(
  private val modelId: Long,
  private val provider: FrontendTooltipProvider,
) {
  private val requested = AtomicBoolean()
  private var tooltipTimestamp = -1
  private var requestTimestamp = -1

  abstract fun updateData(tooltipModel: TooltipModel?)

  fun calculateTooltip() {
    // A negative id has no model to request.
    if (modelId < 0) return

    val currentTimestamp = provider.currentTimestamp
    if (tooltipTimestamp == currentTimestamp) return

    // At most one request is in flight per timestamp; the flag is cleared once a model arrives. A
    // request sent before the last invalidation no longer holds it, since one that the provider
    // dropped (the markup not ready) or that failed never answers.
    if (!requested.compareAndSet(false, true) && requestTimestamp == currentTimestamp) {
      return
    }
    // Stored before requesting so repeated calls at the same timestamp return early.
    tooltipTimestamp = currentTimestamp
    requestTimestamp = currentTimestamp

    // don't show old calculated tooltip
    updateData(null)

    provider.requestTooltip(modelId) { applyUpdateWithRetry(it, provider, currentTimestamp, CALCULATION_RETRY_LIMIT) }
  }

  private fun applyUpdateWithRetry(
    model: TooltipModel,
    provider: FrontendTooltipProvider,
    currentTimestamp: Int,
    retry: Int
  ) {
    try {
      // Accepted only if no invalidation happened meanwhile and the model was actually calculated.
      if (currentTimestamp == provider.currentTimestamp && model !is NotCalculatedTooltipModel) {
        updateData(model)
        return
      }

      if (retry > 0) {
        updateData(model)
        requestTimestamp = provider.currentTimestamp
        provider.requestTooltip(modelId) { applyUpdateWithRetry(it, provider, provider.currentTimestamp, retry - 1) }
        // Resetting to -1 makes the next calculateTooltip request again even at an unchanged
        // timestamp.
        tooltipTimestamp = -1
      }
      else {
        // After 10 retries the last model is applied as is.
        updateData(model)
      }
    }
    finally {
      requested.set(false)
    }
  }

  companion object {
    private const val CALCULATION_RETRY_LIMIT = 10
  }
}
