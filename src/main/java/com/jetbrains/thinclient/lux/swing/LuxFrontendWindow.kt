/*
 * Shows an LxWindow model in an undecorated JWindow holding a single LuxFrontendPanel, optionally
 * typed as a popup and with unconstrained Wayland popup positioning. The panel is added and packed
 * before the window adapter is created. When the lifetime terminates, both the panel and the
 * window are hidden.
 */
package com.jetbrains.thinclient.lux.swing

import com.intellij.openapi.wm.impl.IdeGlassPaneImpl
import com.intellij.ui.JBColor
import com.intellij.ui.wayland.setUnconstrainedPopupPositioning
import com.jetbrains.rd.ide.model.LxWindow
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.thinclient.lux.adapter.LuxFrontendWindowAdapter
import java.awt.Window
import javax.swing.JRootPane
import javax.swing.JWindow

internal class LuxFrontendWindow(
  lifetime: Lifetime,
  model: LxWindow,
  panel: LuxFrontendPanel,
  parent: Window?,
) : JWindow(parent) {
  private val adapter: LuxFrontendWindowAdapter

  init {
    if (model.typePopup) {
      type = Type.POPUP // it means Window.Type, not AWT (real) popup
    }

    if (model.waylandUnconstrained) {
      setUnconstrainedPopupPositioning(this, true)
    }

    setRoundedCornerParams(model)
    rootPane.border = null
    rootPane.windowDecorationStyle = JRootPane.NONE
    background = JBColor.PanelBackground

    // Replaces the default glass pane with an IDE glass pane on this root pane.
    glassPane = IdeGlassPaneImpl(rootPane, true)

    add(panel)
    pack()

    adapter = LuxFrontendWindowAdapter(lifetime, panel, this, model)

    lifetime.onTermination {
      panel.isVisible = false
      isVisible = false
    }

    panel.eventSynchronizer.attachWindow(lifetime, this)
    adapter.init()
    adapter.subscribeVisibilityChange()
  }
}
