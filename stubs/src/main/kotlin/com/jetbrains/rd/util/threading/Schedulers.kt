// Stand-in for the protocol library's schedulers: one that runs an action at once on the calling
// thread, and one with a thread of its own for as long as a lifetime lasts.
package com.jetbrains.rd.util.threading

import com.jetbrains.rd.framework.createBackgroundScheduler
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IScheduler

object SynchronousScheduler : IScheduler {
  override fun queue(action: () -> Unit) = action()
}

class SingleThreadScheduler(lifetime: Lifetime, name: String) : IScheduler by lifetime.createBackgroundScheduler(name)
