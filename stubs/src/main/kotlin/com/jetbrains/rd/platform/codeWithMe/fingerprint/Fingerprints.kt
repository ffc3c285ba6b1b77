// Stand-in for the remote-development platform's record of the host's certificate fingerprint: a
// JSON file in the host's system folder that tools read to check which host they talk to, its
// timestamp refreshed while the host runs.
package com.jetbrains.rd.platform.codeWithMe.fingerprint

import com.intellij.openapi.application.PathManager
import java.nio.file.Files
import java.util.Timer
import kotlin.concurrent.fixedRateTimer

data class HostFingerprint(val fingerprint: String, val timestamp: Long = System.currentTimeMillis())

class FingerprintJsonManager {
  private val file = PathManager.getSystemDir().resolve("session-fingerprint.json")
  private var timer: Timer? = null

  fun writeSessionFingerprint(fingerprint: HostFingerprint) {
    Files.createDirectories(file.parent)
    Files.writeString(file, """{"fingerprint":"${fingerprint.fingerprint}","timestamp":${fingerprint.timestamp}}""")
  }

  /** Writes the fingerprint the provider gives once a minute, from now on. */
  fun startFingerprintTimeUpdates(provider: () -> HostFingerprint) {
    timer?.cancel()
    timer = fixedRateTimer("fingerprint updates", daemon = true, initialDelay = UPDATE_MILLIS, period = UPDATE_MILLIS) { writeSessionFingerprint(provider()) }
  }

  private companion object {
    const val UPDATE_MILLIS = 60_000L
  }
}
