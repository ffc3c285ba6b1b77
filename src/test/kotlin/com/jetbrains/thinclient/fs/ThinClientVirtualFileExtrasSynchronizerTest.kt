/*
 * Tests extra data the backend sends for a single file and for the whole project. In the first
 * test, a remote Main.kt has no indent options until the backend sends "indentOptions" XML. After
 * that a provider returns INDENT_SIZE 2 with tabs, and exactly one code style change is announced
 * for that file. In the second test, a registered ProjectCustomDataSynchronizer with id
 * "recentTargets" receives decoded lists. Payloads with an unknown id are dropped, and a payload
 * that is not JSON is dropped and logged as one error.
 */
package com.jetbrains.thinclient.fs

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.extensions.ExtensionsArea
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectCustomDataSynchronizer
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.codeStyle.CodeStyleSettings
import com.intellij.psi.codeStyle.CodeStyleSettingsListener
import com.intellij.psi.codeStyle.FileIndentOptionsProvider
import com.jetbrains.thinclient.TestClient
import com.jetbrains.thinclient.waitFor
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.reflect.KType
import kotlin.reflect.typeOf

class ThinClientVirtualFileExtrasSynchronizerTest {
  /**
   * Queried directly: the first non-null options any provider gives for the file are the options
   * in effect.
   */
  private val indentProviders = ExtensionPointName<FileIndentOptionsProvider>("com.intellij.fileIndentOptionsProvider")

  /**
   * Writes the file with content "text" and looks it up by its path with forward slashes, without
   * asking for content; the !! fails the test if it is not found.
   */
  private fun TestClient.remoteFile(name: String): ThinClientVirtualFile {
    val path = folder.resolve(name)
    Files.writeString(path, "text")
    return runBlocking { ThinClientVirtualFileManager.getInstance().findFileAsync(path.toString().replace('\\', '/'), false) }!!
  }

  @Test
  fun `the backend's indent options of a file become the file's indent options`() {
    val client = TestClient()
    val project = client.project()
    val file = client.remoteFile("Main.kt")
    // A thread-safe list, since the listener may run off the test thread.
    val changed = CopyOnWriteArrayList<VirtualFile?>()
    project.messageBus.connect().subscribe(CodeStyleSettingsListener.TOPIC, CodeStyleSettingsListener { changed.add(it.virtualFile) })
    // Before any extra data arrives, no provider has options for the file.
    assertNull(indentProviders.extensionList.firstNotNullOfOrNull { it.getIndentOptions(project, CodeStyleSettings(), file) })

    val xml = """<indentOptions><option name="INDENT_SIZE" value="2"/><option name="USE_TAB_CHARACTER" value="true"/></indentOptions>"""
    // The XML goes as bytes, and Json turns a ByteArray into a JSON array of numbers.
    client.backend.files.sendFileExtraData(client.folder.resolve("Main.kt"), "indentOptions", Json.encodeToString(xml.toByteArray()))

    val options = waitFor { indentProviders.extensionList.firstNotNullOfOrNull { it.getIndentOptions(project, CodeStyleSettings(), file) } }
    // Both values are compared at once: an indent of 2 and a tab character.
    assertEquals(2 to true, options.INDENT_SIZE to options.USE_TAB_CHARACTER)
    // Exactly one change event, and it names this file.
    assertEquals(listOf<VirtualFile?>(file), changed)
    client.stop()
  }

  @Test
  fun `project extra data reaches the synchronizer of its id, and unknown ids and bad payloads are dropped`() {
    val client = TestClient()
    client.project()
    val received = CopyOnWriteArrayList<List<String>>()
    ExtensionsArea.registerExtension(ProjectCustomDataSynchronizer.EP_NAME.name) {
      object : ProjectCustomDataSynchronizer<List<String>> {
        override val id = "recentTargets"
        /**
         * Tells the frontend how to decode the JSON payload before consumeValue is called.
         */
        override val dataType: KType = typeOf<List<String>>()
        override suspend fun consumeValue(project: Project, value: List<String>) {
          received.add(value)
        }
      }
    }
    // The frontend listens once its project session is set up.
    waitFor {
      // Resent on every poll, because sends before the session listens are lost; received may
      // therefore hold several ["build"] entries.
      client.backend.files.sendProjectExtraData("recentTargets", """["build"]""")
      received.firstOrNull()
    }
    // Order matters: the unknown id and the non-JSON payload go before the valid one, so if the
    // valid one arrives last, the bad ones did not block the channel.
    client.backend.files.sendProjectExtraData("unknown", "[]")
    client.backend.files.sendProjectExtraData("recentTargets", "not json")
    client.backend.files.sendProjectExtraData("recentTargets", """["run", "test"]""")
    // Skips the ["build"] entries, however many there are, and waits for the last valid payload,
    // ["run", "test"].
    assertEquals(listOf("run", "test"), waitFor { received.lastOrNull()?.takeIf { it != listOf("build") } })
    // The payload that is no JSON was logged as an error.
    client.stop(expectedErrors = 1)
  }
}
