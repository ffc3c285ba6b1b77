package com.jetbrains.thinclient.unattendedHost

import com.jetbrains.codeWithMe.model.RemoteControlSession
import com.jetbrains.rd.util.lifetime.Lifetime
import java.awt.Graphics2D

/**
 * Tells the controlled host how this client measures text, so that the host lays text out as it will
 * be drawn here: once when a control session starts, and again for text drawn at a wrong size.
 */
interface ThinClientFontMetricsReporterBase {
  /**
   * Called when a control session starts.
   */
  fun initialize(lifetime: Lifetime, session: RemoteControlSession)

  /**
   * Called with the graphics that drew text at a wrong size.
   */
  fun onMisSizedTextRendering(session: RemoteControlSession, g: Graphics2D)
}
