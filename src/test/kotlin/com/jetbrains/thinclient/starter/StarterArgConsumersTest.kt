/*
 * Checks two starter arguments. The first makes the client exit when the process with the given id
 * ends. The second rewrites the restart arguments to carry the token from the host's new join
 * link, which is read by running the bin directory's remote-dev-server script with
 * remoteDevStatus. The client's exit handler is replaced so an exit completes a future rather than
 * ending the test process.
 */
package com.jetbrains.thinclient.starter

import com.intellij.openapi.application.PathManager
import com.intellij.util.Restarter
import com.jetbrains.thinclient.TestClient
import com.jetbrains.thinclient.waitFor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.nio.file.Files
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

class StarterArgConsumersTest {
  @Test
  fun `the client exits when the parent process named by parent-pid exits`() {
    // A process that lives long enough to act as the parent until the test ends it.
    val parent = ProcessBuilder("sleep", "30").start()
    val exitCode = CompletableFuture<Int>()
    val client = TestClient(listOf("--parent-pid=${parent.pid()}"))
    client.client.app.exitHandler = { exitCode.complete(it) }
    client.project()
    assertTrue(!exitCode.isDone)
    parent.destroy()
    // Exit code 0 must arrive within ten seconds of the parent ending.
    assertEquals(0, exitCode.get(10, TimeUnit.SECONDS))
    client.stop()
  }

  @Test
  fun `once the session starts, the restart arguments get the token of the host's new join link`() {
    val bin = Files.createDirectories(PathManager.getBinDir())
    val status = """{"joinLink": "tcp://host:1#jt=new%20token&type=split"}"""
    // The script answers only the remoteDevStatus argument. It prints a STATUS line followed by
    // the JSON that holds the join link.
    Files.writeString(bin.resolve("remote-dev-server"), "#!/bin/sh\n[ \"$1\" = remoteDevStatus ] || exit 1\nprintf 'STATUS:\\n%s\\n' '$status'\n")
      .toFile().setExecutable(true)
    val client = TestClient(listOf("--refresh-split-mode-token=TRUE"))
    val link = waitFor { Restarter.mainAppArgs.getOrNull(1) }
    assertEquals("thinClient", Restarter.mainAppArgs[0])
    // Token "new%20token" is decoded and encoded again as "new+token" after the host part of the
    // session's own join link.
    assertEquals(client.backend.joinLink.toString().substringBefore('#') + "#type=split&build=BE-1.0&jt=new+token", link)
    assertEquals("--refresh-split-mode-token=TRUE", Restarter.mainAppArgs[2])
    client.stop()
  }
}
