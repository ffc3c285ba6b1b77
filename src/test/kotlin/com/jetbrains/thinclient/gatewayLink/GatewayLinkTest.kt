/*
 * Drives the client's gateway link against FakeGateway. Each test starts from idleClient, a client
 * that connected once and then disconnected while the backend serves again, and links it to the
 * gateway through connectThrough. The tests then trade messages and poll with waitFor for the
 * expected reply or state. The three tests cover link updates, latency, reconnect and close; an
 * unreachable first link; and log-file and restart requests.
 */
package com.jetbrains.thinclient.gatewayLink

import com.intellij.openapi.components.service
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.registry.Registry
import com.intellij.platform.frontend.split.connection.ConnectionCode
import com.intellij.platform.frontend.split.connection.link.LinkFlowType
import com.intellij.platform.frontend.split.connection.link.remDevLinkFlowType
import com.intellij.remoteDev.thinClientLink.ClientToGtwMessage
import com.intellij.remoteDev.thinClientLink.GtwToClientMessage
import com.intellij.remoteDev.ui.ConnectionManager
import com.jetbrains.thinclient.TestClient
import com.jetbrains.thinclient.comms.ClientRestartHandler
import com.jetbrains.thinclient.diagnostics.ThinClientDiagnosticsService
import com.jetbrains.thinclient.diagnostics.ThinClientLocalLogFileProvider
import com.jetbrains.thinclient.diagnostics.ThinClientNetworkLatency
import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.thinclient.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.nio.file.Path

class GatewayLinkTest {
  /** A client that connected once and is now disconnected, with the backend serving its project again. */
  private fun idleClient(): TestClient {
    val client = TestClient()
    client.project()
    // Leaves the client with no session while the backend can take it again, so a link from the
    // gateway can open the project anew.
    client.disconnectAndServeAgain()
    return client
  }

  private fun connectThrough(gateway: FakeGateway, client: TestClient) {
    // The connection goes through the gateway's link instead of the backend's own join link.
    client.onEdt { service<ConnectionManager>().connect("user", gateway.link()) {} }
    // Waits until the gateway has seen a connection, so send has a target.
    waitFor { gateway.clients.firstOrNull() }
  }

  @Test
  fun `the gateway's link is followed, pinged, reconnected and closed`() {
    val client = idleClient()
    val gateway = FakeGateway()
    connectThrough(gateway, client)
    assertEquals(LinkFlowType.Gateway, remDevLinkFlowType)
    // Exactly one capabilities message is expected; a second would keep singleOrNull null until
    // waitFor gives up.
    waitFor { gateway.received.filterIsInstance<ClientToGtwMessage.ClientCapabilities>().singleOrNull() }
    waitFor { gateway.received.firstOrNull { it == ClientToGtwMessage.Ping } }

    // forceReconnect is false because no session is open yet; the backend's join link opens the
    // project.
    gateway.send(GtwToClientMessage.UpdateLink(client.backend.joinLink.toString(), forceReconnect = false))
    val project = client.project()
    gateway.send(GtwToClientMessage.NetworkLatency(42))
    // The reported 42 becomes Connected(42) in the project's diagnostics.
    waitFor { ThinClientDiagnosticsService.getInstance(project).networkLatency.value.takeIf { it == ThinClientNetworkLatency.Connected(42) } }

    // The gateway reconnects: the session ends, and the next link opens the project again.
    gateway.send(GtwToClientMessage.GatewayReconnecting)
    waitFor { ProjectManager.getInstance().openProjects.isEmpty().takeIf { it } }
    // The backend must serve again before the next link can open the project.
    client.onEdt { client.backend.serve() }
    // forceReconnect is true this time.
    gateway.send(GtwToClientMessage.UpdateLink(client.backend.joinLink.toString(), forceReconnect = true))
    client.project()

    gateway.send(GtwToClientMessage.GatewayClose)
    // The client answers GatewayClose with ClientClosing, then closes its projects and drops its
    // link handler.
    waitFor { gateway.received.firstOrNull { it == ClientToGtwMessage.ClientClosing } }
    waitFor { ProjectManager.getInstance().openProjects.isEmpty().takeIf { it } }
    waitFor { (GatewayLinkService.getInstance().handler == null).takeIf { it } }
    client.stop()
    gateway.stop()
  }

  @Test
  fun `a first link that cannot be reached is reported to the gateway, which may send another`() {
    val client = idleClient()
    val gateway = FakeGateway()
    connectThrough(gateway, client)
    // Port 1 on localhost cannot be reached, so opening fails.
    gateway.send(GtwToClientMessage.UpdateLink("tcp://localhost:1#type=split", forceReconnect = false))
    waitFor { gateway.received.filterIsInstance<ClientToGtwMessage.ProjectOpenFailed>().singleOrNull() }
    // The failure carries CONNECTION_PROBLEM's code.
    assertEquals(ClientToGtwMessage.ProjectOpenFailed(ConnectionCode.CONNECTION_PROBLEM.value),
                 gateway.received.filterIsInstance<ClientToGtwMessage.ProjectOpenFailed>().single())
    // A working link after the failure still opens the project.
    gateway.send(GtwToClientMessage.UpdateLink(client.backend.joinLink.toString(), forceReconnect = false))
    client.project()
    client.stop()
    gateway.stop()
  }

  @Test
  fun `the gateway gives its log file and drives the client's restart`() {
    val client = idleClient()
    val gateway = FakeGateway()
    connectThrough(gateway, client)
    // Waits for the link handler, which the log and restart requests go through.
    waitFor { GatewayLinkService.getInstance().handler }

    val provider = ExtensionPointName<ThinClientLocalLogFileProvider>("com.intellij.thinClient.localLogFileProvider").extensionList.single()
    assertEquals("Gateway/gateway.log", provider.logEntryPath)
    // Sends the log path after 300 ms from another thread, so receiveLogsFilePath is already
    // waiting when it arrives.
    val logs = Thread { Thread.sleep(300); gateway.send(GtwToClientMessage.GatewayLogs("/var/log/gateway.log")) }.apply { start() }
    assertEquals(Path.of("/var/log/gateway.log"), runBlocking { provider.receiveLogsFilePath() })
    logs.join()

    // Without self-restart support, the gateway is asked and the restart runs when it is ready.
    var restarted = 0
    // The callback runs only once the gateway says it is ready.
    val handler = ExtensionPointName<ClientRestartHandler>("com.intellij.thinClient.clientRestartHandler").extensionList.single()
    // true tells the caller that the handler took the restart on.
    assertTrue(client.onEdt { handler.restartClient { restarted++ } })
    waitFor { gateway.received.firstOrNull { it == ClientToGtwMessage.ClientRestart } }
    gateway.send(GtwToClientMessage.RestartReady)
    // Exactly one run of the callback follows RestartReady.
    waitFor { (restarted == 1).takeIf { it } }

    // A gateway aware of self-restarts hears that the client restarts by itself.
    Registry.get("com.jetbrains.thinclient.selfRestartSupported").setValue("true")
    // Sets the gateway as aware of self-restarts; the registry flag above enables the client side.
    gateway.send(GtwToClientMessage.GatewayCapabilities(clientSelfRestartAware = true))
    waitFor { (GatewayLinkService.getInstance().handler != null).takeIf { it } }
    // Gives the capabilities message time to be handled before the client exits.
    Thread.sleep(300)
    client.onEdt { client.client.app.exit(false, true, true) }
    // On exit, the client reports that it restarts by itself.
    waitFor { gateway.received.firstOrNull { it == ClientToGtwMessage.ClientSelfRestart } }
    client.stop()
    gateway.stop()
  }
}
