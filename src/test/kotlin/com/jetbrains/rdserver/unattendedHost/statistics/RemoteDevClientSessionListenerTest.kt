/*
 * Checks the lifecycle events the host logs as controllers come and go. The client's own frontend
 * produces the first event. A second controller then joins with the direct link's token and drops
 * at once, which must add exactly four events in order.
 */
package com.jetbrains.rdserver.unattendedHost.statistics

import com.intellij.platform.split.statistics.CodeWithMeLifecycleUsagesCollector.CodeWithMeLifecycleLogger
import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.platform.protocol.EdtScheduler
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.thinclient.TestClient
import com.jetbrains.thinclient.waitFor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.net.URI

class RemoteDevClientSessionListenerTest {
  @Test
  fun `the host records when controllers and their transports come and go`() {
    val client = TestClient()
    client.project()
    val user = "Frontend of ${System.getProperty("user.name")}"
    // The frontend is named after the OS user, and its transport is logged as "unknown".
    assertEquals(listOf("controller.connected $user unknown"), CodeWithMeLifecycleLogger.events)

    val link = URI(client.backend.unattended.directLink()!!)
    // Takes the value of the fragment's jt parameter, which is the join token.
    val token = link.fragment.split("&").first { it.startsWith("jt=") }.substringAfter("=")
    val connection = Lifetime.Eternal.createNested()
    Protocol.connect(connection, "$token@${link.host}:${link.port}", "Controller", EdtScheduler)
    // Ending the nested lifetime closes the connection, and this causes both disconnect events.
    connection.terminate()
    // Waits for five events: the frontend's one plus the four from this connection.
    waitFor { CodeWithMeLifecycleLogger.events.size.takeIf { it == 5 } }
    assertEquals(listOf("controller.connected Controller direct", "transport.connected Controller direct",
                        "transport.disconnected Controller direct", "controller.disconnected Controller 0"),
                 CodeWithMeLifecycleLogger.events.drop(1))
    client.stop()
  }
}
