/*
 * Collects conflict statistics for one rebase session and reports them as usage events. While the
 * session runs, trackConflict adds each positive conflict count to a running total, logs a
 * per-call conflict event, and keeps the first such call as the primary conflict.
 * trackRestoredChanges adds up changes that were brought back. reportSummary is meant to be called
 * last: it logs one rebase event with the totals, the primary conflict's request details and the
 * time elapsed since construction.
 */
package com.jetbrains.rdclient.diagnostics

import com.jetbrains.rd.ide.model.ChangeReason
import com.jetbrains.rd.tracing.SyncEventsLogger
import com.jetbrains.rd.tracing.SyncEventsLogger.withActionId
import com.jetbrains.rd.tracing.SyncEventsLogger.withBackendChangeReason
import com.jetbrains.rd.tracing.SyncEventsLogger.withConflictStats
import com.jetbrains.rd.tracing.SyncEventsLogger.withDuration
import com.jetbrains.rd.tracing.SyncEventsLogger.withFileTypeAndLanguage
import com.jetbrains.rd.tracing.SyncEventsLogger.withRebaseSessionType
import com.jetbrains.rd.tracing.SyncEventsLogger.withRebaseStats
import com.jetbrains.rd.tracing.SyncEventsLogger.withRequestType
import com.jetbrains.rdclient.requests.FrontendAsyncRequest
import kotlin.time.DurationUnit
import kotlin.time.toDuration

class ConflictTracker(
  val sessionType: SyncEventsLogger.RebaseSessionType = SyncEventsLogger.RebaseSessionType.OTHER,
  val backendChangeReason: ChangeReason? = null,
  val backendChangeReasonExtra: String? = null,
  val backendBatchSize: Int = 0,
  val batchSize: Int,
) {
  /**
   * Taken at construction from the monotonic nanosecond clock, so the summary duration covers the
   * tracker's whole lifetime up to reportSummary.
   */
  private val startTime = System.nanoTime()

  data class ConflictEvent(val conflictsCount: Int, val requestType: Class<*>?, val actionRequestFusData: ActionRequestFusData?)

  var primaryConflict: ConflictEvent? = null

  private var restoredChangesCount = 0

  // Number of changes that were in conflict and were involved in the rebase.
  // Changes involved in the rebase are either restored or cancelled soon enough.
  private var totalConflictsCount = 0

  fun trackConflict(request: FrontendAsyncRequest?, conflicts: Int) {
    // Zero or negative counts change nothing: no total, no primary conflict, no event.
    if (conflicts <= 0) return

    totalConflictsCount += conflicts

    val requestType = request?.javaClass
    val actionRequestFusData = request?.actionRequestFusData()

    // The first conflict is kept as the primary one for the summary
    if (primaryConflict == null) {
      primaryConflict = ConflictEvent(conflicts, requestType, actionRequestFusData)
    }
    // One event per call, carrying this call's count rather than the running total.
    SyncEventsLogger.CONFLICT_EVENT.log(null) {
      withRebaseSessionType(sessionType)
      withRequestType(requestType)
      withActionId(actionRequestFusData?.actionId)
      withConflictStats(conflicts)
      withBackendChangeReason(backendChangeReason, backendChangeReasonExtra, backendBatchSize)
      withFileTypeAndLanguage(actionRequestFusData?.fileType, actionRequestFusData?.fileLanguage, actionRequestFusData?.injectedLanguage)
    }
  }

  fun trackRestoredChanges(count: Int) {
    // Added without any check; the summary derives cancelled changes as the conflict total minus
    // this sum.
    restoredChangesCount += count
  }

  fun reportSummary() {
    // Sessions with no recorded conflicts log no summary at all.
    if (totalConflictsCount == 0) return
    val primaryConflict = primaryConflict
    // Holds because trackConflict sets primaryConflict whenever it raises the total; otherwise
    // this throws IllegalArgumentException.
    require(primaryConflict != null) { "totalConflictsCount > 0 but primaryConflict is null" }
    // Truncated to whole milliseconds, e.g. 2,700,000 ns elapsed gives 2.
    val duration = (System.nanoTime() - startTime).toDuration(DurationUnit.NANOSECONDS).inWholeMilliseconds
    // For example, 5 conflicts with 3 restored gives 2 cancelled.
    val cancelledChanges = totalConflictsCount - restoredChangesCount
    val actionRequestFusData = primaryConflict.actionRequestFusData

    SyncEventsLogger.REBASE_EVENT.log(null) {
      withRebaseSessionType(sessionType)
      withRequestType(primaryConflict.requestType)
      withActionId(actionRequestFusData?.actionId)
      withDuration(duration)
      withRebaseStats(totalConflictsCount, restoredChangesCount, cancelledChanges, batchSize)
      withBackendChangeReason(backendChangeReason, backendChangeReasonExtra, backendBatchSize)
      withFileTypeAndLanguage(actionRequestFusData?.fileType, actionRequestFusData?.fileLanguage, actionRequestFusData?.injectedLanguage)
    }
  }
}
