/*
 * Checks a dialog opened by the backend from start to finish. A console command makes the backend
 * open it, and the frontend's dialog host shows it with the given title and message. Clicking OK
 * closes it on the frontend and removes it from the backend's uiAutomationInteractionModel
 * dialogs.
 */
package com.jetbrains.rdclient.ui.bindableUi

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.components.service
import com.jetbrains.ide.model.uiautomation.uiAutomationInteractionModel
import com.jetbrains.thinclient.TestClient
import com.jetbrains.thinclient.waitFor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import standin.ConsoleUi
import java.awt.Container
import javax.swing.JButton
import javax.swing.JLabel

class FrontendDialogHostTest {
  /**
   * single() fails unless exactly one frontend app session exists.
   */
  private fun TestClient.dialogHost(): FrontendDialogHost =
    client.app.service<ClientSessionsManager<ClientAppSession>>().getSessions(ClientKind.FRONTEND).single().service<FrontendDialogHost>()

  /**
   * Lists every descendant component depth first, each parent before its children.
   */
  private fun Container.all(): List<java.awt.Component> = components.flatMap { listOf(it) + ((it as? Container)?.all() ?: emptyList()) }

  @Test
  fun `a dialog the backend opens is shown with its text, and answering it closes it on both sides`() {
    val client = TestClient()
    client.project()
    // The part before "|" becomes the title and the part after it the message text, as the asserts
    // below check.
    ConsoleUi(client.client).command("backend dialog Rename | The file is renamed")
    val dialog = waitFor { client.dialogHost().openDialogs.singleOrNull() }
    val components = client.onEdt { dialog.rootPane.all() }
    assertEquals("Rename", dialog.title)
    assertTrue(components.any { it is JLabel && it.text == "The file is renamed" })

    client.onEdt { components.filterIsInstance<JButton>().single { it.text == "OK" }.doClick() }
    waitFor { client.dialogHost().openDialogs.isEmpty().takeIf { it } }
    assertTrue(client.backend.protocol.uiAutomationInteractionModel.dialogs.isEmpty())
    client.stop()
  }
}
