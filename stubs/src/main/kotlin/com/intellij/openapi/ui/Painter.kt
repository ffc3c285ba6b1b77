// Stand-in for the host platform's glass-pane painters: something drawn over a window's content.
package com.intellij.openapi.ui

import java.awt.Component
import java.awt.Graphics2D

interface Painter {
  fun needsRepaint(): Boolean
  fun paint(component: Component, g: Graphics2D)
  fun addListener(listener: Listener)
  fun removeListener(listener: Listener?)

  fun interface Listener {
    fun onNeedsRepaint(painter: Painter, dirtyComponent: java.awt.Component?)
  }
}
