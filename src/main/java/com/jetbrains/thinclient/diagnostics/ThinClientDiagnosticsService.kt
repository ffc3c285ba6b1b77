/*
 * Per-project diagnostics service that exposes ping values and connection state from an
 * application-wide ping tracker, and network latency from a NetworkLatencyTracker. It also builds
 * display Metric objects from these values. Construction throws when the ping tracker is absent
 * from the application's user data. The init block registers three OpenTelemetry gauges, which are
 * closed when the service lifetime ends.
 */
package com.jetbrains.thinclient.diagnostics

import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.platform.diagnostic.telemetry.TelemetryManager
import com.intellij.platform.frontend.split.connection.FrontendApplicationKeys
import com.intellij.platform.frontend.split.connection.PlatformFrontendSplitConnectionBundle
import com.intellij.platform.frontend.split.connection.diagnostics.ThinClientConnectionState
import com.intellij.platform.split.connection.controlCenterTab.ConnectionConfigurationWidgetService
import com.intellij.remoteDev.tracing.RDCT
import com.intellij.util.getApplication
import com.jetbrains.rd.platform.codeWithMe.unattendedHost.metrics.Metric
import com.jetbrains.rd.platform.codeWithMe.unattendedHost.metrics.MetricType
import com.jetbrains.rd.platform.codeWithMe.unattendedHost.metrics.MetricsStatus
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.map
import com.jetbrains.rdclient.diagnostics.DiagnosticsService
import com.jetbrains.thinclient.unattendedHost.controlCenter.tab.ClientConnectionConfigurationWidgetStateComponent
import io.opentelemetry.api.metrics.Meter
import kotlin.time.Duration

class ThinClientDiagnosticsService(val project: Project) : LifetimedService(), DiagnosticsService {
  companion object {
    fun getInstance(project: Project): ThinClientDiagnosticsService {
      // The cast throws if getInstanceOrNull returns null or a different DiagnosticsService
      // implementation.
      return DiagnosticsService.getInstanceOrNull(project) as ThinClientDiagnosticsService
    }

    private val logger = logger<ThinClientDiagnosticsService>()
  }

  private val meter: Meter = TelemetryManager.getMeter(RDCT)
  /**
   * Throws IllegalStateException during construction when the key was never set on the
   * application.
   */
  private val pingTracker = getApplication().getUserData(FrontendApplicationKeys.pingTrackerKey) ?: error("Ping tracker not found")
  /**
   * Bound to serviceLifetime, so pending stale-value timers are cancelled when the service ends.
   */
  private val networkLatencyTracker = NetworkLatencyTracker(serviceLifetime)
  val networkLatency: IPropertyView<ThinClientNetworkLatency> = networkLatencyTracker.networkLatency

  override val pingDirect: IPropertyView<Int> get() = pingTracker.pingDirect
  override val pingUiThread: IPropertyView<Int> get() = pingTracker.pingUiThread
  val connectionState: IPropertyView<ThinClientConnectionState> get() = pingTracker.connectionState

  /**
   * A new mapped view is built on each read. A state that is neither Connected nor
   * WireNotConnected counts as connected but not responsive.
   */
  override val isBackendResponsive: IPropertyView<Boolean> get() = connectionState.map { it is ThinClientConnectionState.Connected }
  override val isConnected: IPropertyView<Boolean> get() = connectionState.map { it !is ThinClientConnectionState.WireNotConnected }

  /**
   * Only the Connected state yields NORMAL with the formatted direct ping. Every other state
   * yields DANGER with that state's own status string.
   */
  val pingMetric: Metric
    get() {
      val status: MetricsStatus
      val statusValue: String

      when (val state = connectionState.value) {
        is ThinClientConnectionState.Connected -> {
          status = MetricsStatus.NORMAL
          statusValue = PlatformFrontendSplitConnectionBundle.message("backend.control.center.ping.label", state.directPing)
        }
        else -> {
          status = MetricsStatus.DANGER
          statusValue = state.toStatusString()
        }
      }

      // toString shows the metric's current value instead of the object's default text.
      return object : Metric(MetricType.PERFORMANCE, status, statusValue) {
        override fun toString(): String {
          return valueProperty.value.toString()
        }
      }
    }

  /**
   * Zero parts are omitted and the separator appears only when both are set. For example, direct
   * 100ms with ui 0 gives "Direct: 100ms", and both zero give an empty string.
   */
  private data class Delay(val direct: Duration, val ui: Duration) {
    override fun toString(): String {
      val builder = StringBuilder()
      if (direct != Duration.ZERO) {
        builder.append("Direct: $direct")
      }

      if (direct != Duration.ZERO && ui != Duration.ZERO) {
        builder.append(", ")
      }

      if (ui != Duration.ZERO) {
        builder.append("UI: $ui")
      }

      return builder.toString()
    }
  }

  val pingDelayMetric: Metric
    get() {
      val isConnectionWidgetEnabled = service<ConnectionConfigurationWidgetService>().isEnabled
      val directDelay = service<ClientConnectionConfigurationWidgetStateComponent>().state.delayPingDirect
      val uiDelay = service<ClientConnectionConfigurationWidgetStateComponent>().state.delayPingUi
      // WARNING requires the widget to be enabled and at least one configured delay to be nonzero.
      // Otherwise the status is NORMAL.
      val status = if (isConnectionWidgetEnabled && (directDelay.value != 0L || uiDelay.value != 0L))
        MetricsStatus.WARNING
      else
        MetricsStatus.NORMAL

      return object : Metric(MetricType.PERFORMANCE, status, Delay(directDelay.toKotlinDuration(), uiDelay.toKotlinDuration())) {
        override fun toString(): String {
          val value = valueProperty.value.toString()
          // An empty Delay string stays empty, so no bare "Delay " label is shown when both delays
          // are zero.
          return if (value.isEmpty()) "" else "Delay $value"
        }
      }
    }

  /**
   * The init block follows every property initializer, so meter and pingTracker already exist when
   * the gauges register.
   */
  init {
    recordPingMetrics()
  }

  fun reportNetworkLatency(latency: Int) {
    networkLatencyTracker.reportNetworkLatency(latency)
  }

  private fun recordPingMetrics() {
    // Runs of Unicode separator characters become one underscore, and the result is cut to 7
    // characters. For example, "My Big Project" becomes "My_Big_".
    val shortProjectName = project.name.replace(Regex("\\p{Z}+"), "_").take(7)
    val connectionStateGauge = meter.gaugeBuilder("rdct.${ThinClientDiagnosticsService::class.simpleName}.connectionState.$shortProjectName")
      .ofLongs().setUnit("stateOrdinal").buildWithCallback {
        // Each gauge callback reads the property's current value at collection time rather than a
        // stored sample.
        it.record(connectionState.value.ordinal.toLong())
      }

    val pingUIGauge = meter.gaugeBuilder("rdct.${ThinClientDiagnosticsService::class.simpleName}.pingUI.$shortProjectName")
      .ofLongs().setUnit("ms").buildWithCallback {
        it.record(pingUiThread.value.toLong())
      }

    val pingDirectGauge = meter.gaugeBuilder("rdct.${ThinClientDiagnosticsService::class.simpleName}.pingDirect.$shortProjectName")
      .ofLongs().setUnit("ms").buildWithCallback {
        it.record(pingDirect.value.toLong())
      }

    // Closing the gauges with the service stops their callbacks from reading properties after
    // disposal.
    serviceLifetime.onTermination {
      connectionStateGauge.close()
      pingUIGauge.close()
      pingDirectGauge.close()
    }
  }
}
