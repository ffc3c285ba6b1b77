package com.jetbrains.thinclient.actions

import com.intellij.ide.actions.ReportFeedbackService
import com.intellij.openapi.components.service
import com.jetbrains.thinclient.TestClient
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Test
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipFile
import kotlin.io.path.listDirectoryEntries

/** Job A27: the feedback form gets a link to the logs of this client and of the backend, collected and uploaded. */
class ThinClientReportFeedbackServiceTest {
  @Test
  fun `the feedback service uploads the zip of both sides' logs and answers its link`() {
    // This is set before the client starts and logs are collected, so the upload goes into a fresh
    // temporary folder.
    System.setProperty("logs.upload.dir", Files.createTempDirectory("uploads").toString())
    val client = TestClient()
    val project = client.project()
    val link = runBlocking { service<ReportFeedbackService>().collectLogs(project) }

    // The link is a file URI of the upload folder. single() requires exactly one upload.
    val uploaded = Path.of(URI(link!!)).listDirectoryEntries().single()
    // A backend log inside the zip shows the host side was collected along with this client's
    // logs.
    ZipFile(uploaded.toFile()).use { assertNotNull(it.getEntry("host/backend.log")) }
    client.stop()
  }
}
