/*
 * Checks what an unattended host control session sends to the host, and how URLs that the backend
 * asks the client to open are handled. Dialogs are answered from the Messages.answers queue, which
 * each test fills before the request, and opened URLs are recorded by BrowserLauncher. An
 * untrusted domain opens only on the answer Open. Open with do-not-ask-again trusts the domain, so
 * later URLs on it open without a dialog. Queued answers are cleared after each test, before the
 * client stops.
 */
package com.jetbrains.thinclient.unattendedHost

import com.intellij.ide.browsers.BrowserLauncher
import com.intellij.openapi.keymap.KeymapManager
import com.intellij.openapi.ui.DialogAnswer
import com.intellij.openapi.ui.Messages
import com.jetbrains.codeWithMe.model.ClientOS
import com.jetbrains.codeWithMe.model.ClientOSInfo
import com.jetbrains.codeWithMe.model.RemoteControlUiTheme
import com.jetbrains.thinclient.TestClient
import com.jetbrains.thinclient.unattendedHost.settings.TrustedDomainsSettings
import com.jetbrains.thinclient.waitFor
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class UnattendedHostSessionTest {
  /**
   * JUnit makes a new instance for each test method by default, so each test gets its own client.
   */
  private val client = TestClient()
  /**
   * A getter, so each read sees the current list of opened URLs.
   */
  private val opened get() = BrowserLauncher.getInstance().opened

  @AfterEach
  fun stop() {
    // Answers a test did not use would otherwise be taken by the next test's dialogs.
    Messages.answers.clear()
    client.stop()
  }

  private fun openControlSession() {
    client.project()
    client.onEdt { client.backend.unattended.openControlSession() }
  }

  /**
   * Answers are queued before the request so the dialog it shows takes them in order.
   */
  private fun backendAsksToOpen(url: String, vararg answers: DialogAnswer) {
    Messages.answers.addAll(answers)
    client.onEdt { client.backend.unattended.openUrl(url) }
  }

  @Test
  fun `a control session tells the host the client's system, theme, colour scheme and keymap`() {
    openControlSession()
    val session = client.backend.unattended.session!!
    // The expected OS comes from the os.name prefix. For example "Mac OS X" lowercases to "mac os
    // x" and maps to mac, and "Linux" maps to other.
    val os = System.getProperty("os.name").lowercase().let { if (it.startsWith("windows")) ClientOS.windows else if (it.startsWith("mac")) ClientOS.mac else ClientOS.other }
    assertEquals(ClientOSInfo(os, isWayland = false, isRoundedCornersAvailable = false), session.clientOsInfo.value)
    val theme = client.backend.unattended.theme as RemoteControlUiTheme
    assertEquals("Light", theme.name)
    assertEquals("""{"name":"Light","dark":false}""", theme.json)
    assertEquals("Default", theme.editorColorScheme.name)
    assertEquals("Default", client.backend.unattended.colorScheme!!.name)
    assertEquals(KeymapManager.DEFAULT_IDE_KEYMAP, client.backend.unattended.keymap!!.name)
    assertEquals(false, client.backend.unattended.compactMode)
    // Headless, the client has no screens and measures no fonts.
    assertTrue(session.graphicsDevices.value.isEmpty())
    assertNull(session.textRenderingProperties.value)
    // The session the backend got is the same object the client's control host holds.
    assertSame(session, ThinClientUnattendedHostControlHost.getInstance().session.value!!.model.session.value)
  }

  @Test
  fun `a URL of an untrusted domain opens only when the user chooses Open`() {
    openControlSession()
    // Cancel on an untrusted domain opens nothing.
    backendAsksToOpen("https://example.com/a", DialogAnswer("Cancel"))
    assertTrue(opened.isEmpty())
    backendAsksToOpen("https://example.com/b", DialogAnswer("Open"))
    assertEquals(listOf("https://example.com/b"), opened)
    // Open without do-not-ask-again opens this URL only and does not trust the domain.
    assertFalse(TrustedDomainsSettings.getInstance().isTrusted("example.com"))
    // A URL with no host is asked about too.
    backendAsksToOpen("mailto:someone@example.com", DialogAnswer("Open"))
    assertEquals(listOf("https://example.com/b", "mailto:someone@example.com"), opened)
  }

  @Test
  fun `do not ask again with Open trusts the domain, with Cancel it does not`() {
    openControlSession()
    // Do-not-ask-again with Cancel leaves the domain untrusted.
    backendAsksToOpen("https://example.com/a", DialogAnswer("Cancel", doNotAskAgain = true))
    assertFalse(TrustedDomainsSettings.getInstance().isTrusted("example.com"))
    backendAsksToOpen("https://example.com/b", DialogAnswer("Open", doNotAskAgain = true))
    assertTrue(TrustedDomainsSettings.getInstance().isTrusted("example.com"))
    // A trusted domain opens without a dialog: the queued answer stays unused.
    backendAsksToOpen("https://example.com/c", DialogAnswer("Cancel"))
    assertEquals(listOf("https://example.com/b", "https://example.com/c"), opened)
    // The Cancel queued for example.com/c is still in the queue, which shows that no dialog was
    // shown for the trusted domain.
    assertEquals(listOf(DialogAnswer("Cancel")), Messages.answers.toList())
    // Cleared so the request below takes only its own answer.
    Messages.answers.clear()
    backendAsksToOpen("https://other.org/", DialogAnswer("Cancel"))
    // other.org is not trusted, so the dialog is shown and Cancel leaves the count at 2.
    assertEquals(2, opened.size)
  }
}
