/*
 * Checks that the first child of the UnattendedHostDropdownGroup is ShowRemoteHostSettingsAction.
 * Once the backend publishes ShowSettings with the Backend call strategy, the action is enabled,
 * and performing it sends a ShowSettings call to the backend.
 */
package com.jetbrains.thinclient.unattendedHost.actions

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.Presentation
import com.jetbrains.rd.ide.model.ActionCallStrategyKind
import com.jetbrains.thinclient.TestClient
import com.jetbrains.thinclient.waitFor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class RemoteControllerActionTest {
  @Test
  fun `the control center's host settings action runs the host's Settings action on the backend`() {
    val client = TestClient()
    val project = client.project()
    // The action is enabled only for a backend action that has been published, so ShowSettings is
    // published first.
    client.onEdt { client.backend.actions.publish("ShowSettings", ActionCallStrategyKind.Backend) }
    val group = ActionManager.getInstance().getAction("UnattendedHostDropdownGroup") as ActionGroup
    // A null event is passed to getChildren, and the settings action must come first in the group.
    val action = group.getChildren(null).first()
    assertTrue(action is ShowRemoteHostSettingsAction)
    // The data context answers only the project key. Every other key gives null.
    val event = AnActionEvent(DataContext { if (it == CommonDataKeys.PROJECT.name) project else null }, Presentation(), "test")
    client.onEdt { action.update(event) }
    assertTrue(event.presentation.isEnabledAndVisible)
    client.onEdt { action.actionPerformed(event) }
    // The call arrives asynchronously, so this waits until the backend has received exactly one
    // action call.
    assertEquals("ShowSettings", waitFor { client.backend.actions.received.singleOrNull() }.actionId)
    client.stop()
  }
}
