/*
 * A backend-started change that checks conflicts with speculative requests and applies itself. Its
 * executed does nothing.
 */
package com.jetbrains.rdclient.requests

internal interface BackendOriginatedChange<TContext, out TReq : SpeculativeRequest<TContext>> : ChangeFromBackend<TContext, TReq> {
  fun conflictsWith(req: @UnsafeVariance TReq): Boolean
  fun apply(context: TContext)
  override fun executed() {}
}
