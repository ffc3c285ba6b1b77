// Stand-in for the host platform's modes of start. One process here is both the client and the
// backend that serves it: code runs as the remote-development host while the backend stand-in runs
// it as the host (see runAsRemoteDevHost), and as the client otherwise.
package com.intellij.idea

import kotlinx.coroutines.ThreadContextElement
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

object AppMode {
  private val asHost = ThreadLocal.withInitial { false }

  /** The light mode: the host is started with -Didea.ij.light=true. */
  @JvmStatic
  fun isIjLight(): Boolean = System.getProperty("idea.ij.light").toBoolean()

  @JvmStatic
  fun isRemoteDevHost(): Boolean = asHost.get()

  /** Makes the coroutines run in it run as the remote-development host. */
  fun hostContextElement(): CoroutineContext = HostContextElement

  private object HostContextElement : ThreadContextElement<Boolean>, AbstractCoroutineContextElement(Key) {
    object Key : CoroutineContext.Key<HostContextElement>

    override fun updateThreadContext(context: CoroutineContext): Boolean = asHost.get().also { asHost.set(true) }

    override fun restoreThreadContext(context: CoroutineContext, oldState: Boolean) = asHost.set(oldState)
  }

  /** Runs the action as the remote-development host. */
  fun <T> runAsRemoteDevHost(action: () -> T): T {
    val before = asHost.get()
    asHost.set(true)
    try {
      return action()
    }
    finally {
      asHost.set(before)
    }
  }
}
