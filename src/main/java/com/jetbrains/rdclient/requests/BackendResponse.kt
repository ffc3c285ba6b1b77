/*
 * A backend response to the speculative request named by requestId. Success compares with, applies
 * (possibly virtually) and completes the request, and may carry a new retry timestamp.
 * RetryRequired carries a global one instead.
 */
package com.jetbrains.rdclient.requests

import com.jetbrains.rd.ide.requests.PatchEngineRetryTimestampWithGeneration
import com.jetbrains.rd.ide.requests.SpeculativelyEqualsResult

sealed interface BackendResponse<TContext, out TReq : SpeculativeRequest<TContext>> : ChangeFromBackend<TContext, TReq> {
  val requestId: Long

  interface Success<TContext, out TReq : SpeculativeRequest<TContext>> : BackendResponse<TContext, TReq> {
    fun compare(req: @UnsafeVariance TReq): SpeculativelyEqualsResult
    fun apply(virtually: Boolean, req: @UnsafeVariance TReq, context: TContext)
    fun complete(req: @UnsafeVariance TReq, context: TContext)
    val newRetryTimestamp: PatchEngineRetryTimestampWithGeneration?
  }

  /**
   * Unlike the optional timestamp in Success, this global retry timestamp is never null.
   */
  interface RetryRequired<TContext, out TReq : SpeculativeRequest<TContext>> : BackendResponse<TContext, TReq> {
    val newGlobalRetryTimestamp: PatchEngineRetryTimestampWithGeneration
  }
}
