/*
 * Checks the internal connection settings tab of the control center. The tab is available only
 * while the widget service is enabled. Text typed into its fields sets the client's retry delay
 * and retry limit and is stored in the widget's state component. Resetting restores the defaults,
 * and turning the widget off restores them and ignores later edits.
 */
package com.jetbrains.thinclient.unattendedHost.controlCenter.tab

import com.intellij.openapi.components.service
import com.intellij.platform.frontend.split.connection.config.ClientConnectionConfiguration
import com.intellij.platform.split.connection.controlCenter.ControlCenterSingleSideTabsCustomization
import com.intellij.platform.split.connection.controlCenterTab.ConnectionConfigurationWidgetService
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.thinclient.TestClient
import com.jetbrains.thinclient.waitFor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import kotlin.time.Duration.Companion.seconds

class ClientConnectionConfigInternalWidgetTabTest {
  @Test
  fun `the connection tab is there while the widget is on, and its values set the client's connection settings and are kept`() {
    val client = TestClient()
    val project = client.project()
    // The widget applies its settings to sessions that start after it is turned on: let the project's session start first.
    waitFor { project.takeIf { it in client.client.startedProjects } }
    // single() fails unless exactly one customization is this tab.
    val tab = ControlCenterSingleSideTabsCustomization.EP_NAME.extensionList.single { it is ClientConnectionConfigInternalWidgetTab }
    // The widget starts disabled, so the tab is not offered.
    assertFalse(tab.isAvailable(project))
    client.onEdt { service<ConnectionConfigurationWidgetService>().isEnabled = true }
    assertTrue(tab.isAvailable(project))

    val lifetime = Lifetime.Eternal.createNested()
    val model = (tab as ClientConnectionConfigInternalWidgetTab).getModel(lifetime, project)
    // Only the fourth and fifth properties, retry delay and retry limit, are used.
    val (_, _, _, retryDelay, retries) = model.getConnectionConfigProperties()
    val state = service<ClientConnectionConfigurationWidgetStateComponent>().state
    // The field takes text: "9" becomes a 9-second delay, stored as the number 9.
    retryDelay.value.set("9")
    assertEquals(9.seconds, ClientConnectionConfiguration.getDelayBetweenConnectionRetry().value)
    assertEquals(9L, state.delayBetweenConnectionRetries.value)
    // "7" becomes a retry limit of 7 in both the configuration and the state.
    retries.value.set("7")
    assertEquals(7, ClientConnectionConfiguration.getConnectionRetriesLimit(true).value)
    assertEquals(7, state.connectionRetriesLimit)

    model.resetConfiguration()
    // After the reset the delay is back to its 5-second default.
    assertEquals(5.seconds, ClientConnectionConfiguration.getDelayBetweenConnectionRetry().value)
    // Set just before the widget is turned off, to show that turning it off undoes this edit too.
    retries.value.set("3")
    // Turning the widget off puts the settings back to their defaults and keeps them there.
    client.onEdt { service<ConnectionConfigurationWidgetService>().isEnabled = false }
    // 100 is the retry limit after the widget is off, and the 3 set above is gone.
    assertEquals(100, ClientConnectionConfiguration.getConnectionRetriesLimit(true).value)
    retries.value.set("4")
    // With the widget off, a new value in the field no longer changes the limit.
    assertEquals(100, ClientConnectionConfiguration.getConnectionRetriesLimit(true).value)
    lifetime.terminate()
    client.stop()
  }
}
