/*
 * After the listened component moves, pushes the panel's current position to its model.
 */
package com.jetbrains.thinclient.lux.adapter

import com.jetbrains.thinclient.lux.swing.LuxFrontendPanel
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent

internal class LuxPanelWindowMotionListener(val panel: LuxFrontendPanel) : ComponentAdapter() {
  override fun componentMoved(e: ComponentEvent?) {
    panel.updatePositionForModel()
  }
}
