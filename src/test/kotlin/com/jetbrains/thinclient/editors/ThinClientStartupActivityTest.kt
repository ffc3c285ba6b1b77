/*
 * Checks what the client does when a project opens. It shows a single notification saying where
 * settings were imported from, and clears the import property afterwards. It writes marker files
 * into the default system and log folders unless a property turns that off. Notifications are
 * caught by subscribing to the application's message bus as soon as the app session initializes,
 * so ones shown during startup are not missed.
 */
package com.jetbrains.thinclient.editors

import com.intellij.notification.Notification
import com.intellij.notification.Notifications
import com.intellij.openapi.application.ApplicationInfo
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.connection.ClientSessionListener
import com.jetbrains.thinclient.TestClient
import com.jetbrains.thinclient.waitFor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList

/** D25: what the client does when a project opens: marks the old-style folders, tells where its settings came from. */
class ThinClientStartupActivityTest {
  /** Starts the program, noting the notifications it shows from the start. */
  private fun start(shown: MutableList<Notification>) = TestClient(listener = object : ClientSessionListener {
    // The listener is attached when the app session starts, before any project opens; connect() is
    // given no parent disposable, so the subscription stays for the life of the bus.
    override fun appSessionInitialized(lifetime: Lifetime, session: ClientAppSession) {
      ApplicationManager.getApplication().messageBus.connect().subscribe(Notifications.TOPIC, object : Notifications {
        override fun notify(notification: Notification) {
          shown.add(notification)
        }
      })
    }
  })

  private fun markers(): List<Path> {
    // Both the system folder and the log folder derived from this selector get a marker.txt.
    val selector = "JetBrainsClient" + ApplicationInfo.getInstance().build.asStringWithoutProductCode()
    return listOf(PathManager.getDefaultSystemPathFor(selector), PathManager.getDefaultLogPathFor(selector)).map { Path.of(it, "marker.txt") }
  }

  @Test
  fun `a client whose settings were imported from an IDE tells it once, and marks the old-style folders`() {
    // The value ends in an IDE config folder name, which the notice shows with a space before its
    // version part.
    System.setProperty("intellij.config.imported.from", "/home/user/.config/IntelliJIdea2024.3")
    val shown = CopyOnWriteArrayList<Notification>()
    val client = start(shown)
    client.project()
    // The wait takes the first notification of the FrontendNotifications group and ignores other
    // groups shown at startup.
    val notification = waitFor { shown.firstOrNull { it.groupId == "FrontendNotifications" } }
    assertEquals("Settings were imported from IntelliJIdea 2024.3", notification.content)
    // The property is used up: it is cleared once the notice has been shown.
    assertNull(System.getProperty("intellij.config.imported.from"))
    assertTrue(markers().all { Files.readString(it).contains("JetBrains Client") })
    client.stop()
  }

  @Test
  fun `settings from another folder are told by its name, and no folder is marked when the property says not to`() {
    System.setProperty("intellij.config.imported.from", "/home/user/my-settings")
    // Set to false, this property stops the marker files being written.
    System.setProperty("intellij.platform.frontend.create.marker.old.style.system.directory", "false")
    // Markers left by the other test are deleted first, so their absence afterwards shows that
    // none was written.
    markers().forEach(Files::deleteIfExists)
    val shown = CopyOnWriteArrayList<Notification>()
    val client = start(shown)
    client.project()
    val notification = waitFor { shown.firstOrNull { it.groupId == "FrontendNotifications" } }
    // A folder name not in config-folder form is shown as it stands, named as a folder.
    assertEquals("Settings were imported from the folder my-settings", notification.content)
    assertFalse(markers().any { Files.exists(it) })
    client.stop()
    System.clearProperty("intellij.platform.frontend.create.marker.old.style.system.directory")
  }
}
