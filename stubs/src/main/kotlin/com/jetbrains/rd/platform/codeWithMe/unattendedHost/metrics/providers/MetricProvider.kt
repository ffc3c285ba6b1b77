// Stand-in for the remote-development platform's providers of host metrics (extension point
// "com.intellij.rdserver.metricProvider"): the host starts each one once, then asks it for its
// metrics by name whenever it reports them.
package com.jetbrains.rd.platform.codeWithMe.unattendedHost.metrics.providers

import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.rd.platform.codeWithMe.unattendedHost.metrics.Metric
import com.jetbrains.rd.platform.codeWithMe.unattendedHost.metrics.MetricsStatus
import com.jetbrains.rd.util.lifetime.Lifetime

interface MetricProvider {
  val id: String

  fun initialize(lifetime: Lifetime)

  fun getMetrics(): Map<String, Metric>

  companion object {
    val EP_NAME = ExtensionPointName<MetricProvider>("com.intellij.rdserver.metricProvider")

    /** Normal below the warning level, a warning below the danger level, else danger. */
    fun calculateMetricStatus(value: Double, warningLevel: Double, dangerLevel: Double): MetricsStatus = when {
      value >= dangerLevel -> MetricsStatus.DANGER
      value >= warningLevel -> MetricsStatus.WARNING
      else -> MetricsStatus.NORMAL
    }
  }
}
