/*
 * After the listened component is resized, pushes the panel's position and then its size to the
 * model.
 */
package com.jetbrains.thinclient.lux.adapter

import com.jetbrains.thinclient.lux.swing.LuxFrontendPanel
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent

internal class LuxPanelResizeListener(val panel: LuxFrontendPanel) : ComponentAdapter() {
  override fun componentResized(e: ComponentEvent?) {
    panel.updatePositionForModel()
    panel.updateSizeForModel()
  }
}
