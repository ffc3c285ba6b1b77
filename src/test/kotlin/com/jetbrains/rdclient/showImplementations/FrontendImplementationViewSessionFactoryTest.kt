/*
 * Opens a.txt with the caret on foo, writes b.txt containing "impl foo", and runs
 * QuickImplementations through a console. It waits for the finished popup with two elements and
 * checks that choosing the second makes the backend navigate there.
 */
package com.jetbrains.rdclient.showImplementations

import com.intellij.codeInsight.hint.actions.ShowImplementationsAction
import com.jetbrains.thinclient.console
import com.jetbrains.thinclient.editorsClient
import com.jetbrains.thinclient.openEditor
import com.jetbrains.thinclient.waitFor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import standin.Console
import java.io.OutputStream
import java.io.PrintStream
import java.nio.file.Files

/** N14: Show Implementations lists what the backend's session finds, and an element goes there through the backend. */
class FrontendImplementationViewSessionFactoryTest {
  @Test
  fun `show implementations lists the backend's elements for the caret, and choosing one navigates through the backend`() {
    val client = editorsClient()
    Files.writeString(client.folder.resolve("b.txt"), "impl foo\n")
    client.openEditor("a.txt", "fun foo() = 1\n")
    // Offset 5 is inside foo in "fun foo() = 1", where foo spans offsets 4 to 7.
    client.console("caret 5")
    // The console's output goes to a null stream and is dropped.
    val console = Console(client.client, PrintStream(OutputStream.nullOutputStream()))
    client.onEdt { console.runAction("QuickImplementations") }
    val popup = waitFor { ShowImplementationsAction.shown.lastOrNull()?.takeIf { it.isSearchFinished && it.elements.size == 2 } }
    assertEquals(listOf("a.txt", "b.txt"), popup.elements.map { it.getLocationText() })
    client.onEdt { popup.elements[1].navigate(true) }
    waitFor { client.backend.navigation.navigated.takeIf { it.isNotEmpty() } }
    // In "impl foo", foo starts at offset 5, after the four letters and the space.
    assertEquals(listOf("b.txt:5"), client.backend.navigation.navigated)
    client.stop()
  }
}
