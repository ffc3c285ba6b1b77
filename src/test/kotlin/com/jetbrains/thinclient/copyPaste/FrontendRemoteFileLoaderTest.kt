/*
 * Checks that when the backend offers host files for download, the frontend takes a target folder
 * from the queued dialog answer. Each file is copied under a name that does not clash with files
 * already in that folder, and the chosen folder is stored in FrontendRemoteFileLoaderSettings.
 */
package com.jetbrains.thinclient.copyPaste

import com.intellij.openapi.ui.DialogAnswer
import com.intellij.openapi.ui.Messages
import com.jetbrains.thinclient.TestClient
import com.jetbrains.thinclient.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.nio.file.Files

class FrontendRemoteFileLoaderTest {
  @Test
  fun `host files the backend offers are downloaded into the chosen folder under free names, and the folder is remembered`() {
    val client = TestClient()
    client.project()
    val hostFile = Files.writeString(client.folder.resolve("report.txt"), "from the host\n")
    // A second file of the same name, from another folder, gets the next free name.
    val sameName = Files.writeString(Files.createDirectory(client.folder.resolve("sub")).resolve("report.txt"), "from the sub folder\n")
    val target = Files.createTempDirectory("downloads")
    Files.writeString(target.resolve("report.txt"), "already here\n")

    // The queued answer is what the folder chooser returns. Queuing it before any offer lets the
    // dialog be answered without a user.
    Messages.answers.add(DialogAnswer(target.toString()))
    val downloaded = target.resolve("report_1.txt")
    // The project's session hears the backend's requests once it has started; the chooser takes the answer.
    waitFor {
      // The offer is sent again only while the answer is still queued. Once the chooser takes the
      // answer, no further downloads are requested.
      if (Messages.answers.isNotEmpty()) client.backend.ui.offerDownload(listOf(hostFile, sameName))
      // report.txt already exists in the target, so the two offered files become report_1.txt and
      // report_2.txt, in the order they were offered.
      target.resolve("report_2.txt").takeIf { Files.exists(downloaded) && Files.exists(it) }
    }
    assertEquals("from the host\n", Files.readString(downloaded))
    assertEquals("from the sub folder\n", Files.readString(target.resolve("report_2.txt")))
    assertEquals("already here\n", Files.readString(target.resolve("report.txt")))
    // Both paths go through toRealPath so that a temporary folder reached through a symbolic link
    // still compares equal.
    assertEquals(target.toRealPath(), runBlocking { FrontendRemoteFileLoaderSettings.getInstance() }.getLastSelectedDirectory()!!.toNioPath().toRealPath())
    client.stop()
  }
}
