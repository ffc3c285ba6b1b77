// Stand-in for the remote-development platform's flag that tells whether the frontend is recovering
// its state after a failed patch.
package com.jetbrains.rd.platform.internal

object InsideRecoveryStatusService {
  @Volatile
  private var insideRecovery = false

  suspend fun <T> withFlagSuspend(action: suspend () -> T): T {
    insideRecovery = true
    try {
      return action()
    }
    finally {
      insideRecovery = false
    }
  }
}
