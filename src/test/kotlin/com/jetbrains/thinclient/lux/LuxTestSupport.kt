package com.jetbrains.thinclient.lux

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.components.service
import com.intellij.openapi.rd.createLifetime
import com.jetbrains.rd.ide.model.LuxModel
import com.jetbrains.rdclient.client.protocol
import com.jetbrains.thinclient.TestClient
import kotlinx.coroutines.runBlocking
import standin.ConsoleLux
import com.jetbrains.thinclient.lux.swing.LuxFrontendPanel
import com.jetbrains.thinclient.waitFor
import java.awt.image.BufferedImage

/**
 * Services that existed before each luxClient call, so luxService skips them.
 */
private val earlierServices = mutableSetOf<LuxClientService>()

/**
 * Starts the program and its session's projected UI. The host runs headless, where the session's
 * listener starts none (LuxClientServiceTest); so the test runs what the listener launches on a host
 * with a UI: the action that creates the service for the session's model.
 */
fun luxClient(): TestClient {
  // The static instance may still hold a previous client's service; it is remembered before the
  // new one starts.
  LuxClientService.maybeInstance?.let { earlierServices.add(it) }
  val client = TestClient()
  client.project()
  // Fails unless there is exactly one frontend session.
  val session = client.app.service<ClientSessionsManager<ClientAppSession>>().getSessions(ClientKind.FRONTEND).single()
  // The model must already exist; this never creates one.
  val model = session.protocol.getOrCreateExtension(LuxModel::class) { error("The session has no projected UI model") }
  // Bound to the session's lifetime, so the service ends with the session.
  runBlocking { LuxClientServiceListenerExtensionCreatedClosure(session.createLifetime(), session, model).invoke(this) }
  return client
}

/** The projected UI service of this client's session (not one left by an earlier client of the test class). */
fun TestClient.luxService(): LuxClientService = waitFor { LuxClientService.maybeInstance?.takeIf { it !in earlierServices } }

private val TestClient.app get() = client.app

/** The backend projects a panel; the frontend's panel for it, laid out at its size as the host would. */
fun TestClient.projectedPanel(id: Int, width: Int, height: Int): LuxFrontendPanel {
  onEdt { backend.lux.project(id, width, height) }
  return shownPanel(id)
}

/** The frontend's panel for the projected one, laid out at its preferred size as the host shows it. */
fun TestClient.shownPanel(id: Int): LuxFrontendPanel {
  val service = luxService()
  val panel = waitFor { service.getComponentById(id)?.panel }
  // Layout gives the panel its size before it is painted or receives events.
  onEdt { ConsoleLux.layOut(panel) }
  return panel
}

/** What the host paints of the panel. */
fun TestClient.paint(panel: LuxFrontendPanel): BufferedImage = onEdt { ConsoleLux.paint(panel) }

/**
 * Drops the alpha byte, so colours compare as 0xRRGGBB.
 */
fun BufferedImage.rgbAt(x: Int, y: Int): Int = getRGB(x, y) and 0xFFFFFF
