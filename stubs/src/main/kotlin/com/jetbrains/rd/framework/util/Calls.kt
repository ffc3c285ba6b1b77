// Stand-in for the protocol library's coroutine helpers for calls: a handler that suspends.
package com.jetbrains.rd.framework.util

import com.jetbrains.rd.framework.RdFault
import com.jetbrains.rd.framework.RdTaskResult
import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.framework.impl.RdTask
import com.jetbrains.rd.util.reactive.IScheduler
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/** Answers each request with what the suspending handler returns; the handler is cancelled when the call's lifetime ends. */
fun <TReq, TRes> RdCall<TReq, TRes>.setSuspend(
  cancellationScheduler: IScheduler? = null,
  handlerScheduler: IScheduler? = null,
  handler: suspend (Lifetime, TReq) -> TRes,
) = set(cancellationScheduler, handlerScheduler) { lifetime, request ->
  val task = RdTask<TRes>()
  val scope = CoroutineScope(Dispatchers.Unconfined)
  lifetime.onTermination { scope.cancel() }
  scope.launch {
    task.complete(
      try {
        RdTaskResult.Success(handler(lifetime, request))
      }
      catch (e: CancellationException) {
        RdTaskResult.Cancelled()
      }
      catch (e: Throwable) {
        RdTaskResult.Fault(RdFault(e.message ?: e.toString(), e))
      }
    )
  }
  task
}
