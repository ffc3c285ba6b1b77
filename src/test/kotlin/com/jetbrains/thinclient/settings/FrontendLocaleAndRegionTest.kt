package com.jetbrains.thinclient.settings

import com.intellij.ide.Region
import com.intellij.ide.RegionSettings
import com.intellij.l10n.LocalizationStateService
import com.intellij.openapi.ui.DialogAnswer
import com.intellij.openapi.ui.Messages
import com.jetbrains.rd.ide.model.LocaleAndRegionModel
import com.jetbrains.rd.ide.model.settingsModel
import com.jetbrains.thinclient.TestClient
import com.jetbrains.thinclient.waitFor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class FrontendLocaleAndRegionTest {
  /**
   * The locale and region this client last sent to the host; null until one is sent.
   */
  private val TestClient.frontendValue get() = backend.protocol.settingsModel.frontendLocaleAndRegion.value

  @Test
  fun `on a language mismatch the controller chooses whether its own language goes to the host, the host's language comes here`() {
    val client = TestClient()
    client.project()
    // The first button keeps this client's language: the host takes it (with this client's region) and restarts.
    Messages.answers.add(DialogAnswer("English"))
    client.onEdt { client.backend.settings.setLocaleAndRegion("de-DE", "not_set") }
    // The host had "de-DE" but receives "en" with this client's "not_set" region.
    assertEquals(LocaleAndRegionModel("en", "not_set"), waitFor { client.frontendValue })
    assertEquals(listOf("restart"), waitFor { client.backend.settings.restartRequests.toList().takeIf { it.isNotEmpty() } })

    // The second takes the host's language here; the host keeps it, with this client's region, and restarts again.
    Messages.answers.add(DialogAnswer("French"))
    client.onEdt { client.backend.settings.setLocaleAndRegion("fr-FR", "not_set") }
    waitFor { client.backend.settings.restartRequests.size.takeIf { it == 2 } }
    // The host's locale is now selected in this process.
    assertEquals("fr-FR", LocalizationStateService.getInstance()!!.selectedLocale)
    assertEquals(LocaleAndRegionModel("fr-FR", "not_set"), client.frontendValue)
    client.stop()
  }

  @Test
  fun `a region mismatch is told to the controller and the host takes the client's region, unless only one side has none`() {
    val client = TestClient()
    client.project()
    // The language the first test may have chosen stays in this process: back to English.
    client.onEdt { LocalizationStateService.getInstance()!!.setSelectedLocale("en") }
    // Both unset but China on one side: always a mismatch.
    client.onEdt { client.backend.settings.setLocaleAndRegion("en", "china") }
    assertEquals(LocaleAndRegionModel("en", "not_set"), waitFor { client.frontendValue })
    // The mismatch causes one restart request.
    assertEquals(1, waitFor { client.backend.settings.restartRequests.size.takeIf { it == 1 } })

    // A region on one side only (not China) is no mismatch.
    client.onEdt { client.backend.settings.setLocaleAndRegion("en", "europe") }
    // A restart request that never comes cannot be waited for, so the test gives it time to
    // arrive.
    Thread.sleep(300)
    assertEquals(1, client.backend.settings.restartRequests.size)

    // The user changes the region here: the host is told.
    client.onEdt { RegionSettings.setRegion(Region.ASIA) }
    assertEquals(LocaleAndRegionModel("en", "asia"), waitFor { client.frontendValue?.takeIf { it.regionName == "asia" } })
    // Changing the region here sends it to the host without another restart.
    assertTrue(client.backend.settings.restartRequests.size == 1)
    client.stop()
  }
}
