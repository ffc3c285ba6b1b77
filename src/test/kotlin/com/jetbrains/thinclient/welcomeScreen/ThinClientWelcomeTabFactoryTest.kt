/*
 * Tests the frontend's welcome-screen extensions against a test backend. The "Join" tab's
 * connection panel fills in its URL from the clipboard when that holds a bare link, trimmed of
 * whitespace, and otherwise from ThinClientConnectionManager.defaultUrl. Connecting with that URL
 * brings the client back to Connected. Setting the backend's welcome project model makes the
 * project count as the welcome-screen project, and the single quick-access action renames its
 * presentation to "Settings" with no icon.
 */
package com.jetbrains.thinclient.welcomeScreen

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.ide.CopyPasteManager
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.WelcomeScreenCustomization
import com.intellij.openapi.wm.WelcomeTabFactory
import com.intellij.openapi.wm.ex.WelcomeScreenProjectProvider
import com.intellij.remoteDev.ui.ConnectionPanel
import com.intellij.platform.split.connection.comms.state.ConnectionStateKind
import com.intellij.util.ui.components.BorderLayoutPanel
import com.jetbrains.rd.ide.model.WelcomeScreenProjectModel
import com.jetbrains.thinclient.TestClient
import com.jetbrains.thinclient.connection.ThinClientConnectionManager
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.datatransfer.StringSelection

class ThinClientWelcomeTabFactoryTest {
  private fun connectionPanel(): ConnectionPanel {
    // A new tab is built on each call, so each panel reads the clipboard as it stands at that
    // moment.
    val tab = ExtensionPointName<WelcomeTabFactory>("com.intellij.welcomeTabFactory").extensionList.single().createWelcomeTab(Disposer.newDisposable())
    assertEquals("Join", tab.title)
    return (tab.associatedComponent as BorderLayoutPanel).components.filterIsInstance<ConnectionPanel>().single()
  }

  @Test
  fun `the welcome tab connects to the default link, and a join link on the clipboard goes first`() {
    val client = TestClient()
    client.project()
    client.disconnectAndServeAgain()

    ThinClientConnectionManager.defaultUrl = client.backend.joinLink.toString()
    CopyPasteManager.getInstance().setContents(StringSelection("  https://code-with-me.example/join#abc \n"))
    // The leading spaces and the trailing newline are dropped from the clipboard link.
    assertEquals("https://code-with-me.example/join#abc", connectionPanel().remoteUrl)

    // Text around the link means the clipboard is not used, so the panel falls back to the default
    // link set above.
    CopyPasteManager.getInstance().setContents(StringSelection("see https://code-with-me.example/join"))
    val panel = connectionPanel()
    assertEquals(client.backend.joinLink.toString(), panel.remoteUrl)
    panel.connect()
    client.project()
    assertEquals(ConnectionStateKind.Connected, client.state())
    client.stop()
  }

  @Test
  fun `the backend's welcome project is the welcome-screen project, and the quick access opens settings`() {
    val client = TestClient()
    val project = client.project()
    assertFalse(WelcomeScreenProjectProvider.isWelcomeScreenProject(project))
    // The model is set on the EDT; the asserts below read it right after, with no wait.
    client.onEdt { client.backend.openSolutions.single().welcomeScreenProject.set(WelcomeScreenProjectModel(forceDisabledFileColors = false)) }
    assertTrue(WelcomeScreenProjectProvider.isWelcomeScreenProject(project))
    assertFalse(WelcomeScreenProjectProvider.isForceDisabledFileColors(project))

    val settings = ExtensionPointName<WelcomeScreenCustomization>("com.intellij.welcomeScreenCustomization").extensionList.single()
      .createQuickAccessActions(Disposer.newDisposable()).single()
    // The data context gives null for every key, and the starting text "Settings…" lets the assert
    // show that update rewrites it.
    val event = AnActionEvent(DataContext { null }, Presentation("Settings…"), "WelcomeScreen")
    settings.update(event)
    assertEquals("Settings", event.presentation.text)
    assertNull(event.presentation.icon)
    client.stop()
  }
}
