/*
 * Fills a control-center UI tree, described as BeControl models, with client-side values: the
 * backend hostname, the More button's popup and live connection diagnostics. Child controls are
 * looked up by id, and any id missing from the tree is skipped without error. Diagnostics from
 * ThinClientDiagnosticsService are mapped into UI properties, which drive label text, visibility
 * and progress bars until the given lifetime ends. Text and progress updates are posted to the EDT
 * with runInEdt.
 */
package com.jetbrains.thinclient.unattendedHost.controlCenter.parts

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.runInEdt
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.mapIntoUiProperty
import com.intellij.platform.frontend.split.connection.ConnectionInfoProvider
import com.intellij.platform.frontend.split.connection.diagnostics.ThinClientConnectionState
import com.jetbrains.ide.model.uiautomation.BeButton
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.ide.model.uiautomation.BeProgress
import com.jetbrains.ide.model.uiautomation.ControlVisibility
import com.jetbrains.ide.model.uiautomation.DefiniteProgress
import com.jetbrains.rd.ui.bedsl.extensions.tryGetBeControlById
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.flowInto
import com.jetbrains.rd.util.reactive.map
import com.jetbrains.thinclient.PlatformFrontendSplitBundle
import com.jetbrains.thinclient.diagnostics.ThinClientDiagnosticsService
import com.jetbrains.thinclient.diagnostics.ThinClientNetworkLatency

fun insertCustomValuesFromClient(lifetime: Lifetime, control: BeControl, project: Project, e: AnActionEvent) {
  findDescendantAndApply<BeLabel>(control, "UsernameAndHost") { label ->
    val original = label.text.value as String
    label.text.set(getHostname(original))
  }

  // The popup takes its data context from the event passed in at insertion time, but its position
  // from the mouse event dispatched at click time.
  findDescendantAndApply<BeButton>(control, "ControlCenterMoreButton") { button ->
    button.action.click.advise(lifetime) { BackendControlCenterChildPopup.createAndShow(e) }
  }

  findDescendantAndApply<BeGrid>(control, "PerformanceGatewayTab") { grid ->
    val diagnosticsService = ThinClientDiagnosticsService.getInstance(project)

    // This is true only in the Connected state, and it controls which rows show values and which
    // show the no-connection label.
    val connected = diagnosticsService.connectionState.mapIntoUiProperty(lifetime) { it is ThinClientConnectionState.Connected }
    val pingLabelProperty = diagnosticsService.connectionState.mapIntoUiProperty(lifetime){
      when(it){
        is ThinClientConnectionState.Connected -> PlatformFrontendSplitBundle.message("widget.ping.ms", it.directPing)
        else -> it.toStatusString()
      }
    }
    // The identity mapping only turns the latency source into a UI property view tied to the
    // lifetime.
    val networkLatency = diagnosticsService.networkLatency.mapIntoUiProperty(lifetime){ it }

    bindPingAndLoadAverageRow(grid, lifetime, pingLabelProperty, networkLatency, connected)
    bindProgressRow(grid, lifetime, connected, "CpuControlProvider")
    bindProgressRow(grid, lifetime, connected, "MemoryControlProvider")
    bindProgressRow(grid, lifetime, connected, "DiskControlProvider")
  }
}

fun bindPingAndLoadAverageRow(tab: BeControl, lifetime: Lifetime, pingLabelProperty: IPropertyView<String>, networkLatency: IPropertyView<out ThinClientNetworkLatency>, connected: IPropertyView<Boolean>) {
  findDescendantAndApply<BeGrid>(tab, "PingAndLaControlProvider") { row ->
    showOnlyWhen<BeControl>(row, lifetime, "NoConnectionLabel", connected.map { !it })

    findDescendantAndApply<BeLabel>(row, "PingLabel") { pingLabel ->
      pingLabelProperty.advise(lifetime) { value ->
        runInEdt { pingLabel.text.set(value) }
      }
    }

    findDescendantAndApply<BeGrid>(row, "NetworkLatencyContainer") {networkLatencyGrid ->
      findDescendantAndApply<BeLabel>(networkLatencyGrid, "NetworkLatencyLabel"){ networkLatencyLabel->
        networkLatency.advise(lifetime){ value ->
          runInEdt {
            // The latency container is made visible once a real measurement arrives and is not
            // hidden again here.
            if (value !is ThinClientNetworkLatency.NotInitialized) {
              networkLatencyGrid.visible.set(ControlVisibility.Visible)
            }
            networkLatencyLabel.text.set(value.asString())
          }
        }
      }
    }

    // Load-average labels are shown only while connected, the inverse of the no-connection label.
    showOnlyWhen<BeControl>(row, lifetime, "LoadAverageMainLabel", connected)
    showOnlyWhen<BeControl>(row, lifetime, "LoadAverageSecondLabel", connected)
    showOnlyWhen<BeControl>(row, lifetime, "LoadAverageThirdLabel", connected)
  }
}

/**
 * Child ids are built by suffixing the row id: "CpuControlProvider" becomes
 * "CpuControlProviderValueText", "CpuControlProviderPercentage" and "CpuControlProviderProgress".
 */
fun bindProgressRow(tab: BeControl, lifetime: Lifetime, connected: IPropertyView<Boolean>, progressRowId: String) {
  findDescendantAndApply<BeGrid>(tab, progressRowId) { gridControl ->
    showOnlyWhen<BeControl>(gridControl, lifetime, progressRowId + "ValueText", connected)
    showOnlyWhen<BeControl>(gridControl, lifetime, progressRowId + "Percentage", connected)
    findDescendantAndApply<BeProgress>(gridControl, progressRowId + "Progress") { progress ->
      val bind = progress.execute.value
      // The progress content is read once, at bind time, and only a definite progress is reset;
      // other progress kinds stay unchanged.
      if(bind is DefiniteProgress) {
        // reset the progress bar once the connection is lost
        connected.advise(lifetime) { value ->
          runInEdt {
            if (!value) {
              bind.fraction.set(0.0)
            }
          }
        }
      }
    }
  }
}

fun getHostname(hostnameInit: String): String {
  // Every occurrence of the placeholder is replaced, and a string without it is returned
  // unchanged.
  return hostnameInit.replace("#GTW_CLIENT_HOSTNAME#", ConnectionInfoProvider.backendName)
}

@Suppress("UNCHECKED_CAST")
fun <T : BeControl> findDescendantAndApply(control: BeControl, descendantId: String, f: (T) -> Unit): T? {
  val found = control.tryGetBeControlById(descendantId) ?: return null
  f(found as T)
  return found
}

fun <T : BeControl> showOnlyWhen(parent: BeControl, lifetime: Lifetime, controlId: String, condition: IPropertyView<Boolean>) {
  // Maps the condition to Visible or Hidden, never to any other visibility value.
  fun bindCondition(c: Boolean) = if (c) ControlVisibility.Visible else ControlVisibility.Hidden

  // From now until the lifetime ends, the control's visibility follows the condition.
  findDescendantAndApply<T>(parent, controlId) { control ->
    condition.flowInto(lifetime, control.visible) { bindCondition(it) }
  }
}
