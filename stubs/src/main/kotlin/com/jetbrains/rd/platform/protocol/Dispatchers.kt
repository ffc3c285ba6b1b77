// Stand-in for the remote-development platform's protocol schedulers: the frontend's protocol
// work runs on the UI thread.
package com.jetbrains.rd.platform.protocol

import com.jetbrains.rd.framework.IScheduler
import com.jetbrains.rd.util.lifetime.Lifetime
import java.awt.EventQueue

object EdtScheduler : IScheduler {
  override fun queue(action: () -> Unit) = EventQueue.invokeLater(action)
}

/** A dispatcher of protocol work. */
interface IRdDispatcher {
  /** While the lifetime lasts, background threads may use the protocol: in one process they always may. */
  fun allowAllBackgroundThreadsAndSuppressPumping(lifetime: Lifetime)
}

private object RdDispatcher : IRdDispatcher {
  override fun allowAllBackgroundThreadsAndSuppressPumping(lifetime: Lifetime) {}
}

val IScheduler.asRdDispatcher: IRdDispatcher get() = RdDispatcher
