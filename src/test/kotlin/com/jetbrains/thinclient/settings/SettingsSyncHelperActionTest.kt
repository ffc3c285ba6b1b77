/*
 * Checks that the settings sync helper action asks for a settings component name, prints what both
 * sides hold for it, and remembers the chosen name in the project's properties. Standard output is
 * captured around the action so its report can be searched.
 */
package com.jetbrains.thinclient.settings

import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.ui.DialogAnswer
import com.intellij.openapi.ui.Messages
import com.jetbrains.thinclient.TestClient
import com.jetbrains.thinclient.unattendedHost.settings.TrustedDomainsSettings
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.io.PrintStream

class SettingsSyncHelperActionTest {
  @Test
  fun `the helper asks for a settings component and shows what both sides know of it, remembering the name`() {
    val client = TestClient()
    val project = client.project()
    // Gets the trustedDomains component's service before the helper runs.
    TrustedDomainsSettings.getInstance()
    Messages.answers.add(DialogAnswer("trustedDomains"))
    val before = System.out
    val out = ByteArrayOutputStream()
    // Output is captured from the action, and the finally block puts the old stream back even when
    // the action fails.
    System.setOut(PrintStream(out, true))
    try {
      client.onEdt { standin.Console(client.client, System.out).runAction("SettingsSyncHelper") }
    }
    finally {
      System.setOut(before)
    }
    assertTrue(out.toString().contains("[Settings Sync Helper] [OK]"), out.toString())
    assertEquals("trustedDomains", PropertiesComponent.getInstance(project).getValue("SettingsSyncHelperAction.lastChosenSettingsName"))
    client.stop()
  }
}
