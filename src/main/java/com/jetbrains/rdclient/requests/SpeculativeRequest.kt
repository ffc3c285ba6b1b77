/*
 * A request the queue processor can undo, redo and send again with a newer retry timestamp.
 */
package com.jetbrains.rdclient.requests

import com.jetbrains.rd.ide.requests.PatchEngineRetryTimestampWithGeneration

interface SpeculativeRequest<TContext> {
  val uniqueId: Long

  fun rollback(virtually: Boolean, context: TContext)
  fun replay(virtually: Boolean, context: TContext)
  fun send(globalRetryTimestamp: PatchEngineRetryTimestampWithGeneration)
}
