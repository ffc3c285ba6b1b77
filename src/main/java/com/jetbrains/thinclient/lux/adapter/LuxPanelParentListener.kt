/*
 * Tracks the panel's top-level window and keeps a motion listener on whichever window currently
 * holds the panel. When the lifetime ends, the listener is removed from the last window.
 */
package com.jetbrains.thinclient.lux.adapter

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.thinclient.lux.swing.LuxFrontendPanel
import java.awt.Window
import java.awt.event.HierarchyEvent
import java.awt.event.HierarchyListener

internal class LuxPanelParentListener(val lifetime: Lifetime, val panel: LuxFrontendPanel) : HierarchyListener {
  private val motionListener = LuxPanelWindowMotionListener(panel)
  private var parent: Window? = null

  init {
    lifetime.onTermination {
      parent?.removeComponentListener(motionListener)
      parent = null
    }
  }

  override fun hierarchyChanged(e: HierarchyEvent?) {
    if (lifetime.isNotAlive) {
      return
    }

    val newParent = panel.topLevelAncestor as? Window

    // A null ancestor, meaning the panel is detached, leaves the listener on the previous window.
    if (newParent != parent && newParent != null) {
      parent?.removeComponentListener(motionListener)
      newParent.addComponentListener(motionListener)
      parent = newParent
    }
  }
}
