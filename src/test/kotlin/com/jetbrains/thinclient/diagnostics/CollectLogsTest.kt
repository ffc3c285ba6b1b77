/*
 * Covers collecting logs on this client. Collect Logs zips the host's and the client's logs and
 * reports the zip's path in a notification. The host can request the client's logs through a
 * consent dialog whose answer is queued in Messages.answers. The log provider sorts dated process
 * folders by whether their sessions file holds the host's fingerprint. entries reads a zip into a
 * name-to-text map for the checks.
 */
package com.jetbrains.thinclient.diagnostics

import com.intellij.notification.Notification
import com.intellij.notification.Notifications
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.ui.DialogAnswer
import com.intellij.openapi.ui.Messages
import com.jetbrains.codeWithMe.model.codeWithMeDiagnosticsModel
import com.jetbrains.rd.ide.model.FileTransmissionRequest
import com.jetbrains.rd.ide.model.fileTransmissionModel
import com.jetbrains.rd.platform.codeWithMe.diagnostics.FileTransmissionHandler
import com.jetbrains.rd.platform.codeWithMe.fingerprint.FingerprintJsonManager
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.thinclient.TestClient
import com.jetbrains.thinclient.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.ZipFile

class CollectLogsTest {
  /**
   * Each entry is read whole and decoded with the platform default charset.
   */
  private fun entries(zip: File): Map<String, String> = ZipFile(zip).use { file ->
    file.entries().toList().associate { it.name to file.getInputStream(it).use { input -> String(input.readAllBytes()) } }
  }

  @Test
  fun `Collect Logs zips the host's log and this client's log, and tells where the zip is`() {
    val client = TestClient()
    val shown = CopyOnWriteArrayList<Notification>()
    // Subscribed before the project opens so no notification is missed; the connection is disposed
    // with the app.
    client.client.app.messageBus.connect(client.client.app).subscribe(Notifications.TOPIC, object : Notifications {
      override fun notify(notification: Notification) {
        shown.add(notification)
      }
    })
    client.project()
    // Written before collecting, so the client's idea.log in the zip must contain this line.
    Logger.getInstance("#test").info("A line of the client's log")
    client.onEdt { standin.Console(client.client, System.out).runAction("CollectZippedLogsWithRemote") }

    // Collection may take a while, so up to 30 seconds are allowed for the "Collect Logs"
    // notification.
    val notification = waitFor(30_000) { shown.firstOrNull { it.groupId == "Collect Logs" } }
    // The zip path is the notification text after the fixed "The logs are saved to " prefix.
    val zip = File(notification.content.substringAfter("The logs are saved to "))
    val entries = entries(zip)
    assertTrue(entries.getValue("host/backend.log").startsWith("Backend BE-1.0"), entries.keys.toString())
    // The client's log sits under a folder named after the frontend app session.
    val clientLog = entries.getValue("${client.onEdt { com.jetbrains.thinclient.getFrontendAppSessionOrNull()!!.name }}/ThinClient/idea.log")
    assertTrue("A line of the client's log" in clientLog)
    client.stop()
  }

  @Test
  fun `the host gets this client's logs when the user allows it, and nothing when the user declines`() {
    val client = TestClient()
    client.project()
    Logger.getInstance("#test").info("Sent to the host")
    val model = client.backend.protocol.codeWithMeDiagnosticsModel
    // Plays the host's side of the file transfer, fetching the file the client offers by name and
    // uuid.
    val hostSide = FileTransmissionHandler(Lifetime.Eternal, client.backend.protocol.fileTransmissionModel)

    // The queued "Send" answers the consent dialog, so the client offers its zipped logs.
    Messages.answers.add(DialogAnswer("Send"))
    val logs = runBlocking { model.getLogsFromClient.startSuspending(Lifetime.Eternal, Unit) }!!
    val received = runBlocking { hostSide.fetchFile(FileTransmissionRequest(logs.name, logs.uuid)) }
    assertTrue(entries(received).entries.any { (name, text) -> name.endsWith("/ThinClient/idea.log") && "Sent to the host" in text })

    Messages.answers.add(DialogAnswer("Cancel"))
    // With "Cancel" the client answers null, and no file is offered.
    assertNull(runBlocking { model.getLogsFromClient.startSuspending(Lifetime.Eternal, Unit) })
    client.stop()
  }

  @Test
  fun `the log provider tells the client's process folders that met the host apart from the others`() {
    val client = TestClient()
    val project = client.project()
    // The host reports exactly one fingerprint, the one a "met" folder must hold.
    val host = runBlocking { client.backend.protocol.codeWithMeDiagnosticsModel.getFingerprints.startSuspending(Lifetime.Eternal, Unit) }.fingerprints.single()
    val logs = Files.createDirectories(PathManager.getLogDir())
    // Creates a folder under the log dir. When a fingerprint is given, it also writes a sessions
    // file with that single fingerprint.
    fun processFolder(name: String, fingerprint: String?): Path = Files.createDirectories(logs.resolve(name)).also { folder ->
      fingerprint?.let { Files.writeString(folder.resolve(FingerprintJsonManager.SESSIONS_JSON), """[{"fingerprint":"$it"}]""") }
    }
    // Its sessions file holds the host's fingerprint, so it is listed as "actual".
    val met = processFolder("2024-01-31_at_12-30-45", host)
    val other = processFolder("2024-01-30_at_08-00-00-123_1", "another host")
    // A folder without a sessions file goes to "other", like one with a different fingerprint.
    val noSessions = processFolder("2024-01-29_at_08-00-00", null)
    // A name that is not a date gives no entry at all.
    Files.createDirectories(logs.resolve("not-a-process-folder"))

    val entries = ThinClientLogProvider().getAdditionalLogFiles(project)
    assertEquals(mapOf("actual" to setOf(met), "other" to setOf(other, noSessions)), entries.associate { it.entryName to it.files.toSet() })
    client.stop()
  }
}
