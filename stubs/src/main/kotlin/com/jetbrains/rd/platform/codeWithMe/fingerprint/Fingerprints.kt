// Stand-in for the remote-development platform's record of the host's certificate fingerprint: a
// JSON file in the host's system folder that tools read to check which host they talk to, its
// timestamp refreshed while the host runs.
package com.jetbrains.rd.platform.codeWithMe.fingerprint

import com.intellij.openapi.application.PathManager
import java.nio.file.Files
import java.util.Timer
import kotlin.concurrent.fixedRateTimer

data class HostFingerprint(val fingerprint: String, val timestamp: Long = System.currentTimeMillis())

/** The fingerprint of a host that a client session joined. */
data class Fingerprint(val fingerprint: String)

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

  /** The hosts' fingerprints in a sessions file (a JSON list of objects with a "fingerprint"); the flag asks to fail on a broken file. */
  fun getFingerprints(file: java.nio.file.Path, failOnError: Boolean): List<Fingerprint> = try {
    kotlinx.serialization.json.Json.parseToJsonElement(Files.readString(file)).let { it as kotlinx.serialization.json.JsonArray }
      .mapNotNull { ((it as? kotlinx.serialization.json.JsonObject)?.get("fingerprint") as? kotlinx.serialization.json.JsonPrimitive)?.content?.let(::Fingerprint) }
  }
  catch (e: Exception) {
    if (failOnError) throw e
    emptyList()
  }

  companion object {
    private const val UPDATE_MILLIS = 60_000L

    /** The file in a client process's log folder that lists the hosts it joined. */
    const val SESSIONS_JSON = "sessions.json"
  }
}
