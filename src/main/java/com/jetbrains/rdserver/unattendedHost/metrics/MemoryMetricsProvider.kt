/*
 * Reports six memory metrics for the host: system RAM total, used and percentage, plus JVM
 * maximum, used and percentage, each keyed by a string constant. System RAM figures are cached in
 * a reactive property and refreshed through a debounced queue with a 10-second duration.
 * getMetrics reads that cached value and queues another refresh. JVM figures are read live from
 * Runtime on every call. initialize must run before getMetrics, because the queue is lateinit.
 */
package com.jetbrains.rdserver.unattendedHost.metrics

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.SystemInfo
import com.intellij.openapi.util.io.MemoryUtil
import com.intellij.util.ui.update.DebouncedUpdates
import com.intellij.util.ui.update.UpdateQueue
import com.jetbrains.rd.platform.codeWithMe.unattendedHost.metrics.Metric
import com.jetbrains.rd.platform.codeWithMe.unattendedHost.metrics.MetricType
import com.jetbrains.rd.platform.codeWithMe.unattendedHost.metrics.MetricsStatus
import com.jetbrains.rd.platform.codeWithMe.unattendedHost.metrics.providers.MetricProvider
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.Property
import com.sun.management.OperatingSystemMXBean
import java.lang.management.ManagementFactory
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Provides memory metrics such as system RAM and JVM memory usage of the server
 */
class MemoryMetricsProvider : MetricProvider {

  companion object {
    val LOG = Logger.getInstance(MemoryMetricsProvider::class.java)

    // Metrics keys
    const val TOTAL_MEMORY_GB = "totalMemoryGb"
    const val USED_MEMORY_GB = "usedMemoryGb"
    const val USED_MEMORY_PERCENTAGE = "usedMemoryPercentage"
    const val MAX_AVAILABLE_JVM_MEMORY_GB = "maxAvailableJvmMemoryGb"
    const val USED_JVM_MEMORY_GB = "usedJvmMemoryGb"
    const val USED_JVM_MEMORY_PERCENTAGE = "usedJvmMemoryPercentage"
    private const val gbCoefficientFromKb: Long = 1024 * 1024
    /**
     * Bytes per GiB; for example, 17179869184 bytes divide to 16.0.
     */
    private const val gbCoefficient: Long = 1024 * 1024 * 1024
  }

  override val id: String = "memoryMetrics"

  /**
   * Order matters: readMemoryData takes the first reader whose isAcceptable() is true, so the
   * cgroup v1 reader is tried before v2, with the default reader last.
   */
  private val dataReaders = listOf(CGroupV1MetricsReader.INSTANCE, CGroupV2MetricsReader.INSTANCE, DefaultCGroupMetricsReader)
  private lateinit var memoryUpdateQueue: UpdateQueue<Unit>
  private val memoryProperty = Property(MemoryData(0.0, 0.0))
  /**
   * Set only by the first getMetrics call, so that the first report is read synchronously.
   */
  private var initialized = false

  data class MemoryData(val total: Double, val used: Double)

  override fun initialize(lifetime: Lifetime) {
    memoryUpdateQueue = DebouncedUpdates.forScope(lifetime.coroutineScope, "memory-metrics-update", 10.toDuration(DurationUnit.SECONDS))
      .runLatest {
        updateServerMemoryData()
      }
  }

  override fun getMetrics(): Map<String, Metric> {
    LOG.trace("Updating RAM data")
    // Without this synchronous read, the first report would show the initial 0.0 values until the
    // queued refresh ran. Later calls return whatever the last refresh stored.
    if (!initialized) {
      updateServerMemoryData()
      initialized = true
    }
    memoryUpdateQueue.queue(Unit)

    val runtime = Runtime.getRuntime()
    // The guard avoids dividing by a zero total, which occurs while the property still holds its
    // initial data or after failed reads. For example, 6.0 used of 8.0 total gives 75.0. 80 and 95
    // are the thresholds passed to calculateMetricStatus.
    val percentageForMemory = if (memoryProperty.value.total > 0.001) 100 * memoryProperty.value.used / memoryProperty.value.total else 0.0
    val totalMetric = memoryMetric(MetricsStatus.NORMAL, memoryProperty.value.total)
    val usedMetric = memoryMetric(MetricsStatus.NORMAL, memoryProperty.value.used)
    val usedPercentageMetric = memoryPercentageMetric(
      MetricProvider.calculateMetricStatus(percentageForMemory, 80.0, 95.0), percentageForMemory)

    val max: Double = runtime.maxMemory() / gbCoefficient.toDouble()
    // Used heap is the committed heap minus its free part; for example, 2.0 GiB committed with 0.5
    // GiB free gives 1.5.
    val used: Double = (runtime.totalMemory() - runtime.freeMemory()) / gbCoefficient.toDouble()
    val percentageForJvmMemory: Double = 100 * used / max
    val maxJvmMetric: Metric = memoryMetric(MetricsStatus.NORMAL, max)
    val usedJvmMetric: Metric = memoryMetric(MetricsStatus.NORMAL, used)
    val usedJvmPercentageMetric = jvmMemoryPercentageMetric(
      MetricProvider.calculateMetricStatus(percentageForJvmMemory, 95.0, 99.9), percentageForJvmMemory)

    return mapOf(
      TOTAL_MEMORY_GB to totalMetric,
      USED_MEMORY_GB to usedMetric,
      USED_MEMORY_PERCENTAGE to usedPercentageMetric,
      MAX_AVAILABLE_JVM_MEMORY_GB to maxJvmMetric,
      USED_JVM_MEMORY_GB to usedJvmMetric,
      USED_JVM_MEMORY_PERCENTAGE to usedJvmPercentageMetric
    )
  }

  private fun updateServerMemoryData() {
    return if (SystemInfo.isLinux) {
      this.readMemoryFromLinux()
    }
    else {
      val mxBean = ManagementFactory.getPlatformMXBean(
        OperatingSystemMXBean::class.java)
      val totalRAM = mxBean.totalMemorySize / gbCoefficient.toDouble()
      val unusedMemory = MemoryUtil.getUnusedMemory()
      // The value from MemoryUtil is preferred, and the MXBean free size is used only when it
      // returns null.
      val unusedRAM: Long = unusedMemory ?: mxBean.freeMemorySize
      val usedRAM = totalRAM - (unusedRAM / gbCoefficient.toDouble())
      memoryProperty.set(MemoryData(totalRAM, usedRAM))
    }
  }

  private fun readMemoryFromLinux() {
    try {
      // If reading throws, the property keeps its previous value.
      memoryProperty.set(readMemoryData())
    }
    catch (t: Throwable) {
      CpuMetricsProvider.LOG.warn("Failed to read memory data", t)
    }
  }

  private fun readMemoryData(): MemoryData {
    // first throws when no reader accepts, and readMemoryFromLinux catches that exception like a
    // failed read.
    val reader = dataReaders.first { it.isAcceptable() }
    val memoryUsed = reader.getMemoryUsed() ?: throw RuntimeException("Failed to read used memory data")
    val availableMemory = reader.getAvailableMemory() ?: throw RuntimeException("Failed to read available memory data")

    // The reader's available memory is stored as the total; both values are converted from bytes
    // to GiB.
    return MemoryData(availableMemory / gbCoefficient.toDouble(), memoryUsed / gbCoefficient.toDouble())
  }

  private fun memoryMetric(status: MetricsStatus, value: Double) = Metric(MetricType.PERFORMANCE, status, value)
  private fun memoryPercentageMetric(status: MetricsStatus, value: Double) = MemoryMetricsProviderMemoryPercentageMetricClosure(status, value, MetricType.PERFORMANCE)
  private fun jvmMemoryPercentageMetric(status: MetricsStatus, value: Double) = MemoryMetricsProviderJvmMemoryPercentageMetricClosure(status, value, MetricType.PERFORMANCE)
}
