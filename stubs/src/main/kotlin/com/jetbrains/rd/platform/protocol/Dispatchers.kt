// Stand-in for the remote-development platform's protocol schedulers: the frontend's protocol
// work runs on the UI thread.
package com.jetbrains.rd.platform.protocol

import com.jetbrains.rd.framework.IScheduler
import com.jetbrains.rd.util.lifetime.Lifetime
import java.awt.EventQueue
import java.util.concurrent.CopyOnWriteArrayList

object EdtScheduler : IScheduler {
  override fun queue(action: () -> Unit) = EventQueue.invokeLater(action)
}

/** A dispatcher of protocol work; while a loading lifetime lasts, background threads may use the protocol too. */
interface IRdDispatcher {
  val areBackgroundThreadsAllowed: Boolean
  fun allowAllBackgroundThreadsAndSuppressPumping(lifetime: Lifetime)
}

private class RdDispatcher : IRdDispatcher {
  private val backgroundAllowances = CopyOnWriteArrayList<Lifetime>()

  override val areBackgroundThreadsAllowed: Boolean get() = backgroundAllowances.any { it.isAlive }

  override fun allowAllBackgroundThreadsAndSuppressPumping(lifetime: Lifetime) {
    if (lifetime.onTerminationIfAlive { backgroundAllowances.remove(lifetime) }) backgroundAllowances.add(lifetime)
  }
}

private val dispatchers = java.util.WeakHashMap<IScheduler, IRdDispatcher>()

val IScheduler.asRdDispatcher: IRdDispatcher get() = synchronized(dispatchers) { dispatchers.getOrPut(this) { RdDispatcher() } }
