// Stand-in for the host platform's record of measured latencies: the samples and their statistics.
package com.intellij.internal.performance

class LatencyRecord {
  private val samples = mutableListOf<Int>()

  val maxLatency: Int get() = synchronized(samples) { samples.maxOrNull() ?: 0 }

  val averageLatency: Int get() = synchronized(samples) { if (samples.isEmpty()) 0 else samples.sum() / samples.size }

  fun update(latencyInMs: Int) = synchronized(samples) { samples.add(latencyInMs) }

  /** The latency that the given percent of the samples do not exceed. */
  fun percentile(percent: Int): Int = synchronized(samples) {
    if (samples.isEmpty()) return 0
    val sorted = samples.sorted()
    sorted[((sorted.size * percent + 99) / 100 - 1).coerceIn(0, sorted.size - 1)]
  }
}
