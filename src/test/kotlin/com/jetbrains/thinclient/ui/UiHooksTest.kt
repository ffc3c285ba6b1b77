package com.jetbrains.thinclient.ui

import com.intellij.ide.AboutPopupDescriptionProvider
import com.intellij.openapi.wm.impl.status.widget.StatusBarWidgetsManager
import com.jetbrains.rdclient.services.uiContext.UiContextManager
import com.jetbrains.thinclient.TestClient
import com.jetbrains.thinclient.waitFor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class UiHooksTest {
  @Test
  fun `the project's UI context and status bar widgets start with the session, and the About popup names the controller`() {
    val client = TestClient()
    val project = client.project()
    waitFor { project.getServiceIfCreated(UiContextManager::class.java) }
    waitFor { project.getServiceIfCreated(StatusBarWidgetsManager::class.java) }
    assertEquals(listOf("Controller of a remote development session"),
                 AboutPopupDescriptionProvider.EP_NAME.extensionList.mapNotNull { it.getDescription() })
    client.stop()
  }
}
