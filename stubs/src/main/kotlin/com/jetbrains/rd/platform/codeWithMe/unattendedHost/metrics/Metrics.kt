// Stand-in for the remote-development platform's host metrics: a metric is a value (CPU load,
// memory, ping...) with how worrying it is; its text is its value's.
package com.jetbrains.rd.platform.codeWithMe.unattendedHost.metrics

import com.jetbrains.rd.util.reactive.Property

enum class MetricType { PERFORMANCE }

enum class MetricsStatus { NORMAL, WARNING, WARNING_RESOURCES_LOW, DANGER, DANGER_RESOURCES_CRITICAL }

open class Metric(val type: MetricType, status: MetricsStatus, value: Any?) {
  val statusProperty = Property(status)
  val valueProperty = Property(value)

  override fun toString(): String = valueProperty.value.toString()
}

object MetricStatusCalculator {
  /**
   * Merges the other metrics into a base metric given by its text and status: the worst status
   * wins, the texts of the worrying ones are added; answers the text, the status and whether there
   * are performance issues.
   */
  fun mergeWithAnotherMetrics(message: String, status: MetricsStatus, hasPerformanceIssues: Boolean, metrics: List<Metric>): Triple<String, MetricsStatus, Boolean> {
    var mergedStatus = status
    var mergedIssues = hasPerformanceIssues
    val texts = mutableListOf(message)
    for (metric in metrics) {
      val metricStatus = metric.statusProperty.value
      if (metricStatus == MetricsStatus.NORMAL) continue
      if (metricStatus > mergedStatus) mergedStatus = metricStatus
      if (metric.type == MetricType.PERFORMANCE) mergedIssues = true
      texts.add(metric.toString())
    }
    return Triple(texts.filter { it.isNotEmpty() }.joinToString(", "), mergedStatus, mergedIssues)
  }
}
