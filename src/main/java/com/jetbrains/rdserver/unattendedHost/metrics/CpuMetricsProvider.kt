/*
 * Reports CPU metrics: the processor count and system CPU load on every platform, and on
 * non-Windows systems the 1-, 5- and 15-minute load averages. Load averages are parsed from the
 * output of uptime and cached in laProperty. The first getMetrics call reads them synchronously.
 * Every call, including the first, then queues a refresh through a queue debounced by 10 seconds,
 * so returned load averages may lag by one refresh. initialize must run before getMetrics, because
 * getMetrics uses the lateinit laUpdateQueue.
 */
package com.jetbrains.rdserver.unattendedHost.metrics

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.SystemInfo
import com.intellij.openapi.util.SystemInfoRt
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
import java.util.concurrent.TimeUnit
import kotlin.time.Duration.Companion.seconds

class CpuMetricsProvider : MetricProvider {

    override val id: String = "cpuMetrics"

    override fun initialize(lifetime: Lifetime) {
        // Refresh requests are coalesced by the debounce, so uptime runs at most about once per
        // window, not on every getMetrics call.
        laUpdateQueue = DebouncedUpdates.forScope(lifetime.coroutineScope, "cpu-metrics-update", 10.seconds).runLatest {
            if (SystemInfoRt.isUnix) {
                readLaFromUnix()
            }
        }
    }

    override fun getMetrics(): Map<String, Metric> {

        LOG.trace("Updating CPU data")
        // The synchronous first read keeps the first report from showing the 0.0 defaults; on
        // non-Unix systems nothing is read and the flag is still set.
        if (!initialized) {
            when {
                SystemInfoRt.isUnix -> readLaFromUnix()
            }
            initialized = true
        }

        // The refresh runs asynchronously, so this call returns the cached values and the new
        // reading appears on a later call.
        laUpdateQueue.queue(Unit)
        val metrics = mutableMapOf<String, Metric>()

        val mxBean = ManagementFactory.getPlatformMXBean(OperatingSystemMXBean::class.java)

        val availableProcessors = mxBean.availableProcessors

        val availableProcessorsMetric = Metric(
                type = MetricType.PERFORMANCE,
                status = MetricsStatus.NORMAL,
                value = availableProcessors
        )

        metrics[AVAILABLE_PROCESSORS] = availableProcessorsMetric

        if (!SystemInfo.isWindows) {

            val loadAverage1 = laProperty.value.la1
            // Only the 1-minute average gets a computed status, with thresholds 0.7 and 1.0 times
            // the processor count (5.6 and 8.0 on 8 processors); the 5- and 15-minute values are
            // always NORMAL.
            metrics[LOAD_AVERAGE_1] = loadMetric(MetricProvider.calculateMetricStatus(loadAverage1, 0.7 * availableProcessors, 1.0 * availableProcessors), loadAverage1)

            val loadAverage5 = laProperty.value.la5
            metrics[LOAD_AVERAGE_5] = loadMetric(MetricsStatus.NORMAL, loadAverage5)

            val laOverLong15 = laProperty.value.la15
            metrics[LOAD_AVERAGE_15] = loadMetric(MetricsStatus.NORMAL, laOverLong15)
        }

        // cpuLoad is a fraction from 0.0 to 1.0, or negative when unavailable; it is scaled to a
        // percentage and graded against 80 and 95.
        val cpuLoad = mxBean.cpuLoad * 100

        metrics[SYSTEM_CPU_LOAD] = cpuMetric(MetricProvider.calculateMetricStatus(cpuLoad, 80.0, 95.0), cpuLoad)

        return metrics
    }

    private fun readLaFromUnix() {
        try {
            val process = Runtime.getRuntime().exec("uptime")
            val isExited = process.waitFor(10, TimeUnit.SECONDS)
            if (isExited) {
                // Example trace: "... load average: 0.52, 0.58, 0.59\n" keeps "0.52, 0.58, 0.59"
                // after the last colon, becomes "0.52 0.58 0.59", then splits into three numbers.
                // Decimal commas also parse, so "0,52, 0,58" becomes "0.52 0.58". Any token that
                // is not a number throws, and the catch below handles it.
                process.inputStream.readAllBytes()
                        .toString(Charsets.UTF_8)
                        .substringAfterLast(":")
                        .trim()
                        .replace("[\n\r]+".toRegex(), "")
                        .replace(", ".toRegex(), " ")
                        .replace(",".toRegex(), ".")
                        .split(" ")
                        .map { it.toDouble() }
                        .let {
                            // Only the first three values are used; fewer than three throws and is
                            // caught below, leaving the previous values in place.
                            laProperty.set(LaData(it[0], it[1], it[2]))
                        }
            } else {
                LOG.warn("Failed waiting uptime to finish for reading LA metric")
            }
        } catch (t: Throwable) {
            // Catching Throwable means a failed run or parse only logs, and laProperty keeps its
            // last values.
            LOG.warn("Failed to run uptime or read its output for reading LA metric", t)
        }
    }

    private fun loadMetric(status: MetricsStatus, value: Double) = CpuMetricsProviderLoadMetricClosure(status, value, MetricType.PERFORMANCE)
    private fun cpuMetric(status: MetricsStatus, value: Double) = CpuMetricsProviderCpuMetricClosure(status, value, MetricType.PERFORMANCE)

    private data class LaData(val la1: Double, val la5: Double, val la15: Double)

    private var initialized = false
    private lateinit var laUpdateQueue: UpdateQueue<Unit>
    /**
     * Starts at zeros, which are reported until the first successful uptime read.
     */
    private val laProperty = Property(LaData(0.0, 0.0, 0.0))

    companion object {
        val LOG: Logger = Logger.getInstance(CpuMetricsProvider::class.java)

        const val AVAILABLE_PROCESSORS = "availableProcessors"
        const val LOAD_AVERAGE_1 = "loadAverage1"
        const val LOAD_AVERAGE_5 = "loadAverage5"
        const val LOAD_AVERAGE_15 = "loadAverage15"
        const val SYSTEM_CPU_LOAD = "systemCpuLoad"
    }
}
