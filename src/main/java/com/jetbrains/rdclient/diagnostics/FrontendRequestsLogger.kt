/*
 * Turns request lifecycle callbacks into timing events. When a batch is sent, it logs each
 * request's time spent queued since submission. On completion, it logs the total time since
 * submission together with a classified response type. Requests without a submission timestamp are
 * skipped in both paths, and the submission callback itself records nothing.
 */
package com.jetbrains.rdclient.diagnostics

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.ide.model.RdFailureResponse
import com.jetbrains.rd.ide.model.RdNoEditorFoundResponse
import com.jetbrains.rd.ide.model.RdResponse
import com.jetbrains.rd.ide.model.RdRetryResponse
import com.jetbrains.rd.ide.model.RdSuccessResponse
import com.jetbrains.rd.tracing.SyncEventsLogger
import com.jetbrains.rd.tracing.SyncEventsLogger.withFileTypeAndLanguage
import com.jetbrains.rd.tracing.SyncEventsLogger.withRequestType
import com.jetbrains.rd.tracing.SyncEventsLogger.withResponseType
import com.jetbrains.rdclient.requests.FrontendAsyncRequest
import com.jetbrains.rdclient.requests.FrontendAsyncRequestListener
import kotlin.time.DurationUnit
import kotlin.time.toDuration

class FrontendRequestsLogger : FrontendAsyncRequestListener {
  /**
   * Nothing is needed here because the elapsed times come from request.submissionTime.
   */
  override fun requestSubmitted(session: ClientAppSession, request: FrontendAsyncRequest) {
  }

  override fun requestsSent(session: ClientAppSession, requests: List<FrontendAsyncRequest>) {
    for (request in requests) {
      // continue skips only this request; the rest of the batch is still logged.
      val actionRequestStartTimeNs = request.submissionTime ?: continue
      val actionRequestFusData = request.actionRequestFusData()

      SyncEventsLogger.logRequestInQueueDuration(
        tillNow(actionRequestStartTimeNs).inWholeMilliseconds,
        actionRequestFusData?.actionId
      ) {
        withRequestType(request.javaClass)
        withFileTypeAndLanguage(actionRequestFusData?.fileType, actionRequestFusData?.fileLanguage, actionRequestFusData?.injectedLanguage)
      }
    }
  }

  override fun requestCompleted(session: ClientAppSession, request: FrontendAsyncRequest, response: RdResponse) {
    // Without a submission time there is no start point, so no completion event is logged.
    val actionRequestStartTimeNs = request.submissionTime ?: return
    val actionRequestFusData = request.actionRequestFusData()

    SyncEventsLogger.logRequestCompleted(
      tillNow(actionRequestStartTimeNs).inWholeMilliseconds,
      actionRequestFusData?.actionId
    ) {
      withRequestType(request.javaClass)
      withResponseType(response.toResponseType())
      withFileTypeAndLanguage(actionRequestFusData?.fileType, actionRequestFusData?.fileLanguage, actionRequestFusData?.injectedLanguage)
    }
  }

  /**
   * Types are tested in order and the first match wins; any response type not listed maps to
   * UNKNOWN.
   */
  private fun RdResponse.toResponseType() = when (this) {
    is RdSuccessResponse -> SyncEventsLogger.ResponseType.SUCCESS
    is RdRetryResponse -> SyncEventsLogger.ResponseType.RETRY
    is RdNoEditorFoundResponse -> SyncEventsLogger.ResponseType.FAILURE_EDITOR_UNBOUND_RECENTLY
    is RdFailureResponse -> SyncEventsLogger.ResponseType.FAILURE
    else -> SyncEventsLogger.ResponseType.UNKNOWN
  }

  /**
   * Expects a System.nanoTime-based start; callers truncate the result, e.g. 1,999,999 ns becomes
   * 1 whole millisecond.
   */
  private fun tillNow(startTimeNs: Long) = (System.nanoTime() - startTimeNs).toDuration(DurationUnit.NANOSECONDS)
}
