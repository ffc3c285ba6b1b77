package com.jetbrains.thinclient.lux.service

import com.jetbrains.rd.ui.bindable.ConverterStorage

import java.awt.Color
import java.awt.Component
import java.awt.Graphics2D
import java.awt.Rectangle

import javax.swing.JComponent
import javax.swing.SwingUtilities

/**
 * Collects, while a painter walks a window, the areas of the components that show backend controls,
 * then paints them over the window: a light fill and an outline whose colour tells how deeply the
 * control is nested in other backend controls.
 */
internal class AreaPainter(private val drawComponent: Component, private val g: Graphics2D) {
  private val areas = mutableListOf<Pair<Rectangle, Int>>()
  private val storage = ConverterStorage.getAppInstance()

  fun handleComponent(component: JComponent, ancestors: List<Component>) {
    // Components that show no backend control are left out.
    if (storage.tryGetControl(component) == null) return

    // Counts only the ancestors that show backend controls, e.g. two such ancestors give depth 2,
    // which is green; depth 4 wraps back to red.
    val depth = ancestors.count { storage.tryGetControl(it) != null }
    // Bounds are in the parent's coordinates, so they are converted into those of the painted
    // component.
    areas.add(SwingUtilities.convertRectangle(component.parent, component.bounds, drawComponent) to depth)
  }

  fun paint() {
    for ((bounds, depth) in areas) {
      val color = colors[depth % colors.size]
      // An alpha of 48 out of 255 keeps the fill light enough to see through.
      g.color = Color(color.red, color.green, color.blue, 48)
      g.fill(bounds)
      g.color = color
      // One less in width and height, because drawRect paints a pixel past both, which would leave
      // the area.
      g.drawRect(bounds.x, bounds.y, bounds.width - 1, bounds.height - 1)
    }
  }

  private companion object {
    val colors = listOf(Color.RED, Color.BLUE, Color(0, 128, 0), Color.MAGENTA)
  }
}
