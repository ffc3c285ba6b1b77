/*
 * Checks the trusted-domains page found among the application configurables. Each addItem call
 * takes its input from the next answer queued in Messages: an empty answer adds nothing and leaves
 * the page unmodified, while a mixed-case domain marks it modified and is stored in lower case on
 * apply, next to the domain already trusted.
 */
package com.jetbrains.thinclient.unattendedHost.settings

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.options.SearchableConfigurable
import com.intellij.openapi.ui.DialogAnswer
import com.intellij.openapi.ui.Messages
import com.jetbrains.thinclient.TestClient
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class TrustedDomainsSettingsConfigurableTest {
  @Test
  fun `the trusted domains page adds domains in lower case and keeps out empty ones`() {
    val client = TestClient()
    val page = ExtensionPointName<SearchableConfigurable>("com.intellij.applicationConfigurable").extensionList
      .single { it is TrustedDomainsSettingsConfigurable }
    val settings = TrustedDomainsSettings.getInstance()
    settings.makeTrusted("kept.org")
    client.onEdt {
      val panel = page.createComponent() as TrustedDomainsPanel
      page.reset()
      assertFalse(page.isModified())
      Messages.answers.add(DialogAnswer(""))
      panel.addItem()
      assertFalse(page.isModified())
      Messages.answers.add(DialogAnswer("Example.ORG"))
      panel.addItem()
      assertTrue(page.isModified())
      page.apply()
    }
    // This is read after onEdt returns, so apply has run; "kept.org" was loaded by reset, so the
    // applied set holds both domains.
    assertEquals(setOf("example.org", "kept.org"), settings.getDomains())
    assertEquals("Trusted Domains", page.getId())
    client.stop()
  }
}
