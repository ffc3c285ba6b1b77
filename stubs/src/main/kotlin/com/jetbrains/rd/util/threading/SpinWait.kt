// Stand-in for the protocol library's spin waits.
package com.jetbrains.rd.util.threading

import com.jetbrains.rd.util.lifetime.Lifetime
import java.time.Duration

object SpinWait {
  /** Waits until the condition holds, the timeout passes or the lifetime ends; true when it holds. */
  fun spinUntil(lifetime: Lifetime, timeout: Duration, condition: () -> Boolean): Boolean {
    val deadline = System.nanoTime() + timeout.toNanos()
    while (!condition()) {
      if (!lifetime.isAlive || System.nanoTime() > deadline) return false
      Thread.sleep(1)
    }
    return true
  }

  /** Like the other, with the timeout in milliseconds. */
  fun spinUntil(lifetime: Lifetime, timeoutMs: Long, condition: () -> Boolean): Boolean = spinUntil(lifetime, Duration.ofMillis(timeoutMs), condition)
}
