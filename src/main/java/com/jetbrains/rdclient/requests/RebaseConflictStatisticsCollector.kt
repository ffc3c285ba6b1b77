/*
 * Reports rebase statistics per context: the conflicting request, the backend response and the
 * count of undone requests.
 */
package com.jetbrains.rdclient.requests

interface RebaseConflictStatisticsCollector<TContext, TReq : SpeculativeRequest<TContext>> {

  fun collectRebase(context: TContext, conflictingRequest: TReq?, response: ChangeFromBackend<TContext, TReq>?, undoneRequests: Int)
  fun collectRedone(context: TContext, undoneRequests: Int)

}
