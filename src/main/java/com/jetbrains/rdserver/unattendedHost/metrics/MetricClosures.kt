package com.jetbrains.rdserver.unattendedHost.metrics

import com.jetbrains.rd.platform.codeWithMe.unattendedHost.metrics.Metric
import com.jetbrains.rd.platform.codeWithMe.unattendedHost.metrics.MetricType
import com.jetbrains.rd.platform.codeWithMe.unattendedHost.metrics.MetricsStatus

/**
 * A load average, shown with two decimals, e.g. "0.52".
 */
internal class CpuMetricsProviderLoadMetricClosure(status: MetricsStatus, value: Double, type: MetricType) : Metric(type, status, value) {
  /**
   * Formatted in the default locale, so the decimal separator may be a comma, e.g. "0,52".
   */
  override fun toString(): String = "%.2f".format(valueProperty.value)
}

/**
 * The system CPU load in percent, shown whole, e.g. "42%".
 */
internal class CpuMetricsProviderCpuMetricClosure(status: MetricsStatus, value: Double, type: MetricType) : Metric(type, status, value) {
  /**
   * Rounds to whole percent, e.g. 41.6 shows as "42%"; "%%" writes the sign.
   */
  override fun toString(): String = "%.0f%%".format(valueProperty.value)
}

/**
 * The share of the host's memory in use, in percent, e.g. "38%".
 */
internal class MemoryMetricsProviderMemoryPercentageMetricClosure(status: MetricsStatus, value: Double, type: MetricType) : Metric(type, status, value) {
  /**
   * Rounds to whole percent, e.g. 37.7 shows as "38%".
   */
  override fun toString(): String = "%.0f%%".format(valueProperty.value)
}

/**
 * The share of the host's heap ceiling in use, in percent, e.g. "75%".
 */
internal class MemoryMetricsProviderJvmMemoryPercentageMetricClosure(status: MetricsStatus, value: Double, type: MetricType) : Metric(type, status, value) {
  /**
   * Rounds to whole percent, e.g. 74.5 shows as "75%".
   */
  override fun toString(): String = "%.0f%%".format(valueProperty.value)
}
