/*
 * Gives headless thin clients a reporter whose two methods have empty bodies, so session setup and
 * mis-sized text rendering are both ignored.
 */
package com.jetbrains.thinclient.unattendedHost

import com.jetbrains.codeWithMe.model.RemoteControlSession
import com.jetbrains.rd.util.lifetime.Lifetime
import java.awt.Graphics2D

/**
 * No-op [ThinClientFontMetricsReporterBase] implementation
 */
internal object HeadlessThinClientFontMetricsReporter: ThinClientFontMetricsReporterBase {
  override fun initialize(lifetime: Lifetime, session: RemoteControlSession) { }
  override fun onMisSizedTextRendering(session: RemoteControlSession, g: Graphics2D) { }
}
