// Stand-in for the host platform's glass pane: a transparent pane over the root pane that paints its
// painters after the content.
package com.intellij.openapi.wm.impl

import com.intellij.openapi.Disposable
import com.intellij.openapi.ui.Painter
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.IdeGlassPane
import java.awt.Component
import java.awt.Graphics
import java.awt.Graphics2D
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JPanel
import javax.swing.JRootPane

class IdeGlassPaneImpl(private val rootPane: JRootPane, @Suppress("UNUSED_PARAMETER") installPainters: Boolean) : JPanel(null), IdeGlassPane {
  private val painters = CopyOnWriteArrayList<Pair<Component?, Painter>>()

  init {
    isOpaque = false
  }

  override fun addPainter(component: Component?, painter: Painter, parent: Disposable) {
    val entry = component to painter
    painters.add(entry)
    Disposer.register(parent) { painters.remove(entry) }
    rootPane.repaint()
  }

  override fun paintComponent(g: Graphics) {
    super.paintComponent(g)
    for ((component, painter) in painters) painter.paint(component ?: this, g as Graphics2D)
  }
}
