package com.jetbrains.thinclient.actions

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.ui.mac.MacDockMenuActions
import com.jetbrains.thinclient.TestClient
import com.jetbrains.thinclient.waitFor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Tag
import org.junit.jupiter.api.Test
import java.awt.event.ActionEvent
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.io.path.writeText

/**
 * Job A26: started from a full IDE's application bundle on macOS, the frontend offers a Dock item that
 * opens that IDE. Runs in the "mac" execution (macOS as the system, `open` on the path written here).
 */
@Tag("mac")
class EmbeddedFrontendProcessMacDockMenuActionsTest {
  @Test
  fun `the dock item opens the full IDE's bundle`() {
    val bundle = Files.createTempDirectory("ides").resolve("Full.app")
    bundle.resolve("Contents/Resources").createDirectories().resolve("product-info.json").writeText("""{"productCode": "IU"}""")
    // The home is the bundle's Contents folder, whose Resources hold product-info.json.
    System.setProperty("idea.home.path", bundle.resolve("Contents").toString())
    val opened = Files.createTempFile("open", ".txt")
    // The stub goes into the first PATH directory, so it is found before a system `open`.
    val bin = Path.of(System.getenv("PATH").substringBefore(':')).createDirectories()
    // Writes all its arguments on one line, as in "-n -a /tmp/ides1/Full.app".
    bin.resolve("open").also { it.writeText("#!/bin/sh\nprintf '%s\\n' \"$*\" > $opened\n") }.toFile().setExecutable(true)

    val client = TestClient()
    client.project()
    // Takes the first extension that offers a menu item.
    val item = ExtensionPointName<MacDockMenuActions>("com.intellij.macDockMenuActions").extensionList.firstNotNullOf { it.createMenuItem() }
    assertEquals("Open Full IDE", item.label)
    client.onEdt { item.actionListeners.forEach { it.actionPerformed(ActionEvent(item, ActionEvent.ACTION_PERFORMED, item.label)) } }
    // createTempFile already made the file, so only non-blank content ends the wait.
    assertEquals("-n -a $bundle", waitFor { opened.takeIf { it.exists() }?.readText()?.trim()?.ifEmpty { null } })
    client.stop()
  }
}
