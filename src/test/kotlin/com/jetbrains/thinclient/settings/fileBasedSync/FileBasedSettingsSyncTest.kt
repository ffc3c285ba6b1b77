/*
 * Checks the file based settings sync between the host's settings files and this client's config
 * directory. Each test turns the feature on through a system property and turns it off afterwards.
 * The first test follows host changes and host requests once an initial sync has copied files
 * here. The second resolves a conflicting first sync through a notification action. The third
 * checks the strategy tables directly. Files on both sides are read by polling, because the sync
 * runs asynchronously.
 */
package com.jetbrains.thinclient.settings.fileBasedSync

import com.intellij.notification.Notification
import com.intellij.notification.Notifications
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.PathManager
import com.jetbrains.thinclient.TestClient
import com.jetbrains.thinclient.waitFor
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList

class FileBasedSettingsSyncTest {
  /**
   * A getter, so every use reads the directory again.
   */
  private val config get() = PathManager.getOriginalConfigDir()

  /** The file's text, or null while it is not there (the sync may replace it between a check and a read). */
  private fun local(file: String): String? = runCatching { Files.readString(config.resolve(file)) }.getOrNull()

  @BeforeEach
  fun enable() {
    // Set before each test and cleared after it, so the flag does not reach other tests in the
    // same process.
    System.setProperty("rdct.settings.enable.file.based.sync", "true")
  }

  @AfterEach
  fun disable() {
    System.clearProperty("rdct.settings.enable.file.based.sync")
  }

  @Test
  fun `the first sync copies the host's files here, then the host's changes and requests are followed`() {
    val client = TestClient()
    client.project()
    val settings = client.backend.settings
    // A first sync (as before any other) takes the host's file that this side lacks.
    settings.initialSyncCompleted = false
    settings.settingsFiles["options/editor.xml"] = "<editor host='1'/>".toByteArray()
    client.onEdt { FrontendFileBasedSettingsSyncService.getInstance().startSettingsSync() }
    assertEquals("<editor host='1'/>", waitFor { local("options/editor.xml") })

    // Each host change is followed here, and the check waits for the new content, not just any
    // file.
    settings.changeSettingsFile("options/editor.xml", "<editor host='2'/>")
    assertEquals("<editor host='2'/>", waitFor { local("options/editor.xml")?.takeIf { "2" in it } })
    settings.changeSettingsFile("options/window.state.xml", "<window/>")
    // Null content deletes the file here. The change to window.state.xml just before is not copied
    // at all.
    settings.changeSettingsFile("options/editor.xml", null)
    waitFor { (local("options/editor.xml") == null).takeIf { it } }
    assertEquals(null, local("options/window.state.xml"))

    // The host asks for a file: it gets this side's content, or deletes its copy when there is none here.
    Files.writeString(config.resolve("options/keymap.xml"), "<keymap/>")
    settings.requestSettingsFile("options/keymap.xml")
    assertEquals("<keymap/>", waitFor { settings.settingsFiles["options/keymap.xml"]?.let(::String) })
    // A file the host has and this side lacks; the host's copy must be deleted when it asks for
    // it.
    settings.settingsFiles["options/gone.xml"] = "<gone/>".toByteArray()
    settings.requestSettingsFile("options/gone.xml")
    waitFor { (!settings.settingsFiles.containsKey("options/gone.xml")).takeIf { it } }
    client.stop()
  }

  @Test
  fun `files that differ on the first sync are resolved by the user, and this side's files go to the host after its backup`() {
    val client = TestClient()
    val project = client.project()
    val shown = CopyOnWriteArrayList<Notification>()
    client.client.app.messageBus.connect(client.client.app).subscribe(Notifications.TOPIC, object : Notifications {
      override fun notify(notification: Notification) {
        shown.add(notification)
      }
    })
    val settings = client.backend.settings
    settings.initialSyncCompleted = false
    settings.settingsFiles["options/editor.xml"] = "<editor host='1'/>".toByteArray()
    // The options directory may not exist yet, so it is created before this side's conflicting
    // copy is written.
    Files.createDirectories(config.resolve("options"))
    Files.writeString(config.resolve("options/editor.xml"), "<editor client='1'/>")
    client.onEdt { FrontendFileBasedSettingsSyncService.getInstance().startSettingsSync() }

    val conflict = waitFor { shown.firstOrNull { it.groupId == "Settings Conflicts" } }
    val useLocal = conflict.actions.first { it.templatePresentation.text == "Use This Client's Settings" }
    // The action reads the project and the notification it belongs to from this context; every
    // other key returns null.
    val context = DataContext { id -> if (id == CommonDataKeys.PROJECT.name) project else if (id == Notification.KEY.name) conflict else null }
    client.onEdt { useLocal.actionPerformed(AnActionEvent(context, useLocal.templatePresentation.clone(), "Notification")) }
    // Choosing this client's settings sends its content to the host, which replaces the host's
    // version.
    assertEquals("<editor client='1'/>", waitFor { settings.settingsFiles["options/editor.xml"]?.let(::String)?.takeIf { "client" in it } })
    assertTrue(conflict.isExpired)
    // A second notification reports the backup of the host's files taken before they were
    // overwritten.
    assertTrue(waitFor { shown.firstOrNull { it.title == "The Host's Settings Backed Up" } }.content.contains("backup"))
    // Resolving the conflict completes the first sync, and this side's file keeps its own content.
    assertTrue(settings.initialSyncCompleted)
    assertEquals("<editor client='1'/>", local("options/editor.xml"))
    client.stop()
  }

  @Test
  fun `the first sync copies to the side that lacks a file and leaves a conflict to the user, while later syncs copy to the host`() {
    // Equal values need no action on any sync. Two different values go to the user on the first
    // sync, but on later syncs they are copied to the host.
    assertEquals(InitialSyncStrategy.NOT_REQUIRED, FirstInitialSyncStrategyProvider.getStrategy("a", "a"))
    assertEquals(InitialSyncStrategy.COPY_TO_BACKEND, FirstInitialSyncStrategyProvider.getStrategy("a", ""))
    assertEquals(InitialSyncStrategy.COPY_TO_FRONTEND, FirstInitialSyncStrategyProvider.getStrategy("", "b"))
    assertEquals(InitialSyncStrategy.MANUAL_CONFLICT_RESOLUTION, FirstInitialSyncStrategyProvider.getStrategy("a", "b"))
    assertEquals(InitialSyncStrategy.DELETE_ON_BACKEND, CommonInitialSyncStrategyProvider.getStrategy("", "b"))
    assertEquals(InitialSyncStrategy.COPY_TO_BACKEND, CommonInitialSyncStrategyProvider.getStrategy("a", "b"))
    assertFalse(InitialSyncStrategy.COPY_TO_BACKEND.isManualConflictResolution)
  }
}
