package com.jetbrains.rdclient.util

/**
 * Keeps an action from running inside itself: a call made while the action is already running on
 * this thread gets the default value instead.
 */
class ReentrancyGuard {
  /**
   * Kept per thread, so the same action running on another thread is not blocked.
   */
  private val inside = ThreadLocal.withInitial { false }

  fun <T> executeWithDefaultValueOnReentrancy(defaultValue: T, action: () -> T): T {
    if (inside.get()) return defaultValue
    inside.set(true)
    try {
      return action()
    }
    finally {
      // Reset even when the action throws, so this thread is not locked out of later calls.
      inside.set(false)
    }
  }
}
