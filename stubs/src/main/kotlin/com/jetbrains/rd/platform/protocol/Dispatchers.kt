// Stand-in for the remote-development platform's protocol schedulers: the frontend's protocol
// work runs on the UI thread.
package com.jetbrains.rd.platform.protocol

import com.jetbrains.rd.util.reactive.IScheduler
import com.jetbrains.rd.util.lifetime.Lifetime
import java.awt.EventQueue

object EdtScheduler : IScheduler, IRdDispatcher {
  override fun queue(action: () -> Unit) = EventQueue.invokeLater(action)

  override fun allowAllBackgroundThreadsAndSuppressPumping(lifetime: Lifetime) {}
}

/** A dispatcher of protocol work. */
interface IRdDispatcher {
  /** While the lifetime lasts, background threads may use the protocol: in one process they always may. */
  fun allowAllBackgroundThreadsAndSuppressPumping(lifetime: Lifetime)

  /** Runs the protocol work that waits; in one process no protocol work waits, so there is none. */
  fun repost() {}

  /** The scheduler of the protocol's background work. */
  val backgroundScheduler: BackgroundScheduler get() = BackgroundScheduler
}

/** Runs the protocol's background work, in turn, on one thread of its own. */
object BackgroundScheduler : IScheduler {
  private val thread = ThreadLocal.withInitial { false }
  private val executor = java.util.concurrent.Executors.newSingleThreadExecutor { runnable ->
    Thread({ thread.set(true); runnable.run() }, "Protocol background").apply { isDaemon = true }
  }

  /** Whether the calling thread is this scheduler's. */
  val isActive: Boolean get() = thread.get()

  override fun queue(action: () -> Unit) = executor.execute(action)
}

private object RdDispatcher : IRdDispatcher {
  override fun allowAllBackgroundThreadsAndSuppressPumping(lifetime: Lifetime) {}
}

val IScheduler.asRdDispatcher: IRdDispatcher get() = RdDispatcher
