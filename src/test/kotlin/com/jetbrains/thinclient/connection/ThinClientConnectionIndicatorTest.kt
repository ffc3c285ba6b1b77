/*
 * Checks the ping widget in the project's status bar. describeWidgets entries are filtered by the
 * "ThinClientConnection:" prefix. No such widget exists until the rdct.always.allow.ping.widget
 * registry key is set. After updateAllWidgets, exactly one widget appears with the ping text. The
 * diagnostics state is then Connected with non-negative pings, and the session reports connected
 * and responsive.
 */
package com.jetbrains.thinclient.connection

import com.intellij.openapi.components.service
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.wm.WindowManager
import com.intellij.openapi.wm.impl.status.IdeStatusBarImpl
import com.intellij.openapi.wm.impl.status.widget.StatusBarWidgetsManager
import com.intellij.platform.frontend.split.connection.diagnostics.ThinClientConnectionState
import com.jetbrains.rdclient.client.isConnectedAndResponsive
import com.jetbrains.rdclient.client.frontendProjectSession
import com.jetbrains.thinclient.TestClient
import com.jetbrains.thinclient.diagnostics.ThinClientDiagnosticsService
import com.jetbrains.thinclient.waitFor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ThinClientConnectionIndicatorTest {
  @Test
  fun `the ping widget shows the connection's pings once the setting allows it`() {
    val client = TestClient()
    val project = client.project()
    val statusBar = client.onEdt { WindowManager.getInstance().getStatusBar(project) as IdeStatusBarImpl }
    // Other widgets (the write-lock one of a controlled host) may stand beside it.
    fun pingWidgets() = statusBar.describeWidgets().filter { it.startsWith("ThinClientConnection:") }
    // None is shown before the registry key is set.
    assertEquals(emptyList<String>(), client.onEdt { pingWidgets() })

    Registry.get("rdct.always.allow.ping.widget").setValue("true")
    // Re-checks every widget, so the changed registry value takes effect without reopening the
    // project.
    client.onEdt { project.service<StatusBarWidgetsManager>().updateAllWidgets() }
    val state = waitFor { ThinClientDiagnosticsService.getInstance(project).connectionState.value as? ThinClientConnectionState.Connected }
    // The text can appear before it includes the UI-thread part, so this waits for "ms (UI thread"
    // in the single ping widget.
    val text = waitFor { pingWidgets().singleOrNull()?.takeIf { it.contains("ms (UI thread") } }
    assertTrue(text.startsWith("ThinClientConnection: Ping: "), text)
    // Both pings are only checked to be zero or more.
    assertTrue(state.directPing >= 0 && state.uiThreadPing >= 0)
    assertTrue(client.onEdt { project.frontendProjectSession.appSession.isConnectedAndResponsive(project).value })
    client.stop()
  }
}
