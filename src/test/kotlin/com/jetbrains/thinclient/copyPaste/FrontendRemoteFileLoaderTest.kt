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
  fun `a host file the backend offers is downloaded into the chosen folder under a free name, and the folder is remembered`() {
    val client = TestClient()
    client.project()
    val hostFile = Files.writeString(client.folder.resolve("report.txt"), "from the host\n")
    val target = Files.createTempDirectory("downloads")
    // An existing "report.txt" in the target makes the download take the free name "report_1.txt".
    Files.writeString(target.resolve("report.txt"), "already here\n")

    // The queued answer is taken by the folder chooser.
    Messages.answers.add(DialogAnswer(target.toString()))
    val downloaded = target.resolve("report_1.txt")
    // The project's session hears the backend's requests once it has started; the chooser takes the answer.
    waitFor {
      // The offer is repeated only while the answer is still queued. Once the chooser has taken
      // it, no second dialog is raised.
      if (Messages.answers.isNotEmpty()) client.backend.ui.offerDownload(listOf(hostFile))
      downloaded.takeIf { Files.exists(it) }
    }
    assertEquals("from the host\n", Files.readString(downloaded))
    // The file already present must be left untouched.
    assertEquals("already here\n", Files.readString(target.resolve("report.txt")))
    // Both paths go through toRealPath so links in the temporary folder's path do not break the
    // comparison.
    assertEquals(target.toRealPath(), runBlocking { FrontendRemoteFileLoaderSettings.getInstance() }.getLastSelectedDirectory()!!.toNioPath().toRealPath())
    client.stop()
  }
}
