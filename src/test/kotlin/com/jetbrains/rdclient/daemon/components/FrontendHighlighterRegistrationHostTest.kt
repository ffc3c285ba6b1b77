/*
 * Tests what the frontend does with the highlighter registry the backend publishes. The first test
 * waits for the "Backend" colour settings page, then checks its demo text, tag map, descriptors,
 * the colour written into the global scheme and an added severity. The second pushes a colour
 * scheme from the backend whose colour for a key matches the current colour of the key's fallback.
 * It then checks that the key still follows the fallback after the fallback changes.
 */
package com.jetbrains.rdclient.daemon.components

import com.intellij.codeInsight.daemon.impl.SeverityRegistrar
import com.intellij.openapi.editor.colors.ColorKey
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.jetbrains.ide.model.highlighterRegistration.ColorKeyModel
import com.jetbrains.ide.model.highlighterRegistration.ColorsSchemeColorEntry
import com.jetbrains.ide.model.highlighterRegistration.ColorsSchemeModel
import com.jetbrains.ide.model.highlighterRegistration.DefaultRegistryModel
import com.jetbrains.ide.model.highlighterRegistration.highlighterRegistrationHostModel
import com.jetbrains.rd.platform.colors.toModel
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.options.colors.ColorSettingsPage
import com.jetbrains.thinclient.editorsClient
import com.jetbrains.thinclient.waitFor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import standin.BackendMarkup
import java.awt.Color

/** H4: the backend's colours, colour settings page and severities join the frontend's. */
class FrontendHighlighterRegistrationHostTest {
  @Test
  fun `the backend's registry patches the colour scheme and adds its settings page and severities`() {
    val client = editorsClient()
    // The page is not there at once, so waitFor keeps retrying until the lookup finds a page named
    // "Backend".
    val page = waitFor { ColorSettingsPage.EP_NAME.point.extensionList.firstOrNull { it.displayName == "Backend" } }
    assertEquals("<identifier>name</identifier>", page.demoText)
    // The key is built from the same name the backend registers under.
    val key = TextAttributesKey.createTextAttributesKey(BackendMarkup.IDENTIFIER_KEY)
    // The "identifier" tag in the demo text maps to that key.
    assertEquals(mapOf("identifier" to key), page.additionalHighlightingTagToDescriptorMap)
    assertEquals(listOf("Identifier"), page.attributeDescriptors.map { it.displayName })

    // The global scheme is read on the UI thread.
    val attributes = client.onEdt { EditorColorsManager.getInstance().globalScheme.getAttributes(key) }
    // The backend's foreground colour for the key has been written into the global scheme.
    assertEquals(Color(0x80, 0x00, 0xFF), attributes?.foregroundColor)
    // A null project gives the application-wide registrar, in which the backend's HINT severity is
    // expected to be registered.
    assertTrue(SeverityRegistrar.getSeverityRegistrar(null).isSeverityValid("HINT"))
    client.stop()
  }

  @Test
  fun `a backend colour equal to its key's fallback keeps following the fallback`() {
    // A key with a fallback: when the scheme stores no colour of its own for the key, it reads the
    // fallback's colour.
    val fallback = ColorKey.createColorKey("TEST_FALLBACK")
    val key = ColorKey.createColorKey("TEST_COLOR", fallback)
    val client = editorsClient()
    val scheme = EditorColorsManager.getInstance().globalScheme
    // Before the backend's scheme arrives, the fallback and the backend's colour below are both
    // GRAY.
    scheme.setColor(fallback, Color.GRAY)
    // Waits until the protocol's registry holds a DefaultRegistryModel.
    val registry = waitFor { client.backend.protocol.highlighterRegistrationHostModel.registry.valueOrNull as? DefaultRegistryModel }
    client.onEdt {
      // A "Default" scheme with a single colour entry, TEST_COLOR = GRAY, which equals the
      // fallback's colour at this moment.
      registry.colorsScheme.fire(ColorsSchemeModel("Default", emptyList(), listOf(ColorsSchemeColorEntry(ColorKeyModel("TEST_COLOR"), false, Color.GRAY.toModel()))))
    }
    // If GRAY had been stored for the key, the next read would still give GRAY; the test expects
    // RED, the fallback's new colour.
    scheme.setColor(fallback, Color.RED)
    assertEquals(Color.RED, scheme.getColor(key))
    client.stop()
  }
}
