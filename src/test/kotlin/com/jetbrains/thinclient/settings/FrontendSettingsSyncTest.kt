/*
 * Checks the binding between the settings storage services and the session's settings model. It
 * also checks the confirm-then-restart flow for restoring default settings. Both the application's
 * storage and the project's storage hold the model as a deferred value that completes once a
 * session is up. When the backend stops, the storage switches back to a deferred value that is not
 * yet complete. Restoring defaults asks the user first and acts only on the confirming answer.
 */
package com.jetbrains.thinclient.settings

import com.intellij.configurationStore.defaults.DefaultSettingsService
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.components.service
import com.intellij.openapi.ui.DialogAnswer
import com.intellij.openapi.ui.Messages
import com.jetbrains.rd.ide.model.settingsModel
import com.jetbrains.rd.platform.getRdProjectId
import com.jetbrains.thinclient.TestClient
import com.jetbrains.thinclient.waitFor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.nio.file.Files

class FrontendSettingsSyncTest {
  @Test
  fun `the settings storage of the application and of the project are bound to the session's settings model`() {
    val client = TestClient()
    val project = client.project()
    val model = client.backend.protocol.settingsModel
    val appStorage = client.client.app.service<FrontendSettingsStorageService>()
    val projectStorage = project.service<FrontendSettingsStorageService>()
    // The stored model must be the very same instance as the session's model, not a copy.
    assertSame(model, waitFor { appStorage.model.get().takeIf { it.isCompleted }?.getCompleted() })
    assertSame(model, waitFor { projectStorage.model.get().takeIf { it.isCompleted }?.getCompleted() })
    assertEquals(true, waitFor { model.projectIsReady[project.getRdProjectId()] })
    assertTrue(appStorage.isRemoteDev)

    // The session ends: the storage waits for the next one.
    client.onEdt { client.backend.stop() }
    // Stopping the backend leaves the storage holding an incomplete deferred value until the next
    // session.
    waitFor { appStorage.model.get().takeIf { !it.isCompleted } }
    client.stop()
  }

  @Test
  fun `restoring the default settings asks, then resets both sides and restarts, or does nothing when declined`() {
    val client = TestClient()
    val project = client.project()
    // The restore writes this marker into the config directory, so its presence shows the client
    // side was reset.
    val marker = PathManager.getOriginalConfigDir().resolve("restore-default-settings")
    Messages.answers.add(DialogAnswer("Cancel"))
    client.onEdt { service<DefaultSettingsService>().restoreDefaultSettings(project) }
    // Waits until the dialog has used up the Cancel answer. The sleep then leaves time for any
    // wrongly started work to show up in the checks below.
    waitFor { Messages.answers.isEmpty().takeIf { it } }
    Thread.sleep(300)
    assertFalse(client.backend.settings.defaultsRestoreRequested)
    assertFalse(Files.exists(marker))

    Messages.answers.add(DialogAnswer("Restore and Restart"))
    client.onEdt { service<DefaultSettingsService>().restoreDefaultSettings(project) }
    waitFor { client.backend.settings.defaultsRestoreRequested.takeIf { it } }
    assertTrue(Files.exists(marker))
    client.stop()
  }
}
