/*
 * Tests plugin synchronization between the client and the backend: restart requests, a language
 * pack installed on the backend being installed on the client, and a language pack installed or
 * removed on the client being reported to the backend. Each test sets the language pack system
 * property before it runs and clears it afterwards. Restarts are counted through the backend's
 * recorded restart requests. syncListening must run before any backend question about installed
 * plugins, since it waits until the client answers one.
 */
package com.jetbrains.thinclient.pluginsSync

import com.intellij.ide.plugins.IdeaPluginDescriptorImpl
import com.intellij.ide.plugins.InstalledPluginsState
import com.intellij.ide.plugins.PluginInstaller
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.ide.plugins.marketplace.MarketplaceRequests
import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.openapi.components.service
import com.intellij.openapi.extensions.PluginId
import com.intellij.openapi.ui.DialogAnswer
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.updateSettings.impl.PluginDownloader
import com.intellij.util.ui.RestartDialog
import com.jetbrains.rd.ide.model.languagePluginsSyncModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.thinclient.TestClient
import com.jetbrains.thinclient.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

class PluginsSyncTest {
  @BeforeEach
  fun languagePacks() {
    // Each test uses this same id as its language pack; the property is JVM-wide, so it is cleared
    // after each test.
    System.setProperty("remoteDev.language.packs", "example.langpack.de")
  }

  @AfterEach
  fun noLanguagePacks() {
    System.clearProperty("remoteDev.language.packs")
  }

  /** Waits until the project's plugin sync listens (its last step answers the backend's questions). */
  private fun TestClient.syncListening() {
    project()
    val model = backend.protocol.languagePluginsSyncModel
    // The query for an id with no plugin fails until the client's handler answers; runCatching
    // turns those failures into null so the wait goes on, and any answer, even false, ends it.
    waitFor { runCatching { runBlocking { model.isPluginInstalledOnClient.startSuspending(Lifetime.Eternal, "none") } }.getOrNull() }
  }

  @Test
  fun `a restart the host IDE asks for goes to the backend once the user agrees`() {
    val client = TestClient()
    client.project()
    // The queued answer cancels the next restart dialog, so no request reaches the backend; the
    // second call finds no queued Cancel and its request is recorded.
    Messages.answers.add(DialogAnswer("Cancel"))
    client.onEdt { service<RestartDialog>().showRestartRequired() }
    assertEquals(emptyList<String>(), client.backend.settings.restartRequests.toList())

    client.onEdt { service<RestartDialog>().showRestartRequired() }
    assertEquals(listOf("restart"), client.backend.settings.restartRequests.toList())

    // Both sides at once: the backend is asked once, then this side restarts.
    client.onEdt { ThinClientPluginSyncProtocolHelper.requestBackendAndFrontendRestart(client.backend.protocol, showConfirmationUi = false) }
    // Two entries now: one from the agreed dialog above and exactly one from the combined request.
    assertEquals(listOf("restart", "restart"), client.backend.settings.restartRequests.toList())
    // The host's button text maps to true, and a null dialog result maps to false.
    assertTrue(ThinClientPluginSyncProtocolHelper.dialogResultToBool("Restart the Host"))
    assertFalse(ThinClientPluginSyncProtocolHelper.dialogResultToBool(null))
    client.stop()
  }

  @Test
  fun `a language pack installed on the host is installed here when the user agrees, then the host restarts`() {
    val client = TestClient()
    client.syncListening()
    val model = client.backend.protocol.languagePluginsSyncModel
    client.backend.settings.plugins.add("example.langpack.de")
    // The event names the pack just added to the backend's list; the wait below holds until the
    // client's install state records that id.
    client.onEdt { model.installOnBackendFinished.fire("example.langpack.de") }
    waitFor { InstalledPluginsState.getInstance().wasInstalled(PluginId.getId("example.langpack.de")).takeIf { it } }
    // The wait returns the list only once it is non-empty, so the equality checks that exactly one
    // restart was asked for after the install.
    assertEquals(listOf("restart"), waitFor { client.backend.settings.restartRequests.toList().takeIf { it.isNotEmpty() } })
    // The backend asks whether this side has it now.
    assertTrue(runBlocking { model.isPluginInstalledOnClient.startSuspending(Lifetime.Eternal, "example.langpack.de") })
    // An id never installed must answer false, so the true above comes from the install and not
    // from a default.
    assertFalse(runBlocking { model.isPluginInstalledOnClient.startSuspending(Lifetime.Eternal, "example.other") })
    client.stop()
  }

  @Test
  fun `a language pack installed or uninstalled here is offered to the host`() {
    val client = TestClient()
    client.syncListening()
    val langPack = PluginId.getId("example.langpack.de")
    client.onEdt {
      // The marketplace lookup for the id must return an update, or the !! fails the test before
      // anything is installed.
      PluginDownloader.createDownloader(MarketplaceRequests.getInstance().getLastCompatiblePluginUpdate(langPack, null, null)!!).run {
        prepareToInstall(EmptyProgressIndicator())
        install()
      }
    }
    waitFor { ("example.langpack.de" in client.backend.settings.plugins).takeIf { it } }
    assertEquals(listOf("restart"), waitFor { client.backend.settings.restartRequests.toList().takeIf { it.isNotEmpty() } })

    // getPlugin below needs a registered descriptor for the id, and the cast needs that descriptor
    // to be an IdeaPluginDescriptorImpl.
    PluginManagerCore.register(IdeaPluginDescriptorImpl(langPack))
    client.onEdt { PluginInstaller.prepareToUninstall(PluginManagerCore.getPlugin(langPack) as IdeaPluginDescriptorImpl) }
    waitFor { ("example.langpack.de" !in client.backend.settings.plugins).takeIf { it } }
    // The uninstall adds a second restart request to the one from the install; the wait ends only
    // when the count is exactly 2.
    assertEquals(2, waitFor { client.backend.settings.restartRequests.size.takeIf { it == 2 } })
    client.stop()
  }
}
