package com.jetbrains.rdserver.unattendedHost.metrics

import java.nio.file.Files
import java.nio.file.Path

/**
 * Reads, on Linux, how much memory the host may use and uses, in bytes: from its control group
 * when it runs in one with a limit, else from the system's figures.
 */
internal interface MemoryMetricsReader {
  fun isAcceptable(): Boolean

  fun getMemoryUsed(): Long?

  /** The memory the host may use in all. */
  fun getAvailableMemory(): Long?
}

/**
 * Null when the file is missing or unreadable, or does not hold a whole number, e.g. the text
 * "max".
 */
private fun readLong(path: Path): Long? = runCatching { Files.readString(path).trim().toLongOrNull() }.getOrNull()

private val procMeminfo: Path = Path.of("/proc/meminfo")

/** A field of /proc/meminfo, given there in kilobytes, in bytes. */
private fun meminfo(field: String): Long? = runCatching {
  // Only the line that starts with the field and a colon counts, e.g. "MemTotal: 16384 kB" gives
  // 16384 * 1024 = 16777216.
  Files.readAllLines(procMeminfo).firstOrNull { it.startsWith("$field:") }
    ?.substringAfter(':')?.trim()?.substringBefore(' ')?.toLongOrNull()?.times(1024)
}.getOrNull()

/** Control groups of the first version: the memory controller's usage and limit files. */
internal class CGroupV1MetricsReader private constructor(private val root: Path) : MemoryMetricsReader {
  override fun isAcceptable(): Boolean = Files.isReadable(root.resolve("memory.usage_in_bytes")) && Files.isReadable(root.resolve("memory.limit_in_bytes"))

  override fun getMemoryUsed(): Long? = readLong(root.resolve("memory.usage_in_bytes"))

  /** A limit above the system's memory means no limit, so the system's memory is given then. */
  override fun getAvailableMemory(): Long? {
    val limit = readLong(root.resolve("memory.limit_in_bytes")) ?: return null
    // Without a readable MemTotal the limit is answered as it is.
    val total = meminfo("MemTotal") ?: return limit
    // E.g. a 2 GiB limit on a 16 GiB machine gives 2 GiB, and a limit above 16 GiB gives 16 GiB.
    return minOf(limit, total)
  }

  companion object {
    val INSTANCE: CGroupV1MetricsReader = CGroupV1MetricsReader(Path.of("/sys/fs/cgroup/memory"))
  }
}

/** Control groups of the second version: "memory.current" and "memory.max" ("max": no limit). */
internal class CGroupV2MetricsReader private constructor(private val root: Path) : MemoryMetricsReader {
  override fun isAcceptable(): Boolean = Files.isReadable(root.resolve("memory.current")) && Files.isReadable(root.resolve("memory.max"))

  override fun getMemoryUsed(): Long? = readLong(root.resolve("memory.current"))

  /**
   * "max" is not a number, so readLong gives null and the system's total is used instead; an
   * unreadable file falls back the same way.
   */
  override fun getAvailableMemory(): Long? = readLong(root.resolve("memory.max")) ?: meminfo("MemTotal")

  companion object {
    val INSTANCE: CGroupV2MetricsReader = CGroupV2MetricsReader(Path.of("/sys/fs/cgroup"))
  }
}

/** No control group: the system's total memory, and what of it is not available. */
internal object DefaultCGroupMetricsReader : MemoryMetricsReader {
  override fun isAcceptable(): Boolean = Files.isReadable(procMeminfo)

  override fun getMemoryUsed(): Long? {
    val total = meminfo("MemTotal") ?: return null
    val available = meminfo("MemAvailable") ?: return null
    // E.g. a 16 GiB total with 10 GiB available gives 6 GiB used.
    return total - available
  }

  override fun getAvailableMemory(): Long? = meminfo("MemTotal")
}
