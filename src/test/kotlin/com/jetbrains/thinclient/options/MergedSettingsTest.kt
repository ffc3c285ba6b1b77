/*
 * Checks how the host's settings pages merge into the client's Settings tree, plus the small cache
 * of transferred components. settingsTree builds the configurable group and lists each page's name
 * with its marker. The backend stub publishes pages and records open, apply and close events.
 * Dialog answers are queued on Messages.answers before each settings dialog is shown.
 */
package com.jetbrains.thinclient.options

import com.intellij.ide.actions.ShowSettingsUtilImpl
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ex.ConfigurableExtensionPointUtil
import com.intellij.openapi.options.newEditor.ConfigurableMarkerProvider
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogAnswer
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.registry.Registry
import com.jetbrains.thinclient.TestClient
import com.jetbrains.thinclient.waitFor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import javax.swing.JPanel

class MergedSettingsTest {
  /** The pages of the Settings tree, with their markers. */
  private fun TestClient.settingsTree(project: Project): List<String> = onEdt {
    val pages = ConfigurableExtensionPointUtil.getConfigurableGroup(project, true).configurables.toList()
    // A marker is appended in parentheses, as in "SSH Agent Forwarding (Client)", and each page's
    // UI resources are disposed once the names are read.
    pages.map { it.displayName + ((it as? ConfigurableMarkerProvider)?.markerText?.let { marker -> " ($marker)" } ?: "") }
      .also { pages.forEach(Configurable::disposeUIResources) }
  }

  @Test
  fun `the host's settings page is in the client's Settings, and its changes are applied on the host when the Settings close with OK`() {
    val client = TestClient()
    val project = client.project()
    // Before the host offers its pages, one page stands for them.
    assertEquals(listOf("SSH Agent Forwarding", "Trusted Domains", "Host Settings"), client.settingsTree(project))

    client.onEdt { client.backend.settings.publishPage("remote.option", "Remote Page", "Remote Option", "one") }
    // Once a real page is published it takes the place of "Host Settings".
    assertEquals(listOf("Remote Page", "SSH Agent Forwarding", "Trusted Domains"), client.settingsTree(project))

    // The page shows another value on the host: it is modified, and OK applies it there.
    client.onEdt { client.backend.settings.editPage("two") }
    // The queued "OK" answer closes the dialog with OK.
    Messages.answers.add(DialogAnswer("OK"))
    client.onEdt { ShowSettingsUtilImpl.showSettingsDialog(project, "remote.option", null) }
    // The order matters: the page opens, the dialog shows, the new value is applied on the host,
    // and only then does the dialog close.
    assertEquals(listOf("page remote.option opened", "shown", "page remote.option applied: Remote Option=two", "closed with OK"),
                 client.backend.settings.settingsEvents.toList())
    // The host stored the value applied through OK.
    assertEquals("two", client.backend.settings.page!!.stored)

    // Cancel applies nothing.
    client.onEdt { client.backend.settings.editPage("three") }
    Messages.answers.add(DialogAnswer("Cancel"))
    client.onEdt { ShowSettingsUtilImpl.showSettingsDialog(project, "remote.option", null) }
    assertEquals("cancelled", client.backend.settings.settingsEvents.last())
    // After the cancel the stored value is still the one applied by the earlier OK.
    assertEquals("two", client.backend.settings.page!!.stored)
    client.stop()
  }

  @Test
  fun `the settings search finds the host's page by its option`() {
    val client = TestClient()
    val project = client.project()
    client.onEdt { client.backend.settings.publishPage("remote.option", "Remote Page", "Remote Option", "one") }
    Messages.answers.add(DialogAnswer("OK"))
    Registry.get("ide.settings.non.modal").setValue("true")
    val out = captureOut { client.onEdt { ShowSettingsUtilImpl.showSettingsDialog(project, null, "remote option") } }
    // The query "remote option" matches the option label "Remote Option", and the printed results
    // start with the host page.
    assertTrue(out.startsWith("[Settings] Remote Page\n"), out)
    client.stop()
  }

  @Test
  fun `a host page of a client page's id is shown beside it, both labelled, and a host page of a client-only id is left out`() {
    val client = TestClient()
    val project = client.project()
    // The host page shares the client page's id, so both appear, labelled Client and Host.
    client.onEdt { client.backend.settings.publishPage("ssh.agent.forwarding", "SSH Agent Forwarding", "Forward", "yes") }
    assertEquals(listOf("SSH Agent Forwarding (Client)", "SSH Agent Forwarding (Host)", "Trusted Domains"), client.settingsTree(project))

    client.onEdt { client.backend.settings.publishPage("preferences.keymap", "Keymap", "Keymap", "default") }
    // Publishing the keymap id replaces the earlier host page, and this client-only id is left
    // out, leaving the two client pages unmarked.
    assertEquals(listOf("SSH Agent Forwarding", "Trusted Domains"), client.settingsTree(project))

    client.onEdt { client.backend.settings.publishPage("preferences.general", "General", "Synchronize files", "on") }
    // An id with no client page of its own is shown as a plain host page.
    assertEquals(listOf("General", "SSH Agent Forwarding", "Trusted Domains"), client.settingsTree(project))
    client.stop()
  }

  @Test
  fun `the transfer cache keeps the six latest components and tells the one it drops`() {
    // A capacity of 6: adding a seventh distinct component drops the oldest one.
    val cache = ThinClientRemoteSettingsManager.FixedSizeFifoDeque(6)
    val dropped = mutableListOf<Int>()
    val components = List(7) { JPanel() }
    // Each component is put with its own callback, which runs only when that component is dropped.
    components.take(6).forEachIndexed { index, component -> cache.putAsFirst(component) { dropped.add(index) } }
    // Putting component 0 again moves it to the front instead of adding a duplicate, so nothing is
    // dropped and component 1 becomes the oldest.
    cache.putAsFirst(components[0]) { dropped.add(0) }
    // Adding a seventh distinct component drops component 1, the oldest, and runs its callback, so
    // dropped becomes [1].
    cache.putAsFirst(components[6]) { dropped.add(6) }
    assertEquals(listOf(1), dropped)
    assertTrue(cache.contains(components[0]))
    assertFalse(cache.contains(components[1]))
    // An explicit remove does not run the callback, so dropped stays [1].
    cache.remove(components[6])
    assertFalse(cache.contains(components[6]))
    assertEquals(listOf(1), dropped)
  }

  /**
   * Captures standard output while action runs and restores the original stream in finally before
   * reading the buffer.
   */
  private fun captureOut(action: () -> Unit): String {
    val before = System.out
    val buffer = java.io.ByteArrayOutputStream()
    System.setOut(java.io.PrintStream(buffer, true))
    try {
      action()
    }
    finally {
      System.setOut(before)
    }
    return buffer.toString()
  }
}
