/*
 * Holder for a LuxFrontendFrame whose window is taken from the frame at construction, so lookup by
 * window finds it.
 */
package com.jetbrains.thinclient.lux.holders

import com.jetbrains.thinclient.lux.swing.LuxFrontendFrame
import com.jetbrains.thinclient.lux.swing.LuxFrontendPanel
import java.awt.Window

class LuxFrontendFrameHolder(override val id: Int, override val panel: LuxFrontendPanel, val frame: LuxFrontendFrame) : LuxFrontendComponentHolder() {
  override val window: Window = frame.window
}
