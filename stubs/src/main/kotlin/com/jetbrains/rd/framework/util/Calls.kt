// Stand-in for the protocol library's coroutine helpers for calls (a handler that suspends) and properties.
package com.jetbrains.rd.framework.util

import com.jetbrains.rd.framework.RdFault
import com.jetbrains.rd.framework.RdTaskResult
import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.framework.impl.RdTask
import com.jetbrains.rd.util.reactive.IScheduler
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.adviseUntil
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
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

/** Completes once the property is true; cancelled when the lifetime ends before. */
fun IPropertyView<Boolean>.nextTrueValueAsync(lifetime: Lifetime): Deferred<Boolean> = CompletableDeferred<Boolean>().also { result ->
  lifetime.onTermination { result.cancel() }
  adviseUntil(lifetime) { it && result.complete(true) }
}
