// Stand-in for the protocol library's call results: a task ends once, with a value, a fault or a cancellation.
package com.jetbrains.rd.framework

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IOptPropertyView
import com.jetbrains.rd.util.reactive.IScheduler
import java.util.concurrent.Executors

sealed class RdTaskResult<out T> {
  class Success<out T>(val value: T) : RdTaskResult<T>() {
    override fun toString() = "Success($value)"
  }

  class Cancelled : RdTaskResult<Nothing>() {
    override fun toString() = "Cancelled"
  }

  class Fault(val error: RdFault) : RdTaskResult<Nothing>() {
    override fun toString() = "Fault(${error.reasonMessage})"
  }

  /** The value of a success; a cancellation or a fault is thrown. */
  fun unwrap(): T = when (this) {
    is Success -> value
    is Cancelled -> throw java.util.concurrent.CancellationException("The call was cancelled")
    is Fault -> throw error
  }
}

/** The failure of the handler on the other side of a call. */
class RdFault(val reasonMessage: String, cause: Throwable? = null) : Exception(reasonMessage, cause)

interface IRdTask<T> {
  /** Gets its one value when the task ends. */
  val result: IOptPropertyView<RdTaskResult<T>>
}

/** A call that one side starts and the handler that the other side set answers. */
interface IRdCall<TReq, TRes> {
  /** Answers on the response scheduler, or at once on the answering thread when there is none. */
  fun start(lifetime: Lifetime, request: TReq, responseScheduler: IScheduler? = null): IRdTask<TRes>
  fun start(request: TReq, responseScheduler: IScheduler? = null): IRdTask<TRes> = start(Lifetime.Eternal, request, responseScheduler)

  /** Waits for the answer on this thread, up to the timeouts' error time. */
  fun sync(request: TReq, timeouts: com.jetbrains.rd.framework.impl.RpcTimeouts? = null): TRes
  suspend fun startSuspending(lifetime: Lifetime, request: TReq, responseScheduler: IScheduler? = null): TRes
  suspend fun startSuspending(request: TReq, responseScheduler: IScheduler? = null): TRes = startSuspending(Lifetime.Eternal, request, responseScheduler)
}

/** A scheduler with a thread of its own that runs while the lifetime lasts. */
fun Lifetime.createBackgroundScheduler(name: String): IScheduler {
  val executor = Executors.newSingleThreadExecutor { Thread(it, name).apply { isDaemon = true } }
  onTermination { executor.shutdownNow() }
  return object : IScheduler {
    override fun queue(action: () -> Unit) {
      if (!executor.isShutdown) executor.execute(action)
    }
  }
}
