package com.jetbrains.rdclient.util.idea

import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.IRdCall
import com.jetbrains.rd.framework.RdTaskResult
import com.jetbrains.rd.framework.impl.RpcTimeouts
import com.jetbrains.rd.util.lifetime.Lifetime
import java.awt.EventQueue
import java.time.Duration

private val logger = Logger.getInstance("#com.jetbrains.rdclient.util.idea.CallSynchronously")

/**
 * Calls the other side and waits for its answer, on the UI thread keeping the protocol's events
 * flowing meanwhile. Null when the call fails, is cancelled (the lifetime ended) or times out.
 */
fun <TReq, TRes> IRdCall<TReq, TRes>.callSynchronously(
  request: TReq,
  protocol: IProtocol,
  sessionLifetime: Lifetime = Lifetime.Eternal,
  timeouts: RpcTimeouts? = null,
): TRes? {
  // Nested in the session's lifetime, so ending the session cancels the call.
  val callLifetime = sessionLifetime.createNested()
  // Ends the call when the protocol ends first.
  val protocolWatch = protocol.lifetime.createNested()
  protocolWatch.onTermination { callLifetime.terminate() }
  try {
    val task = start(callLifetime, request)
    // Uses the default timeouts when none are given. The deadline is errorAwaitTimeMs from now, on
    // the monotonic clock.
    val deadline = System.nanoTime() + Duration.ofMillis((timeouts ?: RpcTimeouts.default).errorAwaitTimeMs).toNanos()
    while (task.result.valueOrNull == null && System.nanoTime() < deadline) {
      // On the UI thread the wait pumps events for 10 ms at a time, so events queued there keep
      // being dispatched while it waits. Any other thread just sleeps 1 ms.
      if (EventQueue.isDispatchThread()) pumpMessages(minimalIntervalToSleepBetweenPumping) else Thread.sleep(1)
    }
    return when (val result = task.result.valueOrNull) {
      is RdTaskResult.Success -> result.value
      // No result by the deadline.
      null -> null.also { logger.warn("${protocol.name}: no answer to $request in time") }
      else -> null.also { logger.warn("${protocol.name}: the call with $request ended with $result") }
    }
  }
  finally {
    // Detaches from the protocol's lifetime, so a finished call leaves no callback there.
    protocolWatch.terminate()
  }
}
