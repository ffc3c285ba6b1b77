// Stand-in for the protocol library's schedulers: one that runs at once, one with a thread of its own while a lifetime lasts.
package com.jetbrains.rd.util.threading

import com.jetbrains.rd.framework.createBackgroundScheduler
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IScheduler

object SynchronousScheduler : IScheduler {
  override fun queue(action: () -> Unit) = action()
}

class SingleThreadScheduler(lifetime: Lifetime, name: String) : IScheduler by lifetime.createBackgroundScheduler(name)

/** A scheduler that runs each action on the dispatcher. */
val kotlinx.coroutines.CoroutineDispatcher.asRdScheduler: IScheduler
  get() = object : IScheduler {
    override fun queue(action: () -> Unit) = dispatch(kotlin.coroutines.EmptyCoroutineContext, Runnable(action))
  }
