// Stand-in for the protocol library's calls: one side sets the handler, the other side starts a
// request and gets a task whose result the handler's task gives. Both sides are in one process,
// so a request reaches the handler directly (on the handler's scheduler when it names one) and the
// result is delivered on the scheduler the caller names, else on the thread that produces it.
package com.jetbrains.rd.framework.impl

import com.jetbrains.rd.framework.IRdCall
import com.jetbrains.rd.framework.IRdTask
import com.jetbrains.rd.framework.RdFault
import com.jetbrains.rd.framework.RdTaskResult
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IOptPropertyView
import com.jetbrains.rd.util.reactive.IScheduler
import com.jetbrains.rd.util.reactive.OptProperty
import kotlinx.coroutines.suspendCancellableCoroutine
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/** A task whose result is set once. */
open class RdTask<T> : IRdTask<T> {
  override val result = OptProperty<RdTaskResult<T>>()

  fun set(value: T) = result.set(RdTaskResult.Success(value))

  fun complete(taskResult: RdTaskResult<T>) = result.set(taskResult)

  companion object {
    fun <T> fromResult(value: T): RdTask<T> = RdTask<T>().also { it.set(value) }

    fun <T> faulted(error: Throwable): RdTask<T> = RdTask<T>().also { it.complete(RdTaskResult.Fault(RdFault(error.message ?: error.toString(), error))) }
  }
}

class RpcTimeouts(val warnAwaitTimeMs: Long, val errorAwaitTimeMs: Long) {
  companion object {
    val default = RpcTimeouts(200, 3000)
    val longRunning = RpcTimeouts(10_000, 30_000)
  }
}

class RdCall<TReq, TRes> : IRdCall<TReq, TRes> {
  private class Handler<TReq, TRes>(val scheduler: IScheduler?, val handle: (Lifetime, TReq) -> RdTask<TRes>)

  @Volatile
  private var handler: Handler<TReq, TRes>? = null

  /** Sets the handler of the requests; it answers with a task that completes now or later. */
  fun set(cancellationScheduler: IScheduler? = null, handlerScheduler: IScheduler? = null, handler: (Lifetime, TReq) -> RdTask<TRes>) {
    this.handler = Handler(handlerScheduler, handler)
  }

  fun set(handler: (Lifetime, TReq) -> RdTask<TRes>) = set(null, null, handler)

  /** Sets a handler that answers each request at once. */
  fun set(handler: (TReq) -> TRes) = set(null, null) { _, request -> RdTask.fromResult(handler(request)) }

  override fun start(lifetime: Lifetime, request: TReq, responseScheduler: IScheduler?): IRdTask<TRes> {
    val task = RdTask<TRes>()
    val requestLifetime = lifetime.createNested()
    // The handler's lifetime lasts until the caller's ends, past the answer: what the answer
    // started (e.g. a response whose data is read later) is cancelled only then.
    val deliver: (RdTaskResult<TRes>) -> Unit = { result ->
      val set = { if (task.result.valueOrNull == null) task.result.set(result) }
      if (responseScheduler != null) responseScheduler.queue(set) else set()
    }
    requestLifetime.onTermination { if (task.result.valueOrNull == null) deliver(RdTaskResult.Cancelled()) }
    val current = handler
    if (current == null) {
      deliver(RdTaskResult.Fault(RdFault("No handler for the call")))
      return task
    }
    val handle = {
      val answer = try {
        current.handle(requestLifetime, request)
      }
      catch (e: Throwable) {
        RdTask.faulted(e)
      }
      answer.result.advise(requestLifetime, deliver)
    }
    if (current.scheduler != null) current.scheduler.queue(handle) else handle()
    return task
  }

  override fun sync(request: TReq, timeouts: RpcTimeouts?): TRes {
    val task = start(Lifetime.Eternal, request, null)
    val latch = CountDownLatch(1)
    task.result.advise(Lifetime.Eternal) { latch.countDown() }
    // Only the error time counts here and warnAwaitTimeMs is ignored, unlike rd, which logs a
    // warning once a sync call waits past it.
    val timeout = (timeouts ?: RpcTimeouts.default).errorAwaitTimeMs
    if (!latch.await(timeout, TimeUnit.MILLISECONDS)) throw TimeoutException("No answer within $timeout ms")
    return task.result.valueOrNull!!.unwrap()
  }

  override suspend fun startSuspending(lifetime: Lifetime, request: TReq, responseScheduler: IScheduler?): TRes =
    suspendCancellableCoroutine { continuation ->
      val callLifetime = lifetime.createNested()
      continuation.invokeOnCancellation { callLifetime.terminate() }
      start(callLifetime, request, responseScheduler).result.advise(callLifetime) { result ->
        callLifetime.terminate()
        when (result) {
          is RdTaskResult.Success -> continuation.resume(result.value)
          is RdTaskResult.Cancelled -> continuation.cancel()
          is RdTaskResult.Fault -> continuation.resumeWithException(result.error)
        }
      }
    }
}

/** Starts the request and calls the handler with the value once the request succeeds. */
fun <TReq, TRes> IRdCall<TReq, TRes>.startAndAdviseSuccess(lifetime: Lifetime, request: TReq, onSuccess: (TRes) -> Unit) {
  start(lifetime, request).result.advise(lifetime) { if (it is RdTaskResult.Success) onSuccess(it.value) }
}

fun <TReq, TRes> IRdCall<TReq, TRes>.startAndAdviseSuccess(request: TReq, onSuccess: (TRes) -> Unit) =
  startAndAdviseSuccess(Lifetime.Eternal, request, onSuccess)
