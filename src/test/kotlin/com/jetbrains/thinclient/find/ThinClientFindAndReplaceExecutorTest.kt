/*
 * Runs Find in Files through a navigation console against two files that hold "foo" in different
 * case, and compares the one-line summary the console returns.
 */
package com.jetbrains.thinclient.find

import com.jetbrains.thinclient.TestClient
import com.jetbrains.thinclient.editorsClient
import com.jetbrains.thinclient.navigationConsole
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.nio.file.Files

/** N22: Find in Files searches through the backend's find session and lists its usages. */
class ThinClientFindAndReplaceExecutorTest {
  /**
   * JUnit Jupiter creates a new instance for each test method, so each test gets its own client,
   * stopped in stop().
   */
  private val client: TestClient = editorsClient()
  private val navigation = client.navigationConsole()

  @AfterEach
  fun stop() = client.stop()

  @Test
  fun `find in files lists the lines of each file that hold the text`() {
    Files.writeString(client.folder.resolve("a.txt"), "one Foo\ntwo\n")
    Files.writeString(client.folder.resolve("b.txt"), "foo three\n")
    client.project()
    // "Foo" in a.txt counts as a hit, so the search ignores case; each hit reads file:line: text,
    // and the hits are joined with " | ".
    assertEquals("Find in files 'foo': a.txt:1: one Foo | b.txt:1: foo three", navigation.command("find foo"))
  }

}
